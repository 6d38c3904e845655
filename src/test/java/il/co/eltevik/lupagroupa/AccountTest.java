package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.SignInStandIns;
import stubserver.StubServer;

/** The account jobs, each from the program's start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    static ServerState.User member(StubServer server, String email, String password) {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = email;
        user.password = password;
        user.firstName = "Dana";
        user.lastName = "Levi";
        return user;
    }

    /** Dana has logged in on this device before: the app starts with her account. */
    static ServerState.User loggedIn(StubServer server) {
        ServerState.User dana = member(server, "dana@example.com", "secret12");
        ServerRule.signIn(server, dana);
        return dana;
    }

    static ServerState.User userOfTheApp(StubServer server, MainActivity activity) {
        return server.state.userOf(((LupaApplication) activity.getApplication()).getSettings().getToken());
    }

    static String screen(MainActivity activity) {
        return activity.getScreenManager().getCurrentScreen();
    }

    static void runUntilScreen(MainActivity activity, String screen) {
        StartDriver.runUntil(() -> screen.equals(screen(activity)));
    }

    static View view(MainActivity activity, int id) {
        return activity.getScreenManager().currentFragment().getView().findViewById(id);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        StartDriver.runUntil(() -> true);
    }

    /** The sign-up form (opened by its link unless it is on screen), filled in. */
    static void fillSignUp(MainActivity activity, String firstName, String lastName, String email, String password, String confirmation) {
        if (!"ACCOUNT_REGISTER".equals(screen(activity))) {
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=registration")));
            runUntilScreen(activity, "ACCOUNT_REGISTER");
        }
        type(activity, R.id.firstNameInput, firstName);
        type(activity, R.id.lastNameInput, lastName);
        type(activity, R.id.emailInput, email);
        type(activity, R.id.passwordInput, password);
        type(activity, R.id.passwordConfirmationInput, confirmation);
    }

    static void openLogin(MainActivity activity) {
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogin));
        runUntilScreen(activity, "LOGIN");
    }

    /** The text of the dialog on screen, once one shows text. */
    static String dialogText() {
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> lines = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** The title of the dialog on screen. */
    static String dialogTitle() {
        dialogText();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps the dialog's positive button. */
    static void confirmDialog() {
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowDialog.reset();
        StartDriver.runUntil(() -> true);
    }

    @Test
    public void logsInFromTheMenu() {
        ServerState.User dana = member(server, "dana@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        AlbumsTest.album(server, userOfTheApp(server, activity), "Made as a guest", 1);
        openLogin(activity);

        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        StartDriver.runUntil(() -> !"LOGIN".equals(screen(activity)));
        // the album made before logging in is the account's
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Made as a guest"));

        assertEquals(dana, userOfTheApp(server, activity));
        assertFalse(((LupaApplication) activity.getApplication()).getSettings().isAnonymousUser());
        assertEquals("Dana Levi", ((TextView) activity.menuFragment.getView()
                .findViewById(LupaGroupResourceIds.menuHeaderName)).getText().toString());
    }

    /** Gal, who has no album yet, signs in with Google: the new-album screen, where she starts her first. */
    @Test
    public void aUserWithoutAlbumsSignsInToANewAlbum() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        signInWithGoogle(activity);
        runUntilScreen(activity, "NEW_ALBUM");
        assertTrue(view(activity, LupaGroupResourceIds.albumNameEdit).isShown());
    }

    @Test
    public void registersFromTheSignUpLink() {
        // Noa lives west of UTC, and types her birth date into the form's date picker.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User guest = userOfTheApp(server, activity);
        fillSignUp(activity, "Noa", "Cohen", "noa@example.com", "longsecret", "longsecret");
        click(activity, R.id.birthDateInput);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StartDriver.tap(picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle));
        ((com.google.android.material.textfield.TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date)).getEditText().setText("03/05/1990");
        StartDriver.tap(picker.findViewById(com.google.android.material.R.id.confirm_button));
        assertEquals("05/03/1990", text(activity, R.id.birthDateInput));
        click(activity, R.id.receiveNewsletterCheckbox);
        // the link words ("terms of use") are drawn in a visible colour
        assertEquals(0xFF, android.graphics.Color.alpha(StartDriver.linkColor(activity.findViewById(R.id.licenseText))));
        click(activity, R.id.acceptLicenseCheckbox);
        click(activity, R.id.continueButton);
        StartDriver.runUntil(() -> !"ACCOUNT_REGISTER".equals(screen(activity)));

        // The guest's own user became the registered account.
        assertEquals(guest, userOfTheApp(server, activity));
        assertEquals("noa@example.com", guest.email);
        assertEquals("longsecret", guest.password);
        assertEquals("Noa", guest.firstName);
        assertTrue(guest.newsletter);
        assertEquals("05/03/1990", guest.birthDate);
    }

    /** A birth date picker closed with Cancel leaves the date unset: the registration sends none. */
    @Test
    public void aCancelledBirthDatePickerSendsNoBirthDate() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User guest = userOfTheApp(server, activity);
        fillSignUp(activity, "Noa", "Cohen", "noa@example.com", "longsecret", "longsecret");
        click(activity, R.id.birthDateInput);
        StartDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(com.google.android.material.R.id.cancel_button));
        click(activity, R.id.acceptLicenseCheckbox);
        click(activity, R.id.continueButton);
        StartDriver.runUntil(() -> !"ACCOUNT_REGISTER".equals(screen(activity)));
        assertEquals("noa@example.com", guest.email);
        assertEquals("", guest.birthDate);
    }

    @Test
    public void sendsAPasswordReminderFromTheLoginScreen() {
        member(server, "dana@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        click(activity, LupaGroupResourceIds.LOGIN_PASSWORD_FORGOT);
        runUntilScreen(activity, "FORGOT_PASSWORD");
        assertEquals("dana@example.com", text(activity, ViewIds.forgotPasswordEmail));

        click(activity, ViewIds.forgotPasswordSend);
        assertTrue(dialogText().contains(activity.getString(StringIds2.passwordReminderSentMessage)));
        assertEquals(List.of("dana@example.com"), server.state.reminders);
        confirmDialog();
        runUntilScreen(activity, "LOGIN");
    }

    @Test
    public void showsAndEditsPersonalInfoFromTheMenu() {
        // Dana lives west of UTC: her birth date shows as she gave it, and saving keeps it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ServerState.User dana = loggedIn(server);
        dana.mobile = "0521234567";
        dana.birthDate = "05/03/1990";
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuAccount));
        runUntilScreen(activity, "PERSONAL_INFORMATION");
        StartDriver.runUntil(() -> "0521234567".equals(text(activity, ViewIds.personalInfoPhone)));
        assertEquals("Dana", text(activity, ViewIds.personalInfoFirstName));
        assertEquals("dana@example.com", text(activity, ViewIds.personalInfoEmail));
        assertEquals("05/03/1990", text(activity, ViewIds.personalInfoBirthDate));

        type(activity, ViewIds.personalInfoLastName, "Katz");
        click(activity, ViewIds.personalInfoUpdate);
        assertTrue(dialogText().contains(activity.getString(StringIds2.personalInfoUpdatedMessage)));

        assertEquals("Katz", dana.lastName);
        assertEquals("05/03/1990", dana.birthDate);
        assertEquals("Dana Katz", ((TextView) activity.menuFragment.getView()
                .findViewById(LupaGroupResourceIds.menuHeaderName)).getText().toString());
    }

    @Test
    public void changesThePasswordFromPersonalInfo() {
        ServerState.User dana = loggedIn(server);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuAccount));
        runUntilScreen(activity, "PERSONAL_INFORMATION");
        click(activity, ViewIds.personalInfoPassword);
        runUntilScreen(activity, "CHANGE_PASSWORD");

        type(activity, R.id.currentPasswordInput, "secret12");
        type(activity, R.id.newPasswordInput, "newsecret34");
        type(activity, R.id.newPasswordConfirmationInput, "newsecret34");
        click(activity, R.id.changeButton);
        runUntilScreen(activity, "PERSONAL_INFORMATION");

        assertEquals("newsecret34", dana.password);
    }

    @Test
    public void deletesTheAccountAndLogsOut() {
        ServerState.User dana = loggedIn(server);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuAccount));
        runUntilScreen(activity, "PERSONAL_INFORMATION");
        click(activity, ViewIds.personalInfoDeleteAccount);
        runUntilScreen(activity, "DELETE_ACCOUNT");

        type(activity, LupaGroupResourceIds.PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.DELETE_ACCOUNT_BTN);
        // The dialog asks whether to keep the account; its second button deletes it.
        assertTrue(dialogText().contains(activity.getString(StringIds2.DELETE_ACCOUNT_CONFIRM_TITLE)));
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogText().contains(activity.getString(StringIds2.DELETE_ACCOUNT_CONFIRMED)));
        assertTrue(dana.removed);
        confirmDialog();
        runUntilScreen(activity, "LOGIN");

        assertTrue(TextUtils.isEmpty(((LupaApplication) activity.getApplication()).getSettings().getToken()));
    }

    /** Gal signs in with Google (the menu shows her Google account's name), logs out, and signs in with Google again. */
    @Test
    public void signsInWithGoogleAgainAfterLoggingOut() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        signInWithGoogle(activity);

        ServerState.User gal = userOfTheApp(server, activity);
        assertEquals("google:gal@example.com", gal.externalId);
        assertEquals("Google User", ((TextView) activity.menuFragment.getView()
                .findViewById(LupaGroupResourceIds.menuHeaderName)).getText().toString());
        assertEquals(AccountType.GOOGLE, ((LupaApplication) activity.getApplication()).getSettings().getAccountType());

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogout));
        runUntilScreen(activity, "LOGIN");
        signInWithGoogle(activity);
        assertEquals(gal, userOfTheApp(server, activity));
    }

    private static void signInWithGoogle(MainActivity activity) {
        click(activity, LupaGroupResourceIds.LOGIN_BUTTON_GOOGLE);
        StartDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        SignInStandIns.answerGoogleSignIn(activity, "gal@example.com");
        StartDriver.runUntil(() -> !"LOGIN".equals(screen(activity)));
    }

    /** Tom signs in with Facebook: the menu shows his Facebook profile's name. */
    @Test
    public void logsInWithFacebook() {
        // The server's config shows the Facebook button.
        server.state.config.put("show_facebook", true);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        assertTrue(view(activity, LupaGroupResourceIds.LOGIN_BUTTON_FACEBOOK).isShown());
        click(activity, LupaGroupResourceIds.LOGIN_BUTTON_FACEBOOK);
        StartDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        SignInStandIns.answerFacebookLogin(activity, "tom@example.com");
        StartDriver.runUntil(() -> !"LOGIN".equals(screen(activity)));

        assertEquals("facebook:tom@example.com", userOfTheApp(server, activity).externalId);
        assertEquals("Facebook User", ((TextView) activity.menuFragment.getView()
                .findViewById(LupaGroupResourceIds.menuHeaderName)).getText().toString());
        assertEquals(AccountType.FACEBOOK, ((LupaApplication) activity.getApplication()).getSettings().getAccountType());
    }

    @Test
    public void continuesWithoutLoginFromTheLoginScreen() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User guest = userOfTheApp(server, activity);
        openLogin(activity);

        TextView link = (TextView) view(activity, LupaGroupResourceIds.TALK_ABOUT_US);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        runUntilScreen(activity, "NEW_ALBUM");

        assertEquals(guest, userOfTheApp(server, activity));
        assertTrue(((LupaApplication) activity.getApplication()).getSettings().isAnonymousUser());
    }

    /**
     * The server's config asks a guest to sign up before creating an album; going on without login,
     * and after login, the album screen is back with the typed name.
     */
    @Test
    public void aGuestLogsInWhereCreatingAnAlbumAskedAndReturnsToIt() {
        ServerState.User dana = member(server, "dana@example.com", "secret12");
        server.state.config.put("anonymous", Map.of("require_signup_for", Map.of("create_album_btn_next", true)));
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("NEW_ALBUM", screen(activity));
        ((EditText) activity.findViewById(LupaGroupResourceIds.albumNameEdit)).setText("Grandpa at 80");
        StartDriver.runUntil(() -> true);
        nextAskingForLogin(activity);
        TextView link = (TextView) view(activity, LupaGroupResourceIds.TALK_ABOUT_US);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        runUntilScreen(activity, "NEW_ALBUM");
        assertEquals("Grandpa at 80", text(activity, LupaGroupResourceIds.albumNameEdit));

        nextAskingForLogin(activity);
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        runUntilScreen(activity, "NEW_ALBUM");

        assertEquals(dana, userOfTheApp(server, activity));
        assertTrue(server.state.albums.isEmpty());
        assertEquals("Grandpa at 80", text(activity, LupaGroupResourceIds.albumNameEdit));
    }

    /** A guest's Edit book on the album's flip-book asks to log in; logged in, the book editor opens. */
    @Test
    public void aGuestAskedToLogInByEditBookGetsTheBookEditor() {
        MainActivity activity = guestLogsInFromTheFlipbooks(R.id.edit_button, R.string.need_login);
        runUntilScreen(activity, "BOOK_EDITOR");
    }

    /** A guest's Theme on the album's flip-book asks to log in; logged in, the flip-book shows again, where Theme goes on. */
    @Test
    public void aGuestAskedToLogInByThemeGetsTheFlipbookBack() {
        MainActivity activity = guestLogsInFromTheFlipbooks(R.id.theme_button, R.string.themes_need_login);
        tapOnTheFlipbook(activity, R.id.theme_button);
        runUntilScreen(activity, "COVER_EDITOR");
    }

    /** A guest's album's flip-book, its button that asks to log in (with its message) tapped, and Dana's log-in. */
    private MainActivity guestLogsInFromTheFlipbooks(int button, int message) {
        member(server, "dana@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.Album album;
        synchronized (server.state) {
            album = server.state.newAlbum(userOfTheApp(server, activity));
            album.type = "REGULAR";
            server.state.addImage(album, album.owner, EditorTest.jpeg(80, 60));
            server.state.addImage(album, album.owner, EditorTest.jpeg(60, 80));
        }
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        tapOnTheFlipbook(activity, button);
        assertTrue(dialogText().contains(activity.getString(message)));
        confirmDialog();
        runUntilScreen(activity, "LOGIN");

        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        return activity;
    }

    /** The flip-book's button, once the flip-book shows with its book loaded. */
    private static void tapOnTheFlipbook(MainActivity activity, int button) {
        runUntilScreen(activity, "FLIPBOOK");
        il.co.eltevik.flipbook.CurlView book = activity.findViewById(R.id.flip_view);
        StartDriver.runUntil(() -> book.getPageCount() > 1 && activity.findViewById(button).isEnabled());
        StartDriver.tap(activity.findViewById(button));
    }

    /** The new-album screen's next action, once its menu has enabled it: the login it asks for opens. */
    private void nextAskingForLogin(MainActivity activity) {
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        View next = activity.findViewById(IdRes.actionLabel);
        while (!next.hasOnClickListeners()) {
            next = (View) next.getParent();
        }
        next.performClick();
        assertTrue(dialogText().contains(activity.getString(StringIds2.createAlbumLoginMessage)));
        confirmDialog();
        runUntilScreen(activity, "LOGIN");
    }
}
