/*
 * A screen where a user deletes their account after entering a password and confirming in a
 * dialog. onCreate reads a debug mode from settings. The delete button validates the password
 * field and opens a confirmation dialog, whose confirm action calls startDeleteRequest. That
 * method sends either a real request or a simulated one, maps server errors to dialogs, and on
 * success shows a dialog whose DeleteAccountNextCallback may log out. The single disposable field
 * holds the in-flight request: it is disposed before a new request and on pause, and cleared when
 * the request ends.
 */
package il.co.eltevik.lupagroupa.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import app.net.response.OptionalPayloadResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

import textfilter.FormField;

public class DeleteAccountFragment extends BaseFragment {
    
	static final String TAG = "DeleteAccountFragment";
	
	/**
	 * Chooses between the real delete request (NONE) and simulated flows (PWD, STAY, OUT); mId is
	 * the text code that fromCode matches.
	 */
	public enum DebugMode {
	    NONE("none"), PWD("pwd"), STAY("stay"), OUT("out");

	    public final String mId;

        DebugMode(String mId) {
            this.mId = mId;
        }
        
        /**
         * Builds a new array on each call, in declaration order.
         */
        public static DebugMode[] all() {
            return new DebugMode[] {
                    NONE,
                    PWD,
                    STAY,
                    OUT
            };
        }

        /**
         * Linear, case-sensitive scan: "stay" gives STAY, but "STAY" or null gives dflt, because
         * no mId is null.
         */
        public static DebugMode fromCode(String code, DebugMode dflt) {
            for (DebugMode m : values()) {
                if (TextUtils.equals(m.mId,code)) {
                    return m;
                }
            }
            return dflt;
        }
    }
    
	/**
	 * Read once in onCreate and checked again when the request starts, on success, and in the
	 * confirm callback.
	 */
	public DebugMode debugMode;

	public final FormField.Field passwordField = new FormField.Field("password",
            LupaGroupResourceIds.PASSWORD,
            LupaGroupResourceIds.PASSWORD_ERROR,
            this::getView);

	/**
	 * The in-flight delete request, or null when none is running.
	 */
	public Disposable disposable;
	
	@Override
	public void onViewReady() {
	    setToolbarTitle(getString(StringIds2.DELETE_ACCOUNT_TITLE));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Read only at creation, so a changed setting applies the next time the fragment is
	    // created.
	    debugMode = getApp().getSettings().debugDeleteAccountMode.read();
	}
	
