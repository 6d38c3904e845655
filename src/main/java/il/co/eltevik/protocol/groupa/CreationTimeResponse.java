package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The payload is the saved tree's creation time, as the server wrote it.
 */
public class CreationTimeResponse extends ProtocolResponse<String>
{
}
