/*
 * Typed protocol response whose payload is an AlbumImage; it adds nothing.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class AlbumImageResponse2 extends ProtocolResponse<AlbumImage>
{
}
