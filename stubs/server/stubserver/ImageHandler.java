package stubserver;

import java.security.MessageDigest;
import java.util.Arrays;

import stubserver.ServerState.Album;
import stubserver.ServerState.Image;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Album images: uploads (upload.aspx) stored in the album, the same bytes twice being refused as a
 * duplicate, and the stored bytes served back (img.aspx, Resources/background.aspx). An upload
 * naming image_id replaces that image's bytes (an edited image), which keeps the date it was taken; a
 * closed album refuses it as closed for editing, a new image as closed to uploads.
 */
public class ImageHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("upload.aspx", r -> r.param("guid") != null ? TilesHandler.upload(state, r) : upload(state, r));
        server.route("img.aspx", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            Image image = album.image(r.param("picture"));
            return image != null ? Response.image(image.data) : Response.status(404, "no such image");
        }));
        server.route("resources/background.aspx", r -> AlbumHandler.withAlbum(state, withEventToken(r), (user, album) -> {
            Image image = album.image(r.param("picture"));
            return image != null ? Response.image(image.data) : Response.status(404, "no such background");
        }));
    }

    private static Request withEventToken(Request request) {
        request.params.put("event_token", request.param("album_token"));
        return request;
    }

    private static Response upload(ServerState state, Request request) {
        return AlbumHandler.withAlbum(state, request, (user, album) -> {
            Part file = request.parts.get("image");
            if (file == null || file.data.length == 0) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_IMAGE_DATA");
            }
            if (album.status.equals("PRODUCTION")) {
                return Response.error(AlbumHandler.ERROR_IN_PRODUCTION, "ERROR_ALBUM_IN_PRODUCTION");
            }
            if (!album.status.equals("OPEN")) {
                return Response.error(request.param("image_id") != null ? AlbumHandler.ERROR_CLOSED_FOR_EDITING : AlbumHandler.ERROR_CLOSED, "ERROR_ALBUM_CLOSED");
            }
            String imageId = request.param("image_id");
            if (imageId != null) {
                Image old = album.image(imageId);
                if (old == null) {
                    return Response.error(AlbumHandler.ERROR_NO_ALBUM, "ERROR_NO_IMAGE");
                }
                Image edited = new Image(old.id, old.uniqueId, old.owner, file.data);
                edited.text = request.param("image_text");
                edited.dateTaken = old.dateTaken;
                album.images.set(album.images.indexOf(old), edited);
                return Response.ok(AlbumHandler.albumImage(edited, user));
            }
            for (Image image : album.images) {
                if (Arrays.equals(digest(image.data), digest(file.data))) {
                    return Response.error(AccountHandler.ERROR_EXISTS, "ERROR_DUPLICATE_IMAGE");
                }
            }
            if (album.images.size() >= AlbumHandler.limits(album.type)[1]) {
                return Response.error(AlbumHandler.ERROR_TOO_MANY_IMAGES, "ERROR_TOO_MANY_IMAGES");
            }
            Image image = state.addImage(album, user, file.data);
            image.text = request.param("image_text");
            image.dateTaken = request.param("date_taken");
            return Response.ok(AlbumHandler.albumImage(image, user));
        });
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
