/*
 * Typed protocol response whose payload is a single Boolean.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class BooleanResponse extends ProtocolResponse<Boolean>
{
}
