/*
 * Shows and edits the signed-in user's name, phone, email and birth date, and links to the
 * password, SMS and delete-account screens. onResume loads the profile unless personalInfoLoaded
 * is already set; a successful load fills the fields and updates the main activity's user info.
 * The Update button validates all four fields and sends them, together with the birth date
 * formatted as dd/MM/yyyy in UTC. The birth date is held in a Calendar that is set from the
 * profile or from a date picker. personalInfoLoaded and birthDate survive recreation through the
 * saved-instance bundle, and both requests are cancelled in onPause.
 */
package app.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.protocol.groupa.UserProfileResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import reactive.Single;

import textfilter.FormField;


public class PersonalInfoFragment extends BaseFragment {

    public final FormField.Field firstNameField = new FormField.NameField(
            "firstName",
            ViewIds.personalInfoFirstName,
            ViewIds.personalInfoFirstNameLayout, this::getView
    );
    public final FormField.Field lastNameField = new FormField.NameField(
            "lastName",
            ViewIds.personalInfoLastName,
            ViewIds.personalInfoLastNameLayout, this::getView
    );

    public final FormField.Field phoneField = new FormField.PhoneField(
            "phone",
            ViewIds.personalInfoPhone,
            ViewIds.personalInfoPhoneLayout, this::getView
    );

    public final FormField.Field emailField = new FormField.EmailField(
            "email",
            ViewIds.personalInfoEmail,
            ViewIds.personalInfoEmailLayout, this::getView
    );

    /**
     * Set only when a load succeeds; while true, onResume does not request the profile again. It
     * is saved under "LOADED".
     */
    public boolean personalInfoLoaded;
    public Disposable loadRequest;
    public Disposable saveRequest;

    /**
     * Null until a birth date is parsed from the profile or the picker is opened; it is saved
     * under "CALENDAR".
     */
    public Calendar birthDate;

    /**
     * Formats in UTC with a fixed pattern, so the instant 1990-03-05T00:00Z gives "05/03/1990"
     * whatever the device's zone or locale. When no date is set it returns "", and that empty
     * string is what gets saved.
     */
    private String formatBirthDate() {
        if (birthDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(birthDate.getTime());
        } else {
            return "";
        }
    }

    /**
     * Needs the view to exist; it also switches the text to the primary colour.
     */
    private void showBirthDate() {
        TextView birthDateUI = getView().findViewById(ViewIds.personalInfoBirthDate);
        birthDateUI.setText(formatBirthDate());
        birthDateUI.setTextColor(getContext().getResources().getColor(ColorIds.textPrimary));
    }

    /**
     * On a failed response, server error details go to reportError; otherwise a dialog is shown
     * whose OK button leaves the screen. An exception is reported and leaves the screen at once.
     */
    public final void loadPersonalInfo() {
        cancelLoadRequest();

        loadRequest = wrapRequest(true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                getApp().getProtocol().getProfile(getApp().getSettings().profileFlow.read()), response -> {
                    if (response.getErrorDetails() != null) {
                        reportError(ErrorUIType.UI, RequestType.GET_DATA, null, response.getErrorDetails(), null);
                    } else {
                        showDialogWithTitleAndButton(getString(StringIds2.personalInfoLoadFailedMessage), getString(StringIds2.errorTitle), getString(StringIds2.okButton), () -> getScreenManager().exitPersonalInfo());
                    }
                    return Single.empty();
        }, exception -> {
            reportError(ErrorUIType.UI, RequestType.GET_DATA, null, null, exception);
            getScreenManager().exitPersonalInfo();
            return Single.empty();
        }).doOnSuccess(response -> {
            // The flag is set before the fields are filled, so a load whose view has since gone is
            // still not repeated on resume.
            personalInfoLoaded = true;
            fillPersonalInfo(response.getPayload());
        }).doFinally(() -> loadRequest = null).subscribe();
    }

