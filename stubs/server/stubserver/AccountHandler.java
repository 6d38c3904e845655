package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.ServerState.User;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Accounts: anonymous users, registration, login (also with Google or Facebook), the profile,
 * passwords, logout and account removal. Error symbols are the ones the app's screens tell apart.
 */
public class AccountHandler implements StubServer.Handler {

    static final int ERROR_CREDENTIALS = 2;
    static final int ERROR_EXISTS = 3;
    static final int ERROR_NOT_FOUND = 4;
    static final int ERROR_INVALID = 5;

    private static final int MAX_EMAIL_LENGTH = 100;

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=tempLogin", r -> tempLogin(state));
        server.route("api.aspx?method=login", r -> login(state, r));
        server.route("api.aspx?method=login2", r -> login(state, r));
        server.route("api.aspx?method=checkin", r -> checkIn(state, r));
        server.route("api.aspx?method=checkin2", r -> checkIn(state, r));
        server.route("api.aspx?method=signupexternal", r -> signUpExternal(state, r));
        server.route("api.aspx?method=signupexternal2", r -> signUpExternal(state, r));
        server.route("api.aspx?method=passReminder", r -> passReminder(state, r));
        server.route("api.aspx?method=passReminder2", r -> passReminder(state, r));
        server.route("api.aspx?method=getpersonalinfo", r -> withUser(state, r, user -> Response.ok(personalInfo(user))));
        server.route("api.aspx?method=setpersonalinfo", r -> withUser(state, r, user -> setPersonalInfo(state, user, r)));
        server.route("api.aspx?method=changepass", r -> withUser(state, r, user -> changePassword(user, r)));
        server.route("api.aspx?method=updatefcmtoken", r -> withUser(state, r, user -> {
            user.fcmToken = r.param("device_token");
            return Response.ok(null);
        }));
        server.route("api.aspx?method=refreshtoken", r -> withUser(state, r, user -> Response.ok(state.issueToken(user))));
        server.route("api.aspx?method=logout", r -> withUser(state, r, user -> {
            state.usersByToken.remove(r.param("token"));
            if (r.param("fcm_token") != null && r.param("fcm_token").equals(user.fcmToken)) {
                user.fcmToken = null;
            }
            return Response.ok(null);
        }));
        server.route("api.aspx?method=deleteaccount", r -> withUser(state, r, user -> deleteAccount(state, user, r)));
        server.route("api.aspx?method=deleteaccount2", r -> withUser(state, r, user -> deleteAccount(state, user, r)));
    }

    interface UserRoute {
        Response answer(User user);
    }

    /** Requests for the user of the token; an unknown or dropped token gets HTTP 403. */
    static Response withUser(ServerState state, Request request, UserRoute route) {
        User user = state.userOf(request.param("token"));
        if (user == null) {
            return Response.status(403, "ERROR_TOKEN");
        }
        return route.answer(user);
    }

    private static Response tempLogin(ServerState state) {
        User user = state.newUser();
        return Response.ok(profile(user, state.issueToken(user), false));
    }

    private static Response login(ServerState state, Request request) {
        User user = state.findByEmail(request.param("email"));
        if (user != null && user.removed) {
            return Response.error(ERROR_CREDENTIALS, "ERROR_USER_ACCOUNT_REMOVED");
        }
        if (user == null || user.password == null || !user.password.equals(request.param("password"))) {
            return Response.error(ERROR_CREDENTIALS, "ERROR_WRONG_CREDENTIALS");
        }
        retireAnonymous(state, request.param("temptoken"), user);
        return Response.ok(profile(user, state.issueToken(user), false));
    }

    /** Registers the anonymous user of temptoken (or a new user) with the form's details. */
    private static Response checkIn(ServerState state, Request request) {
        String email = request.param("email");
        if (!request.flag("terms")) {
            return Response.error(ERROR_INVALID, "ERROR_TERMS_NOT_ACCEPTED");
        }
        if (email == null || email.isEmpty() || request.param("pass") == null || request.param("pass").isEmpty()) {
            return Response.error(ERROR_INVALID, "ERROR_MISSING_FIELDS");
        }
        if (email.length() > MAX_EMAIL_LENGTH) {
            return Response.error(ERROR_INVALID, "ERROR_EMAIL_TOO_LONG");
        }
        if (state.findByEmail(email) != null) {
            return Response.error(ERROR_EXISTS, "ERROR_USER_EXIST");
        }
        User user = state.userOf(request.param("temptoken"));
        if (user == null || !user.anonymous) {
            user = state.newUser();
        }
        user.anonymous = false;
        user.email = email;
        user.password = request.param("pass");
        user.firstName = valueOr(request.param("f_name"));
        user.lastName = valueOr(request.param("l_name"));
        user.mobile = valueOr(request.param("mobile"));
        user.birthDate = valueOr(request.param("birthdate"));
        user.newsletter = request.flag("newsletter");
        user.registrationDateUtc = ServerState.nowUtc();
        return Response.ok(profile(user, state.issueToken(user), true));
    }

    /**
     * The stand-in can't ask Google or Facebook who a token belongs to: the auth token itself names
     * the identity, and is its e-mail address (SignInStandIns hands out such tokens). A token that
     * names no e-mail address is an identity without one, which the server refuses. A new account
     * takes the identity's name, as Google's sign-in or Facebook's login screen gave it (SignInStandIns.NAMES).
     */
    private static Response signUpExternal(ServerState state, Request request) {
        String platform = request.param("platform");
        String authToken = request.param("auth_token");
        if (platform == null || platform.isEmpty() || authToken == null || !authToken.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Response.error(ERROR_INVALID, "ERROR_NOT_EXIST_AUTH_EMAIL");
        }
        if (authToken.length() > MAX_EMAIL_LENGTH) {
            return Response.error(ERROR_INVALID, "ERROR_EMAIL_TOO_LONG");
        }
        String externalId = platform + ":" + authToken;
        User user = state.findByExternalId(externalId);
        boolean justRegistered = user == null;
        if (user == null) {
            user = state.userOf(request.param("temptoken"));
            if (user == null || !user.anonymous) {
                user = state.newUser();
            }
            user.anonymous = false;
            user.externalId = externalId;
            user.email = authToken;
            String[] names = SignInStandIns.NAMES.getOrDefault(authToken, new String[] {"", ""});
            user.firstName = names[0];
            user.lastName = names[1];
            user.registrationDateUtc = ServerState.nowUtc();
        } else {
            retireAnonymous(state, request.param("temptoken"), user);
        }
        if (user.removed) {
            return Response.error(ERROR_CREDENTIALS, "ERROR_USER_ACCOUNT_REMOVED");
        }
        return Response.ok(profile(user, state.issueToken(user), justRegistered));
    }

    private static Response passReminder(ServerState state, Request request) {
        String email = request.param("email");
        for (User user : state.users) {
            if (!user.anonymous && user.removed && user.email != null && user.email.equalsIgnoreCase(email)) {
                return Response.error(ERROR_NOT_FOUND, "ERROR_USER_ACCOUNT_REMOVED");
            }
        }
        if (state.findByEmail(email) == null) {
            return Response.error(ERROR_NOT_FOUND, "ERROR_EMAIL_NOT_FOUND");
        }
        state.reminders.add(email);
        return Response.ok(null);
    }

    private static Response setPersonalInfo(ServerState state, User user, Request request) {
        String email = request.param("email");
        User owner = email != null ? state.findByEmail(email) : null;
        if (owner != null && owner != user) {
            return Response.error(ERROR_EXISTS, "ERROR_EMAIL_EXIST");
        }
        if (email != null && email.length() > MAX_EMAIL_LENGTH) {
            return Response.error(ERROR_INVALID, "ERROR_EMAIL_TOO_LONG");
        }
        user.firstName = valueOr(request.param("fname"));
        user.lastName = valueOr(request.param("lname"));
        user.email = email;
        user.birthDate = valueOr(request.param("birthdate"));
        user.mobile = valueOr(request.param("mobile"));
        return Response.ok(null);
    }

    private static Response changePassword(User user, Request request) {
        if (user.password == null || !user.password.equals(request.param("current_pass"))) {
            return Response.error(ERROR_CREDENTIALS, "ERROR_CURRENT_PASSWORD_INCORRECT");
        }
        String newPassword = request.param("new_pass");
        if (newPassword == null || newPassword.isEmpty()) {
            return Response.error(ERROR_INVALID, "ERROR_MISSING_FIELDS");
        }
        user.password = newPassword;
        return Response.ok(null);
    }

    /** A password account must give its password; a Google or Facebook account has none. */
    private static Response deleteAccount(ServerState state, User user, Request request) {
        if (user.password != null && !user.password.equals(request.param("password"))) {
            return Response.error(ERROR_CREDENTIALS, "ERROR_CURRENT_PASSWORD_INCORRECT");
        }
        user.removed = true;
        state.dropTokens(user);
        return Response.ok(null);
    }

    /** An anonymous user that logs in to an existing account is done with; the calendars and albums it made become the account's. */
    private static void retireAnonymous(ServerState state, String tempToken, User account) {
        User anonymous = state.userOf(tempToken);
        if (anonymous != null && anonymous.anonymous) {
            state.calendars.values().stream().filter(c -> c.user == anonymous).forEach(c -> c.user = account);
            state.albums.values().stream().filter(a -> a.owner == anonymous).forEach(a -> a.owner = account);
            anonymous.removed = true;
            state.dropTokens(anonymous);
        }
    }

    private static Map<String, Object> profile(User user, String token, boolean justRegistered) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("token", token);
        profile.put("master_id", user.masterId);
        profile.put("user_f_name", user.firstName);
        profile.put("user_l_name", user.lastName);
        profile.put("user_email", user.anonymous ? "" : user.email);
        profile.put("mobile", user.mobile);
        profile.put("birth_date", user.birthDate);
        profile.put("is_just_registered", justRegistered);
        profile.put("registration_date_utc", user.registrationDateUtc);
        profile.put("newsletter", user.newsletter);
        return profile;
    }

    private static Map<String, Object> personalInfo(User user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("first_name", user.firstName);
        info.put("last_name", user.lastName);
        info.put("email", user.anonymous ? "" : user.email);
        info.put("user_registration_date_utc", user.registrationDateUtc);
        info.put("birthdate", user.birthDate);
        info.put("mobile", user.mobile);
        return info;
    }

    private static String valueOr(String value) {
        return value != null ? value : "";
    }
}
