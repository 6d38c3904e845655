/*
 * Lets the user ask for a password reminder for an email address. The address can arrive
 * pre-filled through the "ARG_EMAIL" argument. It is checked by the email field's validation and
 * sent through the protocol's fetchFlowList call together with the stored profile flow. Either the
 * Send button or the keyboard's Done action starts the submission, and every outcome ends in a
 * dialog. Only one request is kept in flight: pendingRequest is disposed before a new send and in
 * onStop, and it is cleared once the request finishes.
 */
package app.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

import textfilter.FormField;


/**
 * Screen for requesting a password reminder by e-mail.
 */
public class ForgotPasswordFragment extends BaseFragment {


    /**
     * Subscription of the request in flight, or null when there is none; the send, cancel and
     * finish paths all reset it.
     */
    public Disposable pendingRequest;

    /**
     * The field finds its views through getView, so it can only be read or written after the
     * fragment's view exists.
     */
    public final FormField.Field emailField = new FormField.EmailField(
            "email",
            ViewIds.forgotPasswordEmail,
            ViewIds.forgotPasswordEmailLayout, this::getView
    );


    /**
     * Nothing is sent when validation fails, so the field's own error display is the only feedback
     * the user gets.
     */
    public final void validateAndSubmit() {
        FormField.Validation validation = FormField.Validation.create("forgetPasswordSubmitClick");
        String email = emailField.getValidatedText(validation);

        if (!validation.valid) {
            return;
        }

        sendPasswordResetRequest(email);
    }

    /**
     * Must be called before the view is created, because onViewCreated reads this bundle through
     * getArguments() with no null check; it also replaces any arguments already set.
     */
    public void setEmailArgument(String email) {
        Bundle args = new Bundle();
        args.putString("ARG_EMAIL", email);
        setArguments(args);
    }

    public final void sendPasswordResetRequest(String email) {
        // Disposing the earlier request first stops its callbacks from showing a second dialog
        // over this one.
        cancelPendingRequest();

        pendingRequest = wrapRequest(true,
                ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().fetchFlowList(email, getApp().getSettings().profileFlow.read()),
                response -> {
                    // Handles a response that wrapRequest does not treat as a success: server
                    // error details go to reportError, and otherwise the error message picks the
                    // dialog.
                    if (response.getErrorDetails() != null) {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, null, response.getErrorDetails(), null);
                        return Single.empty();
                    }
                    if (TextUtils.equals("ERROR_USER_ACCOUNT_REMOVED", response.getErrorMessage())) {
                        showDialogWithSubtitle(getString(StringIds2.accountRemovedMessage), getString(StringIds2.errorTitle), getString(StringIds2.okButton), null, null, null);
                    } else if (TextUtils.equals("ERROR_EMAIL_NOT_FOUND", response.getErrorMessage())) {
                        showDialogWithTitleAndButton(getString(StringIds2.emailNotFoundMessage), getString(StringIds2.errorTitle), getString(StringIds2.okButton), null);
                    } else {
                        showDialogWithTitleAndButton(getString(StringIds2.passwordReminderFailedMessage), getString(StringIds2.failureTitle), getString(StringIds2.okButton), null);
                    }
                    // Moves focus back to the email field so the user can correct the address
                    // after closing the dialog.
                    emailField.focus();

                    return Single.empty();
                }, exception -> {
                    // An HTTP 403 from the server gets its own access-denied dialog; every other
                    // exception goes to the generic reportError path.
                    if (exception instanceof LupaGroupaProtocol.ServerError && ((LupaGroupaProtocol.ServerError) exception).getStatusCode() == 403) {
                        Loggy.error("PasswordRemindFragment", "startForgetPasswordRequest: got HTTP 403");
                        showDialogWithTitle(getString(StringIds2.accessDeniedTitle), getString(StringIds2.accessDeniedMessage), getString(StringIds2.okButton));
                    } else {
                        reportError(ErrorUIType.UI, RequestType.GET_DATA, null, null, exception);
                    }

                    return Single.empty();
                }).doOnSuccess(response -> {
                    showDialogWithTitleAndButton(getString(StringIds2.passwordReminderSentMessage), getString(StringIds2.passwordReminderSentTitle), getString(StringIds2.okButton), () -> {
                        getScreenManager().exitForgotPassword();
                    });
                })
                .doFinally(() -> pendingRequest = null)
                .subscribe();
    }

    public final void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
    }

    @Override
    public void onViewReady() {
        // A zero-width space shows a blank toolbar title without passing an empty string.
        setToolbarTitle("\u200B");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentForgotPassword, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().getAnalytics().trackScreen("Forgot Password");
    }

    @Override
    public void onStop() {
        // The request is cancelled before super.onStop so that no callback runs against a stopped
        // fragment.
        cancelPendingRequest();

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The upper limit is one less than Integer.MAX_VALUE, so only validation rules other than
        // length restrict the address here.
        emailField.setLengthLimits(0, 2147483646);

        emailField.setText(getArguments().getString("ARG_EMAIL"));
        // Returning false leaves the editor's default handling of the action in place after the
        // submit.
        emailField.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateAndSubmit();
            }

            return false;
        });

        view.findViewById(ViewIds.forgotPasswordSend).setOnClickListener(v -> validateAndSubmit());
    }
}
