package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The payload is the package-level EventInfo of one album.
 */
public class EventInfoResponse extends ProtocolResponse<EventInfo>
{
}
