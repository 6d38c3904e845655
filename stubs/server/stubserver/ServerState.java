package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the stand-in server knows: its users (anonymous or registered), their tokens and
 * passwords, the app config it hands out and its license. Handlers read and change it while
 * holding its lock.
 */
public class ServerState {

    public static class User {
        public final String masterId;
        public boolean anonymous = true;
        public boolean removed;
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String mobile = "";
        public String birthDate = "";
        public boolean newsletter;
        public String registrationDateUtc;
        public String fcmToken;
        /** The Google or Facebook identity of a user who signed up with one: "platform:token". */
        public String externalId;
        public int basketBooks;
        public int basketTiles;
        /** Personal dates: id -> month, day, text, image path. */
        public final Map<String, Map<String, Object>> dates = new LinkedHashMap<>();
        /** The personal dates' pictures: image path -> JPEG bytes. */
        public final Map<String, byte[]> datePictures = new LinkedHashMap<>();

        User(String masterId) {
            this.masterId = masterId;
        }
    }

    /** An album image as stored from its upload. */
    public static class Image {
        public final String id;
        public final int uniqueId;
        public final User owner;
        public final byte[] data;
        public String text;
        public String dateTaken;

        Image(String id, int uniqueId, User owner, byte[] data) {
            this.id = id;
            this.uniqueId = uniqueId;
            this.owner = owner;
            this.data = data;
        }
    }

    /** An album: its owner, friends, images, book tree and where it stands (OPEN, CLOSED, PRODUCTION). */
    public static class Album {
        public final String token;
        public User owner;
        public String type;
        public String name;
        public String status = "OPEN";
        public String insertDateUtc = nowUtc();
        public String closeDateUtc;
        public final List<Image> images = new ArrayList<>();
        public String coverId;
        public String theme;
        public String format;
        public boolean rtl;
        public boolean inBasket;
        /** The book's cover ("HARD_COVER" or "SOFT_COVER") and the ready-made design it was made in (null: none). */
        public String coverType = "HARD_COVER";
        public String makeupName;
        /** The users who have opened the album; it is new to the others. */
        public final Set<User> openedBy = new HashSet<>();
        /** How friends join with the album's link: "public" at once, "private" after the owner approves. */
        public String linkType = "public";
        public final String shareToken = UUID.randomUUID().toString().replace("-", "");
        public final List<User> friends = new ArrayList<>();
        public final List<User> waitingFriends = new ArrayList<>();
        /** The book tree (JSON) and the image stack the editor saved, and when. */
        public String tree;
        /** The tree's resources (format, layouts, fonts; JSON) the album's book is made with. */
        public String treeResources;
        public String stack;
        public String creationTime;
        public String coverImages;
        /** The epilog (true) and prolog (false) text pages (JSON), by flag. */
        public final Map<Boolean, String> textPages = new HashMap<>();
        /** The product's fixed choices (CustomSettings' fields: format_id, density, direction, album_theme, cover_editor_on_close, …); null: none. */
        public Map<String, Object> customSettings;
        /** The density, layout and cover folder the album was closed with, and whether its cover was edited. */
        public String density;
        public String layout;
        public String coverFolderId;
        public boolean coverEdited;

        Album(String token, User owner) {
            this.token = token;
            this.owner = owner;
        }

        public boolean canSee(User user) {
            return user == owner || friends.contains(user);
        }

        public Image image(String id) {
            for (Image image : images) {
                if (image.id.equals(id)) {
                    return image;
                }
            }
            return null;
        }
    }

    /** A basket entry: what was added, by whom, and the snapshots its order received. */
    public static class Order {
        public final String orderId;
        public final User user;
        public final String eventToken;
        public String opId;
        public String status = "open";
        public final Map<Integer, byte[]> snapshots = new HashMap<>();

        Order(String orderId, User user, String eventToken) {
            this.orderId = orderId;
            this.user = user;
            this.eventToken = eventToken;
        }
    }

    /** A log the app sent: its description, whether after a crash, and the zip. */
    public static class Log {
        public final String description;
        public final boolean crash;
        public final byte[] zip;

        Log(String description, boolean crash, byte[] zip) {
            this.description = description;
            this.crash = crash;
            this.zip = zip;
        }
    }