	@Override
    public View onCreateView(@NonNull LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater,LayoutIds.DELETE_ACCOUNT,container,
                savedInstanceState);
    }

    @Override
    public void onPause() {
        // Drops any pending request before pausing, so its result handlers do not open dialogs on
        // a paused screen.
        disposeRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Delete Account");
    }
    
    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        
        // Bounds of 0 and Integer.MAX_VALUE - 1 leave the password length effectively unlimited.
        passwordField.setLengthLimits(0, Integer.MAX_VALUE - 1);

	    View deleteBtn = contentView.findViewById(LupaGroupResourceIds.DELETE_ACCOUNT_BTN);
	    deleteBtn.setOnClickListener(v -> confirmDeleteAccount());
	}
	
	/**
	 * Safe to call repeatedly: nulling the field makes a second call do nothing.
	 */
	private void disposeRequest() {
	    if (disposable != null) {
	        disposable.dispose();
	        disposable = null;
        }
    }
	
	public final void confirmDeleteAccount() {
		FormField.Validation validation = FormField.Validation.create(
				"onBtnDeleteAccount");
		
		// When validation fails, the method returns before any dialog is shown; the final password
		// is captured by the confirm lambda.
		final String password = passwordField.getValidatedText(validation);
		if (!validation.valid) {
			return;
		}
		
		showDialogWithSubtitle(getString(StringIds2.DELETE_ACCOUNT_CONFIRM_TITLE),
		        getString(StringIds2.DELETE_ACCOUNT_TITLE),
		        getString(StringIds2.DELETE_ACCOUNT_YES),
		        getString(StringIds2.DELETE_ACCOUNT_NO),
		        null,
		        () -> {
			Loggy.debug(TAG,"onBtnDeleteAccount: [" + DeleteAccountFragment.this.debugMode + "] ok");
			startDeleteRequest(password);
		});
	}
	
	public final void startDeleteRequest(String password) {
		// Read on each request; it only matters in NONE mode, where it picks the claims variant.
		boolean useClaims = getApp().getSettings().apiDeleteAccount.resolveEnabled();
		
		// Cancels an earlier request so only one delete is in flight and the field tracks the
		// latest one.
		disposeRequest();
		
		io.reactivex.rxjava3.core.Single<OptionalPayloadResponse> request;
		
		if (debugMode == DebugMode.NONE) { // real flow
            String fcmToken = getApp().getSettings().getFcmDeviceToken();
	        request = useClaims
                    ? getApp().getProtocol().deleteAccountWithClaims(password, fcmToken)
                    : getApp().getProtocol().deleteAccount(password, fcmToken);
		} else { // simulated debug flows
            // Every non-NONE mode sends neither the password nor the device token.
            request = getApp().getProtocol().simulateDeleteAccount();
		}
		
		disposable = wrapRequest(true,
                ErrorUIType.UI,
                RequestType.SEND_DATA,
                request,
                srvErr -> {

                    // A response with error details goes through the generic UI error report
                    // instead of the dialogs below.
                    if (srvErr.getErrorDetails() != null) {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, null, srvErr.getErrorDetails(), null);
                        return Single.empty();
                    }

                    Loggy.debug(TAG, "startRequest.srvErr: [" + debugMode +
                            "] code: " + srvErr.getErrorCode() +
                            " symb: ["+srvErr.getErrorMessage()+"]");

                    // Only this exact message gets the wrong-password dialog; any other message,
                    // including null, gets the server-fault dialog.
                    if (TextUtils.equals(srvErr.getErrorMessage(),
                            "ERROR_CURRENT_PASSWORD_INCORRECT")) {

                        showDialogWithTitleAndButton(getString(StringIds2.DELETE_ACCOUNT_WRONG_PASSWORD),
                                getString(StringIds2.ERROR),
                                getString(StringIds2.OK), null);
                    } else {
                        showDialogWithTitleAndButton(getString(StringIds2.ERROR_SERVER_COMMUNICATION_FAULT),
                                getString(StringIds2.ERROR),
                                getString(StringIds2.OK), null);
                    }

                    return Single.empty();
                },
                null)
                .doOnSuccess(userResponse -> {

                    Loggy.debug(TAG, "startRequest.next: ["+debugMode+"] ");
                    // PWD shows the wrong-password dialog even though the simulated request
                    // succeeded, and it skips the logout dialog.
                    if (debugMode == DebugMode.PWD) { // simulate that pwd is wrong
                        showDialogWithTitleAndButton(getString(StringIds2.DELETE_ACCOUNT_WRONG_PASSWORD),
                                getString(StringIds2.ERROR),
                                getString(StringIds2.OK), null);
                        return;
                    }

                    // For NONE, STAY and OUT, DeleteAccountNextCallback decides on confirm whether
                    // to log out.
                    showDialogWithTitleAndButton(
                            getString(StringIds2.DELETE_ACCOUNT_CONFIRMED),
                            getString(StringIds2.DELETE_ACCOUNT_TITLE),
                            getString(StringIds2.DELETE_ACCOUNT_CONFIRMED_YES),
                            new DeleteAccountNextCallback(this));
                })
                .doFinally(() -> {
                    // Clears the reference once the request ends, so the next disposeRequest has
                    // nothing stale to dispose.
                    disposable = null;
                })
                .subscribe();
    }
}