    /**
     * onUpdateClicked supplies birthDateString from formatBirthDate, so it is either "dd/MM/yyyy"
     * or empty.
     */
    public final void savePersonalInfo(final String firstName, final String lastName, final String email,
                                  String birthDateString, String phone) {
        cancelSaveRequest();

        saveRequest = wrapRequest(true,
                ErrorUIType.UI,
                RequestType.SEND_DATA,
                getApp().getProtocol().updateAlbumDetails(firstName, lastName, email,
                         birthDateString,
                        phone, getApp().getSettings().profileFlow.read()), response -> {
                    // Known server error messages get their own dialog; any other failure gets a
                    // generic update-failed dialog.
                    if (response.getErrorDetails() != null) {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, null, response.getErrorDetails(), null);
                    } else if (TextUtils.equals("ERROR_EMAIL_EXIST", response.getErrorMessage())) {
                        showDialogWithTitleAndButton(getString(StringIds2.emailExistsMessage), getString(StringIds2.emailExistsTitle), getString(StringIds2.okButton), null);
                    } else if (TextUtils.equals("ERROR_EMAIL_TOO_LONG", response.getErrorMessage())) {
                        showDialogWithTitleAndButton(getString(StringIds2.emailTooLongMessage), getString(StringIds2.errorTitle), getString(StringIds2.okButton), null);
                    } else {
                        showDialogWithTitleAndButton(getString(StringIds2.personalInfoUpdateFailedMessage), getString(StringIds2.errorTitle), getString(StringIds2.okButton), null);
                    }

                    return Single.empty();
                }, null).doOnSuccess(response -> {
                    // The main activity is updated with the values that were sent, passing true,
                    // whereas fillPersonalInfo passes false for values loaded from the server.
                    getMainActivity().updateUserInfo(firstName, lastName, email, true);

                    showDialogWithListener(getString(StringIds2.personalInfoUpdatedMessage), getString(StringIds2.personalInfoUpdatedTitle), getString(StringIds2.closeButton), null, null, null, () -> getScreenManager().exitPersonalInfo());
                }).doFinally(() -> saveRequest = null).subscribe();
    }

    public final void cancelLoadRequest() {
        if (loadRequest != null) {
            loadRequest.dispose();
            loadRequest = null;
        }
    }

    public final void cancelSaveRequest() {
        if (saveRequest != null) {
            saveRequest.dispose();
            saveRequest = null;
        }
    }

    /**
     * Does nothing when the view is gone or the payload is null. The main activity's user info is
     * updated before the form fields.
     */
    public final void fillPersonalInfo(UserProfileResponse.UserProfile info) {
        if (getView() == null || info == null) {
            return;
        }

        getMainActivity().updateUserInfo(info.getFirstName(),
                info.getLastName(),
                info.getEmail(),
                false);
        firstNameField.setText(info.getFirstName());
        lastNameField.setText(info.getLastName());
        emailField.setText(info.getEmail());
        phoneField.setText(info.getMobile());
        // Parse birthdate
        String birthdateString = info.getBirthdate();
        if (!TextUtils.isEmpty(birthdateString)) {
            try {
                // An existing Calendar is reused, so the picker and the saved state keep referring
                // to the same object.
                if (birthDate == null) {
                    birthDate = Calendar.getInstance();
                }
                // Uses the same pattern and UTC zone as formatBirthDate, so "05/03/1990" parses to
                // 1990-03-05 00:00 UTC and formats back to the same text.
                SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("dd/MM/yyyy");
                iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = iso8601DateFormat.parse(birthdateString);

                birthDate.setTime(date);

                showBirthDate();
            } catch (ParseException e) {
                // On a parse failure the date is not shown. birthDate keeps its earlier value, or,
                // if there was none, the Calendar created just above, which holds the current
                // time.
                e.printStackTrace();
            }
        }

    }

    /**
     * All four fields are validated before the check, so each one runs its validation against the
     * same Validation object, not just the first to fail.
     */
    public final void onUpdateClicked() {
        FormField.Validation validation = FormField.Validation.create("updateClick");

        String phone = phoneField.getValidatedText(validation);
        String firstName = firstNameField.getValidatedText(validation);
        String lastName = lastNameField.getValidatedText(validation);
        String email = emailField.getValidatedText(validation);

        if (!validation.valid) {
            return;
        }

        savePersonalInfo(firstName, lastName, email, formatBirthDate(),
                phone);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.personalInfoTitle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag and the birth date so that a recreated fragment skips the reload and
        // can show the date again.
        if (savedInstanceState != null) {
            personalInfoLoaded = savedInstanceState.getBoolean("LOADED");
            birthDate = (Calendar) savedInstanceState.getSerializable("CALENDAR");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentPersonalInfo, container, savedInstanceState);
    }

    /**
     * Both requests are disposed here, so their callbacks never run while the fragment is paused.
     */
    @Override
    public void onPause() {
        cancelLoadRequest();
        cancelSaveRequest();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!personalInfoLoaded) {
            loadPersonalInfo();
        }

        getApp().getAnalytics().trackScreen("Personal Information");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("LOADED", personalInfoLoaded);
        outState.putSerializable("CALENDAR", birthDate);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Names must be 2 to 50 characters long; email and phone have a minimum of 0 and a maximum
        // of 50.
        firstNameField.setLengthLimits(2, 50);
        lastNameField.setLengthLimits(2, 50);

        emailField.setLengthLimits(0, 50);

        phoneField.setLengthLimits(0, 50);
        view.findViewById(ViewIds.personalInfoUpdate).setOnClickListener(v -> onUpdateClicked());

        ((TextInputEditText) view.findViewById(ViewIds.personalInfoBirthDate)).setOnClickListener(v -> {
            // If there is no date yet, the picker opens on the current time.
            if (birthDate == null) {
                birthDate = Calendar.getInstance();
            }

            // DateValidatorPointBackward.now() allows only dates up to today.
            CalendarConstraints.Builder constraints = new CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointBackward.now());

            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                    .setCalendarConstraints(constraints.build())
                    .setSelection(birthDate.getTimeInMillis())
                    .build();
            // The picker's selection is in UTC milliseconds, which matches the UTC formatting used
            // in formatBirthDate.
            picker.addOnPositiveButtonClickListener(selection -> {
                birthDate.setTimeInMillis(selection);
                showBirthDate();
            });

            FragmentManager fragmentManager = getParentFragmentManager();
            picker.show(fragmentManager, null);
        });

        view.findViewById(ViewIds.personalInfoPassword).setOnClickListener(v -> getScreenManager().openChangePassword());

        View sendSmsView = view.findViewById(ViewIds.personalInfoSendSms);
        // The SMS row is hidden when the setting is disabled; its click handler is attached only
        // when the row is shown.
        if (!getApp().getSettings().sendSmsSetting.resolveEnabled()) {
            sendSmsView.setVisibility(View.GONE);
        } else {
            sendSmsView.setOnClickListener(v -> getScreenManager().openSendSms());
        }

        // Account deletion is offered unless the server's config hides it (hide_delete_account).
        View deleteAccountView = view.findViewById(ViewIds.personalInfoDeleteAccount);
        // Visibility follows debugAllowDeleteAccount.resolveEnabled(); the click handler is
        // attached either way.
        deleteAccountView.setVisibility(getApp().getSettings().debugAllowDeleteAccount.resolveEnabled() ? View.VISIBLE : View.GONE);
        deleteAccountView.setOnClickListener(v -> getScreenManager().showDeleteAccount());

        // Redisplays a birth date restored from saved state once the view exists.
        if (birthDate != null) {
            showBirthDate();
        }
    }
}
