package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

import stubserver.ServerState.Album;
import stubserver.ServerState.Image;
import stubserver.ServerState.User;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Albums: creating, listing and reading them (with their images), renaming, changing the type,
 * the cover and image texts, deleting images and albums (a friend's delete: leaving it), closing an album for print, its progress
 * and editing it again. Codes: 102 no access, 103 closed to uploads, 80 closed for editing, 104 no such album, 105 in production.
 */
public class AlbumHandler implements StubServer.Handler {

    static final int ERROR_NO_ACCESS = 102;
    static final int ERROR_CLOSED = 103;
    static final int ERROR_CLOSED_FOR_EDITING = 80;
    static final int ERROR_NO_ALBUM = 104;
    static final int ERROR_IN_PRODUCTION = 105;
    static final int ERROR_TOO_MANY_IMAGES = 74;

    /** Progress polls answered for each closed album, by token. */
    private final Map<String, Integer> generation = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=updatealbum", r -> AccountHandler.withUser(state, r, user -> updateAlbum(state, user, r)));
        server.route("api.aspx?method=useralbums", r -> AccountHandler.withUser(state, r, user -> {
            List<Object> list = new ArrayList<>();
            for (Album album : state.albums.values()) {
                if (album.canSee(user)) {
                    list.add(eventInfo(album, user, false));
                }
            }
            return Response.ok(list);
        }));
        server.route("api.aspx?method=albumsbyeventtoken", r -> withAlbum(state, r, (user, album) -> {
            Map<String, Object> info = eventInfo(album, user, !r.flag("album_only"));
            if ("date".equals(r.param("sort")) && info.containsKey("image_array")) {
                // "date": by the date each photo was taken (as its upload gave it); else as uploaded
                List<Image> taken = new ArrayList<>(album.images);
                taken.sort(java.util.Comparator.comparing(image -> String.valueOf(image.dateTaken)));
                info.put("image_array", taken.stream().map(image -> albumImage(image, user)).collect(java.util.stream.Collectors.toList()));
            }
            album.openedBy.add(user);
            String ids = r.param("image_ids");
            if (ids != null) {
                List<String> wanted = Arrays.asList(ids.split(","));
                info.put("image_array", images(album, user, image -> wanted.contains(image.id)));
            }
            return Response.ok(info);
        }));
        server.route("api.aspx?method=albumspreview2", r -> AccountHandler.withUser(state, r, user -> {
            List<Object> list = new ArrayList<>();
            for (Album album : state.albums.values()) {
                if (album.canSee(user)) {
                    list.add(preview(album));
                }
            }
            return Response.ok(list);
        }));
        server.route("api.aspx?method=albumpreview2", r -> withAlbum(state, r, (user, album) -> Response.ok(List.of(preview(album)))));
        server.route("api.aspx?method=checkbookexists", r -> AccountHandler.withUser(state, r, user ->
                Response.ok(state.albums.values().stream().anyMatch(a -> a.canSee(user)))));
        server.route("api.aspx?method=changealbumtype", r -> withOwnAlbum(state, r, (user, album) -> {
            album.type = r.param("event_type");
            return Response.ok(null);
        }));
        server.route("api.aspx?method=setcover", r -> withOwnAlbum(state, r, (user, album) -> {
            if (album.image(r.param("image_name")) == null) {
                return Response.error(ERROR_NO_ALBUM, "ERROR_NO_IMAGE");
            }
            album.coverId = r.param("image_name");
            return Response.ok(null);
        }));
        server.route("api.aspx?method=settext", r -> withAlbum(state, r, (user, album) -> {
            Image image = album.image(r.param("image_name"));
            if (image == null) {
                return Response.error(ERROR_NO_ALBUM, "ERROR_NO_IMAGE");
            }
            image.text = r.param("image_text");
            return Response.ok(albumImage(image, user));
        }));
        server.route("api.aspx?method=deleteimage", r -> withAlbum(state, r, (user, album) -> deleteImages(album, user, List.of(r.param("image_name")))));
        server.route("api.aspx?method=deleteimages", r -> withAlbum(state, r, (user, album) ->
                deleteImages(album, user, Arrays.asList(r.param("image_ids").split(",")))));
        server.route("api.aspx?method=deleteAlbum", r -> withOwnAlbum(state, r, (user, album) -> deleteAlbum(state, album)));
        server.route("api.aspx?method=deleteAlbum2", r -> withAlbum(state, r, (user, album) -> {
            if (album.owner != user) {
                // A friend's delete takes the album shared with them off their list.
                album.friends.remove(user);
                return Response.ok(null);
            }
            return deleteAlbum(state, album);
        }));
        server.route("api.aspx?method=duplicateAlbum", r -> withOwnAlbum(state, r, (user, album) -> {
            Album copy = state.newAlbum(user);
            copy.type = album.type;
            copy.name = album.name;
            for (Image image : album.images) {
                state.addImage(copy, image.owner, image.data).text = image.text;
            }
            return Response.ok(copy.token);
        }));
        server.route("api.aspx?method=closealbum3", r -> withOwnAlbum(state, r, (user, album) -> {
            generation.remove(album.token);
            return closeAlbum(album, r);
        }));
        server.route("api.aspx?method=albumprogress", r -> withAlbum(state, r, (user, album) -> {
            Map<String, Object> progress = new LinkedHashMap<>();
            // A closed album's book is generated while the app polls: in progress at the first
            // poll, its PDF ready from the second.
            String status = "NONE";
            if (!album.status.equals("OPEN")) {
                status = generation.merge(album.token, 1, Integer::sum) < 2 ? "GENERATING_PROCESS" : "PDF_READY";
            }
            progress.put("progress_status", status);
            progress.put("error_code", 0);
            progress.put("insert_date_utc", album.closeDateUtc);
            progress.put("name", album.name);
            return Response.ok(progress);
        }));
        // Asked before changing an album in the basket: granted unless the book is in print (each
        // change then still needs its force flag).
        server.route("api.aspx?method=requesteditalbum", r -> withOwnAlbum(state, r, (user, album) -> album.status.equals("PRODUCTION")
                ? Response.error(ERROR_IN_PRODUCTION, "ERROR_ALBUM_IN_PRODUCTION") : Response.ok(null)));
        server.route("api.aspx?method=reopenalbum", r -> withOwnAlbum(state, r, (user, album) -> reopen(album)));
        server.route("api.aspx?method=smartbook", r -> withAlbum(state, r, (user, album) -> {
            if (!album.status.equals("CLOSED")) {
                return Response.error(78, "ERROR_BOOK_NOT_READY");
            }
            Map<String, Object> book = new LinkedHashMap<>();
            book.put("album_name", album.name);
            book.put("is_owner", album.owner == user);
            book.put("is_rtl", album.rtl);
            book.put("albums_total_images", album.images.size());
            book.put("page_count", (album.images.size() + 1) / 2 * 2);
            List<Object> pages = new ArrayList<>();
            for (Image image : album.images) {
                pages.add(Map.of("image_url_medium", "img.aspx?event_token=" + album.token + "&picture=" + image.id + "&type=medium"));
            }
            book.put("page_list", pages);
            book.put("currency_code", "ILS");
            return Response.ok(book);
        }));
    }

    interface AlbumRoute {
        Response answer(User user, Album album);
    }

    /** Requests on an album the user may see: 104 when there is no such album, 102 when it is not the user's. */
    static Response withAlbum(ServerState state, Request request, AlbumRoute route) {
        return AccountHandler.withUser(state, request, user -> {
            Album album = state.albums.get(request.param("event_token"));
            if (album == null) {
                return Response.error(ERROR_NO_ALBUM, "ERROR_NO_ALBUM");
            }
            if (!album.canSee(user)) {
                return Response.error(ERROR_NO_ACCESS, "ERROR_NO_ACCESS");
            }
            return route.answer(user, album);
        });
    }

    /** Requests only the album's owner may make. */
    static Response withOwnAlbum(ServerState state, Request request, AlbumRoute route) {
        return withAlbum(state, request, (user, album) -> album.owner != user
                ? Response.error(ERROR_NO_ACCESS, "ERROR_NOT_ALBUM_OWNER") : route.answer(user, album));
    }

    /** A change to the album's book: refused in production, and in the basket unless forced. */
    static Response bookChange(Album album, Request request) {
        if (album.status.equals("PRODUCTION")) {
            return Response.error(ERROR_IN_PRODUCTION, "ERROR_ALBUM_IN_PRODUCTION");
        }
        if (album.inBasket && !request.flag("force")) {
            return Response.error(ERROR_CLOSED, "ERROR_ALBUM_IN_BASKET");
        }
        return null;
    }

    private static Response updateAlbum(ServerState state, User user, Request request) {
        String eventToken = request.param("event_token");
        if (eventToken == null) {
            Album album = state.newAlbum(user);
            album.type = request.param("event_type");
            album.name = request.param("album_name");
            return Response.ok(eventInfo(album, user, true));
        }
        return withOwnAlbum(state, request, (u, album) -> {
            Response refused = bookChange(album, request);
            if (refused != null) {
                return refused;
            }
            album.name = request.param("album_name");
            return Response.ok(null);
        });
    }

    private static Response deleteImages(Album album, User user, List<String> ids) {
        if (!album.status.equals("OPEN")) {
            return Response.error(ERROR_CLOSED_FOR_EDITING, "ERROR_ALBUM_CLOSED");
        }
        for (String id : ids) {
            Image image = album.image(id);
            if (image == null || (image.owner != user && album.owner != user)) {
                return Response.error(ERROR_NO_ACCESS, "ERROR_NO_ACCESS");
            }
        }
        album.images.removeIf(image -> ids.contains(image.id));
        if (album.coverId != null && ids.contains(album.coverId)) {
            album.coverId = null;
        }
        return Response.ok(null);
    }

    private static Response deleteAlbum(ServerState state, Album album) {
        if (album.inBasket || album.status.equals("PRODUCTION")) {
            return Response.error(ERROR_CLOSED, "ERROR_ALBUM_IN_BASKET");
        }
        state.albums.remove(album.token);
        return Response.ok(null);
    }

    private static Response closeAlbum(Album album, Request request) {
        int[] limits = limits(album.type);
        if (album.images.size() > limits[1]) {
            return Response.error(ERROR_TOO_MANY_IMAGES, "ERROR_TOO_MANY_IMAGES");
        }
        if (!album.status.equals("OPEN")) {
            return Response.error(ERROR_CLOSED, "ERROR_ALBUM_CLOSED");
        }
        album.closeDateUtc = ServerState.nowUtc();
        album.theme = request.param("album_theme");
        album.format = request.param("format");
        album.rtl = "rtl".equals(request.param("direction"));
        // JSON null when it is closed without a cover of its own (no cover editor): the book keeps its cover photo.
        album.coverImages = "null".equals(request.param("cover_images")) ? null : request.param("cover_images");
        album.density = request.param("density");
        album.layout = request.param("layout");
        album.coverFolderId = request.param("folder_id");
        album.coverEdited = request.flag("is_cover_edited");
        if (album.tree == null) {
            // The server makes the book as the album closes: the one made of its photos.
            Map<String, Object> book = EditorHandler.photosBook(album);
            album.tree = StubServer.GSON.toJson(book.get("m_treeV5"));
            album.treeResources = StubServer.GSON.toJson(book.get("m_treeV5Resources"));
        }
        album.status = "CLOSED"; // last: a test that waits for it reads the rest
        return Response.ok(null);
    }

    private static Response reopen(Album album) {
        if (album.inBasket || album.status.equals("PRODUCTION")) {
            return Response.error(ERROR_CLOSED, "ERROR_ALBUM_IN_BASKET");
        }
        album.status = "OPEN";
        return Response.ok(null);
    }

    /** Fewest and most images an album of the type holds. */
    static int[] limits(String type) {
        if ("MINI_LUPA".equals(type)) {
            return new int[] {12, 24};
        }
        if ("HAGGADAH".equals(type)) {
            return new int[] {20, 60};
        }
        return new int[] {24, 100};
    }

    interface ImageFilter {
        boolean keep(Image image);
    }

    /** The album as EventInfo reads it; its images too when withImages. */
    static Map<String, Object> eventInfo(Album album, User user, boolean withImages) {
        int[] limits = limits(album.type);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("event_token", album.token);
        info.put("event_type", album.type);
        info.put("is_album_owner", album.owner == user);
        info.put("name", album.name);
        info.put("host_name", album.owner.firstName);
        info.put("image_count", album.images.size());
        info.put("image_min", limits[0]);
        info.put("image_max", limits[1]);
        info.put("max_regular_image_count", limits("REGULAR")[1]);
        info.put("jpeg_quality", 90);
        info.put("max_resolution", 1600);
        info.put("mid_resolution", 800);
        info.put("min_resolution", 400);
        info.put("members_count", album.friends.size()); // the friends it is shared with (Album.getShareUserCount)
        info.put("number_waiting_friends", album.owner == user ? album.waitingFriends.size() : 0);
        info.put("event_status", album.status);
        info.put("category", album.linkType.equals("private") ? "PRIVATE" : "PUBLIC");
        info.put("cover_id", album.coverId);
        info.put("insert_date_utc", album.insertDateUtc);
        info.put("close_date_utc", album.closeDateUtc);
        info.put("in_basket", album.inBasket);
        info.put("format", album.format);
        info.put("skin", album.theme);
        info.put("is_rtl", album.rtl);
        info.put("has_prolog", album.textPages.containsKey(false));
        info.put("has_epilog", album.textPages.containsKey(true));
        info.put("cover_type", album.coverType);
        info.put("is_new", !album.openedBy.contains(user));
        info.put("makeup_name", album.makeupName);
        info.put("custom_settings", album.customSettings);
        if (withImages) {
            info.put("image_array", images(album, user, image -> true));
        }
        return info;
    }

    private static List<Object> images(Album album, User user, ImageFilter filter) {
        List<Object> list = new ArrayList<>();
        for (Image image : album.images) {
            if (filter.keep(image)) {
                list.add(albumImage(image, user));
            }
        }
        return list;
    }

    /** An image as AlbumImage reads it. */
    static Map<String, Object> albumImage(Image image, User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("image_id", image.id);
        json.put("image_name", image.id);
        json.put("image_text", image.text != null ? image.text : "");
        json.put("uniqueId", image.uniqueId);
        json.put("isOwner", image.owner == user);
        json.put("ownername", image.owner.firstName);
        json.put("isPostCardEnabled", image.owner == user); // a postcard is offered of one's own photos
        // The photo's size as stored (its medium rendition is the photo itself here).
        int[] size = pixelSize(image.data);
        json.put("imageOriginalWidth", size[0]);
        json.put("imageOriginalHeight", size[1]);
        json.put("imageMediumWidth", size[0]);
        json.put("imageMediumHeight", size[1]);
        return json;
    }

    /** Width and height of a stored photo, read from its data; 0, 0 when it is not a picture. */
    static int[] pixelSize(byte[] data) {
        try {
            java.awt.image.BufferedImage picture = data != null ? javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data)) : null;
            return picture != null ? new int[]{picture.getWidth(), picture.getHeight()} : new int[]{0, 0};
        } catch (java.io.IOException e) {
            return new int[]{0, 0};
        }
    }

    /** An album's preview: its key and, once the editor saved a book tree, that tree for the cover. */
    private static Map<String, Object> preview(Album album) {
        Map<String, Object> preview = new LinkedHashMap<>();
        preview.put("preview_info", Map.of("key", album.token + ":" + album.images.size(), "event_token", album.token));
        if (album.tree != null) {
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("m_treeV5", JsonParser.parseString(album.tree));
            tree.put("m_treeV5Resources", album.treeResources != null ? JsonParser.parseString(album.treeResources) : null);
            preview.put("tree_message", tree);
        }
        return preview;
    }
}
