/*
 * Typed protocol response whose payload is a single String.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class SingleStringResponse extends ProtocolResponse<String>
{
}
