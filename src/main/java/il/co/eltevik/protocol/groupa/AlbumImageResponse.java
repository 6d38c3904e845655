package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * Answer to an image upload: the stored AlbumImage.
 */
public class AlbumImageResponse extends ProtocolResponse<AlbumImage>
{
}
