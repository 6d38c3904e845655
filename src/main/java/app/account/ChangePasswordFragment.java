/*
 * Lets a logged-in user change their password by checking the current password, the new one and
 * its confirmation, then sending them to the server. A tap on the change button or the keyboard's
 * DONE action on the confirmation input both run the same validation. Only a valid form sends the
 * request through fetchAlbumForFlow with the stored profile flow. Error responses show a dialog
 * and leave the screen open, and success returns to the previous screen. changeRequest holds the
 * request that is in flight, so a new tap cancels the old one first.
 */
package app.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputEditText;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;

import io.reactivex.rxjava3.disposables.Disposable;

import textfilter.FormField;

import reactive.Single;

public class ChangePasswordFragment extends BaseFragment {
  private Disposable changeRequest;

  /**
   * Each field looks up its views through getView, so it only works while the view exists.
   */
  private final FormField.PasswordField currentPasswordField = new FormField.PasswordField("current-password", R.id.currentPasswordLayout, R.id.currentPasswordInput, this::getView);
  private final FormField.PasswordField newPasswordField = new FormField.PasswordField("new-password", R.id.newPasswordLayout, R.id.newPasswordInput, this::getView);
  private final FormField.PasswordField newPasswordConfirmationField = new FormField.PasswordField("new-password-confirmation", R.id.newPasswordConfirmationInput, R.id.newPasswordConfirmationLayout, this::getView);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateContentView(inflater, R.layout.changePasswordLayout, container, savedInstanceState);
  }

  @Override
  public void onViewReady() {
    setToolbarTitle(getString(R.string.changePasswordTitle));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The current password gets a lower bound of zero and a very large upper bound, so only the
    // new password is held to the 8 to 50 rule.
    currentPasswordField.setLengthLimits(0, Integer.MAX_VALUE - 1);
    newPasswordField.setLengthLimits(8, 50);
    newPasswordConfirmationField.setLengthLimits(8, 50);
    view.findViewById(R.id.changeButton).setOnClickListener(__ -> onChangePasswordClick());
    ((TextInputEditText) view.findViewById(R.id.newPasswordConfirmationInput)).setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        onChangePasswordClick();
      } else {
        return false;
      }
      return false;
    });
  }

  @Override public void onResume() {
    super.onResume();

    getApp().getAnalytics().trackScreen("Change Password");
  }

  /**
   * Every check writes into one Validation before it is tested, so all field errors appear from
   * one tap. The current password is passed into the new password's check.
   */
  private void onChangePasswordClick() {
    FormField.Validation validation = FormField.Validation.create("changePassword");
    String existingPassword = currentPasswordField.getValidatedText(validation);
    String validPassword = newPasswordField.readConfirmedPassword(validation, existingPassword);
    newPasswordConfirmationField.checkConfirmation(validation, validPassword);

    if (!validation.valid) {
      return;
    }

    changePassword(existingPassword, validPassword);
  }

  /**
   * Disposes any pending request first, so only one change request runs at a time.
   */
  private void changePassword(String existingPassword, String newPassword) {
    cancelChangeRequest();
    changeRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
      getApp().getProtocol().fetchAlbumForFlow(existingPassword, newPassword, getApp().getSettings().profileFlow.read()),
      response -> {
        // Error details come before the message code. Each branch shows a dialog and returns
        // Single.never(), so the screen stays open.
        if (response.getErrorDetails() != null) {
          reportError(ErrorUIType.UI, RequestType.SEND_DATA, null, response.getErrorDetails(), null);

          return Single.never();
        } else if (TextUtils.equals("ERROR_CURRENT_PASSWORD_INCORRECT", response.getErrorMessage())) {
          showDialogWithTitleAndButton(getString(R.string.errorMessage), getString(R.string.wrongPasswordTitle), getString(R.string.buttonOk), null);

          return Single.never();
        } else {
          showDialogWithTitleAndButton(getString(R.string.errorMessage), getString(R.string.changePasswordFailedTitle), getString(R.string.buttonOk), null);

          return Single.never();
        }
      },
      null)
      .doOnSuccess(response -> {
        // Only a successful change leaves this screen.
        getScreenManager().goBack();
      })
      .doFinally(() -> changeRequest = null)
      .subscribe()
    ;
  }

  /**
   * Disposes and clears the request. doFinally also clears the field when a request ends.
   */
  private void cancelChangeRequest() {
    if (changeRequest != null) {
      changeRequest.dispose();
      changeRequest = null;
    }
  }
}
