package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The payload is a bare String, like StringResponse2.
 */
public class StringResponse extends ProtocolResponse<String>
{
}
