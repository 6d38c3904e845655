/*
 * Typed protocol response whose payload is deserialized as a single EventInfo.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class BookListResponse extends ProtocolResponse<EventInfo> {
}