    public final Map<String, User> usersByToken = new HashMap<>();
    public final List<Log> logs = new ArrayList<>();
    public final Map<String, Album> albums = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, CalendarHandler.Calendar> calendars = new LinkedHashMap<>();
    public final Map<String, TilesHandler.Project> tilesProjects = new LinkedHashMap<>();
    /** The postcards sent from the postcard checkout. */
    public final List<CheckoutHandler.Postcard> postcards = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    /** E-mails a password reminder went to. */
    public final List<String> reminders = new ArrayList<>();
    /** The app config acceptscreen sends, by its JSON names. */
    public final Map<String, Object> config = new LinkedHashMap<>();

    public String licenseVersion = "1";
    public String licenseTemplate = "I accept the {terms} and the {privacy}.";
    public String termsLabel = "terms of use";
    public String termsPath = "terms.aspx";
    public String privacyLabel = "privacy policy";
    public String privacyPath = "privacy.aspx";
    /** The license text: chapter title, then its sections. */
    public final Map<String, List<String>> licenseChapters = new LinkedHashMap<>();

    private int nextMasterId = 1000;
    private int nextUniqueId = 1;

    public Album newAlbum(User owner) {
        Album album = new Album(newId(), owner);
        albums.put(album.token, album);
        return album;
    }

    public Image addImage(Album album, User owner, byte[] data) {
        Image image = new Image(newId(), nextUniqueId++, owner, data);
        album.images.add(image);
        return image;
    }

    public Order newOrder(User user, String eventToken) {
        Order order = new Order(String.valueOf(5000 + orders.size()), user, eventToken);
        orders.put(order.orderId, order);
        return order;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public ServerState() {
        Map<String, Object> peltedor = new LinkedHashMap<>();
        peltedor.put("enabled", false);
        config.put("peltedor", peltedor);
        // The languages the app's fields and text pages accept (code point ranges, start and end
        // pairs under "offet"): printable ASCII and the Hebrew letters; text pages, written in
        // lines, also the line break (a single code point under "specials").
        List<Map<String, Object>> languages = List.of(
                Map.of("ranges", List.of(Map.of("offet", List.of(32, 126)))),
                Map.of("ranges", List.of(Map.of("offet", List.of(0x05D0, 0x05EA)))));
        config.put("field_languages", languages);
        config.put("texts_languages", List.of(languages.get(0), languages.get(1), Map.of("specials", List.of((int) '\n'))));
        licenseChapters.put("Terms", List.of("Photos you upload stay yours.", "Books are printed as shown in the preview."));
        licenseChapters.put("Privacy", List.of("Your details are used for your orders only."));
    }

    public User newUser() {
        User user = new User(String.valueOf(nextMasterId++));
        user.registrationDateUtc = nowUtc();
        users.add(user);
        return user;
    }

    /** A new token for the user; the user's older tokens stay valid until logout. */
    public String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    /** The live user a token belongs to, or null. */
    public User userOf(String token) {
        User user = token != null ? usersByToken.get(token) : null;
        return user != null && !user.removed ? user : null;
    }

    public User findByEmail(String email) {
        for (User user : users) {
            if (!user.anonymous && user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public User findByExternalId(String externalId) {
        for (User user : users) {
            if (externalId.equals(user.externalId)) {
                return user;
            }
        }
        return null;
    }

    public void dropTokens(User user) {
        usersByToken.values().removeIf(u -> u == user);
    }

    public static String nowUtc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Turns the app config's stories on and sets one screen's stories ("album_list", "gppicker",
     * "book_editor", "theme_categories", "theme_covers", "theme_covers_haggadah"): whether they
     * show, the token of their list, the group and story to select (null for none).
     */
    @SuppressWarnings("unchecked")
    public synchronized void setPeltedorScreen(String screen, boolean enabled, String token, String group, String story) {
        Map<String, Object> peltedor = (Map<String, Object>) config.get("peltedor");
        peltedor.put("enabled", true);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("enabled", enabled);
        params.put("token", token);
        params.put("group", group);
        params.put("story", story);
        peltedor.put(screen, params);
    }

    /** Whether the photo tiles can be ordered (the settings' in_stock). */
    public boolean tilesInStock = true;

    /**
     * A notice the server turns the app's start away with (acceptscreen answers it as errorDetails:
     * title, description, button_approve(_action), button_cancel(_action)); null: none.
     */
    public Map<String, String> startNotice;

    /**
     * The present the server offers (the present dialog's banner by BannerResponse's names:
     * width, height, image_url, button_text, button_bg, button_url), or null for none; the app
     * config's show_present says whether there is one.
     */
    public Map<String, Object> present;
}
