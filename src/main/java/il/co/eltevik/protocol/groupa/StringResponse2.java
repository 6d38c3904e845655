/*
 * Response whose payload is a single String, with no members of its own.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class StringResponse2 extends ProtocolResponse<String> {
}
