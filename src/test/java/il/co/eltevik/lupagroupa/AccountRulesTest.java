package il.co.eltevik.lupagroupa;

import static il.co.eltevik.lupagroupa.AccountTest.click;
import static il.co.eltevik.lupagroupa.AccountTest.confirmDialog;
import static il.co.eltevik.lupagroupa.AccountTest.dialogText;
import static il.co.eltevik.lupagroupa.AccountTest.fillSignUp;
import static il.co.eltevik.lupagroupa.AccountTest.loggedIn;
import static il.co.eltevik.lupagroupa.AccountTest.member;
import static il.co.eltevik.lupagroupa.AccountTest.openLogin;
import static il.co.eltevik.lupagroupa.AccountTest.runUntilScreen;
import static il.co.eltevik.lupagroupa.AccountTest.screen;
import static il.co.eltevik.lupagroupa.AccountTest.type;
import static il.co.eltevik.lupagroupa.AccountTest.userOfTheApp;
import static il.co.eltevik.lupagroupa.AccountTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;
import stubserver.SignInStandIns;
import stubserver.StubServer;

/** The rules and refusals the account jobs rest on: the forms' checks and the server's errors. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    private long logins() {
        return server.getReceived().stream().filter(r -> "login2".equals(r.param("method"))).count();
    }

    private static CharSequence error(MainActivity activity, int layoutId) {
        return ((TextInputLayout) view(activity, layoutId)).getError();
    }

    @Test
    public void loginChecksTheFormThenShowsTheServersRefusal() {
        ServerState.User dana = member(server, "dana@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);

        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertTrue(dialogText().contains(activity.getString(StringIds2.LOGIN_USERNAME_EMPTY)));
        confirmDialog();
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana.example.com");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertTrue(dialogText().contains(activity.getString(StringIds2.COMMON_ERROR_INVALID_EMAIL)));
        confirmDialog();
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertTrue(dialogText().contains(activity.getString(StringIds2.LOGIN_PASSWORD_EMPTY)));
        confirmDialog();
        assertEquals(0, logins());

        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "wrong");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertTrue(dialogText().contains(activity.getString(StringIds2.LOGIN_WRONG_CREDENTIALS)));
        confirmDialog();

        dana.removed = true;
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertTrue(dialogText().contains(activity.getString(StringIds2.LOGIN_WRONG_CREDENTIALS_ACCOUNT_REMOVED)));
        assertEquals("LOGIN", screen(activity));
        assertTrue(((LupaApplication) activity.getApplication()).getSettings().isAnonymousUser());
    }

    /** A login the server refuses as not activated: the title says so, the message what to do. */
    @Test
    public void aLoginNotActivatedSaysSoInTheTitleAndHowToActivateInTheMessage() {
        server.route("api.aspx?method=login2", r -> StubServer.Response.error(2, "ERROR_USER_NOT_ACTIVATE"));
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertEquals("Account not activated", AccountTest.dialogTitle());
        assertEquals("Please activate your account with the link we emailed you.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.v1)).getText().toString());
    }

    /** A 403 on a guest's log-in refuses the log-in, not the guest's token: its dialog stays and the guest stays. */
    @Test
    public void aGuestsLoginRefusedWith403KeepsItsDialogAndToken() {
        server.route("api.aspx?method=login2", r -> StubServer.Response.status(403, "forbidden"));
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User guest = userOfTheApp(server, activity);
        openLogin(activity);
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);

        String dialog = dialogText();
        assertTrue(dialog.contains(activity.getString(StringIds2.LOGIN_REGISTRATION_ERROR)));
        assertTrue(dialog.contains(activity.getString(StringIds2.LOGIN_REGISTRATION_ERROR_MSG)));
        StartDriver.runUntil(() -> true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("LOGIN", screen(activity));
        assertEquals(guest, userOfTheApp(server, activity));
    }

    @Test
    public void registrationChecksItsFieldsTheTermsAndTheServersAnswer() {
        member(server, "dana@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        fillSignUp(activity, "N", "Cohen2", "dana@", "short", "shorter");
        click(activity, R.id.continueButton);
        assertEquals(activity.getString(R.string.errorTooShort), error(activity, R.id.firstNameLayout));
        assertEquals(activity.getString(R.string.nameInvalidMessage), error(activity, R.id.lastNameLayout));
        assertEquals(activity.getString(R.string.COMMON_ERROR_INVALID_EMAIL), error(activity, R.id.emailLayout));
        assertEquals(activity.getString(R.string.errorTooShort), error(activity, R.id.passwordLayout));

        fillSignUp(activity, "Noa", "Cohen", "dana@example.com", "longsecret", "shorter");
        click(activity, R.id.continueButton);
        assertEquals(activity.getString(R.string.passwordMismatch), error(activity, R.id.passwordConfirmationLayout));

        // The terms must be accepted before anything is sent.
        type(activity, R.id.passwordConfirmationInput, "longsecret");
        click(activity, R.id.continueButton);
        assertNull(error(activity, R.id.passwordConfirmationLayout));
        assertEquals(View.VISIBLE, view(activity, R.id.licenseError).getVisibility());

        click(activity, R.id.acceptLicenseCheckbox);
        click(activity, R.id.continueButton);
        assertEquals(activity.getString(R.string.userExistsTitle), AccountTest.dialogTitle());
        assertEquals("ACCOUNT_REGISTER", screen(activity));
        assertEquals(1, server.state.users.stream().filter(u -> "dana@example.com".equals(u.email)).count());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailSaysSo() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openLogin(activity);
        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "nobody@example.com");
        click(activity, LupaGroupResourceIds.LOGIN_PASSWORD_FORGOT);
        runUntilScreen(activity, "FORGOT_PASSWORD");

        click(activity, ViewIds.forgotPasswordSend);
        assertTrue(dialogText().contains(activity.getString(StringIds2.emailNotFoundMessage)));
        assertTrue(server.state.reminders.isEmpty());
    }

    @Test
    public void passwordChangeAndDeletionNeedTheCurrentPassword() {
        ServerState.User dana = loggedIn(server);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuAccount));
        runUntilScreen(activity, "PERSONAL_INFORMATION");
        click(activity, ViewIds.personalInfoPassword);
        runUntilScreen(activity, "CHANGE_PASSWORD");

        type(activity, R.id.currentPasswordInput, "secret12");
        type(activity, R.id.newPasswordInput, "secret12");
        type(activity, R.id.newPasswordConfirmationInput, "secret12");
        click(activity, R.id.changeButton);
        assertEquals(activity.getString(R.string.passwordSameAsCurrent), error(activity, R.id.newPasswordLayout));

        type(activity, R.id.currentPasswordInput, "guessed1");
        type(activity, R.id.newPasswordInput, "newsecret34");
        type(activity, R.id.newPasswordConfirmationInput, "newsecret34");
        click(activity, R.id.changeButton);
        assertEquals(activity.getString(R.string.wrongPasswordTitle), AccountTest.dialogTitle());
        assertEquals("secret12", dana.password);
        confirmDialog();

        activity.getScreenManager().goBack();
        runUntilScreen(activity, "PERSONAL_INFORMATION");
        click(activity, ViewIds.personalInfoDeleteAccount);
        runUntilScreen(activity, "DELETE_ACCOUNT");
        type(activity, LupaGroupResourceIds.PASSWORD, "guessed1");
        click(activity, LupaGroupResourceIds.DELETE_ACCOUNT_BTN);
        dialogText();
        AccountTest.tapDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogText().contains(activity.getString(StringIds2.DELETE_ACCOUNT_WRONG_PASSWORD)));
        assertFalse(dana.removed);
        assertEquals(dana, userOfTheApp(server, activity));
    }

    @Test
    public void aGoogleAccountWithoutEmailIsRefused() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User guest = userOfTheApp(server, activity);
        openLogin(activity);
        click(activity, LupaGroupResourceIds.LOGIN_BUTTON_GOOGLE);
        StartDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        SignInStandIns.answerGoogleSignIn(activity, "no-email-account");
        assertTrue(dialogText().contains(activity.getString(StringIds2.authEmailMissing)));
        assertEquals("LOGIN", screen(activity));
        assertEquals(guest, userOfTheApp(server, activity));
    }
}
