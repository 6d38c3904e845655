/*
 * Response typed to a list of EventInfo that adds no members.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

public class ItemListResponse extends ProtocolResponse<ArrayList<EventInfo>> {
}
