package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

        User(String masterId) {
            this.masterId = masterId;
        }
    }

    public final Map<String, User> usersByToken = new HashMap<>();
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

    public ServerState() {
        config.put("peltedor", new LinkedHashMap<>());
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
}
