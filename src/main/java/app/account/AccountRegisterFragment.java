/*
 * Collects sign-up details, checks them, and registers a new account with the server, then logs
 * the user in. A tap on continue validates the form and enforces the license and newsletter rules,
 * then shows a loader and asks the protocol to stop uploading. Once the protocol calls back
 * through onStopState, register sends the current field values. The request is held in
 * registerDisposable. Every path that ends it, whether error, success or onStop, restarts uploads.
 * Identity fields and the birth date come back from the server response, are kept in fields, and
 * survive recreation through the saved-state keys.
 */
package app.account;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.account.LoginRedirect;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.UserResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import textfilter.FormField;

import reactive.Single;

public class AccountRegisterFragment extends BaseFragment implements LupaGroupaProtocol.StopListener {
  /**
   * Saved-state keys; onCreate reads each one that onSaveInstanceState writes.
   */
  private static final String SAVE_USER_ID = "SAVE_USER_ID";
  private static final String SAVE_EMAIL = "SAVE_EMAIL";
  private static final String SAVE_PHONE = "SAVE_PHONE";
  private static final String SAVE_FIRST_NAME = "SAVE_FIRST_NAME";
  private static final String SAVE_LAST_NAME = "SAVE_LAST_NAME";
  private static final String SAVE_TOKEN = "SAVE_TOKEN";
  private static final String SAVE_RECEIVE_NEWSLETTER = "SAVE_RECEIVE_NEWSLETTER";
  private static final String SAVE_ACCEPT_LICENSE = "SAVE_ACCEPT_LICENSE";
  /**
   * Argument keys, written only by putRedirectArguments and read when continuing and registering.
   */
  private static final String ARG_LOGIN_REDIRECT = "ARG_LOGIN_REDIRECT";
  private static final String ARG_FROM_DEEPLINK = "ARG_FROM_DEEPLINK";
  private static final String SAVE_CALENDAR = "SAVE_CALENDAR";
  private static final java.util.regex.Pattern PHONE_PATTERN = java.util.regex.Pattern.compile("^05\\d([-]{0,1})\\d{7}$");
  private static final String SAVE_WARNED_BIRTHDATE_NEWS = "SAVE_WARNED_BIRTHDATE_NEWS";

  /**
   * Delimits the clickable part of the license text; see buildLinkedText.
   */
  private static final Character SPAN_MARKER = '^';

  /**
   * Filled from the server profile after a successful registration, not from the form.
   */
  private String userId;
  private String email;
  private String phone;
  private String firstName;
  private String lastName;
  private String token;
  private boolean receiveNewsletter;
  private boolean acceptLicense;
  private Calendar birthDate;
  /**
   * Set once the newsletter warning has been shown, so a second continue tap with the box
   * unchecked proceeds instead of warning again.
   */
  private boolean warnedBirthdateNews;

  /**
   * Non-null only while a registration request is in flight; doFinally and cancelRegisterRequest
   * clear it, and onStop uses it to decide whether uploads must be restarted.
   */
  private Disposable registerDisposable;

  /**
   * Each field finds its layout and input through getView, so they only work while the view
   * exists.
   */
  private final FormField.Field firstNameField = new FormField.NameField("firstName", R.id.firstNameLayout, R.id.firstNameInput, this::getView);
  private final FormField.Field lastNameField = new FormField.NameField("lastName", R.id.lastNameLayout, R.id.lastNameInput, this::getView);
  private final FormField.Field phoneField = new FormField.PhoneField("phone", R.id.phoneLayout, R.id.phoneInput, this::getView);
  private final FormField.Field emailField = new FormField.EmailField("email", R.id.emailLayout, R.id.emailInput, this::getView);
  private final FormField.Field passwordField = new FormField.PasswordField("password", R.id.passwordLayout, R.id.passwordInput, this::getView);
  private final FormField.PasswordField passwordConfirmationField = new FormField.PasswordField("password-confirmation", R.id.passwordConfirmationLayout, R.id.passwordConfirmationInput, this::getView);

  /**
   * Called by the protocol after stopUpload, as a listener added in onViewCreated; it is the step
   * that actually starts registration, using the values currently typed into the form.
   */
  @Override
  public void onStopState() {
    hideLoader2();
    View view = getView();
    CheckBox newsCheckbox = view.findViewById(R.id.receiveNewsletterCheckbox);
    register(firstNameField.getValue(), lastNameField.getValue(), emailField.getValue(), phoneField.getValue(), passwordField.getValue(), newsCheckbox.isChecked());
  }

  /**
   * Runs every check before registering and stops at the first rule that fails, leaving the user
   * on the form.
   */
  private void onContinueClick() {
    View view = getView();
    // All fields are checked into one Validation before it is tested, so a single tap runs every
    // field's check rather than stopping at the first bad one.
    FormField.Validation validation = FormField.Validation.create("continueClick");
    phoneField.getValidatedText(validation);
    firstNameField.getValidatedText(validation);
    lastNameField.getValidatedText(validation);
    emailField.getValidatedText(validation);
    String validPassword = passwordField.getValidatedText(validation);
    passwordConfirmationField.checkConfirmation(validation, validPassword);

    if (!validation.valid) {
      return;
    }

    // INVISIBLE rather than GONE keeps the error's space in the layout, so the form does not shift
    // when it appears.
    CheckBox licenseCheckbox = view.findViewById(R.id.acceptLicenseCheckbox);
    view.findViewById(R.id.licenseError).setVisibility(licenseCheckbox.isChecked() ? View.INVISIBLE : View.VISIBLE);

    if (!licenseCheckbox.isChecked()) {
      return;
    }

    // A flow that arrived from a deep link must keep the newsletter option checked; unchecking it
    // only shows an error.
    boolean fromDeeplink = getArguments().getBoolean(ARG_FROM_DEEPLINK);
    CheckBox newsCheckbox = view.findViewById(R.id.receiveNewsletterCheckbox);
    if (!newsCheckbox.isChecked()) {
      // from deeplink, not allowed to uncheck news
      if (fromDeeplink) {
        showDialogWithTitleAndButton(getString(R.string.errorMessage), getString(R.string.errorTitle), getString(R.string.buttonOk), null);
        return;
      }

      // warn once when a birth date is set
      if (!TextUtils.isEmpty(getFormattedBirthDate()) && !warnedBirthdateNews) {
        // Set before the dialog opens, so tapping No (null action) and then continue again goes
        // through. Yes re-checks the box but does not continue; the user must tap again.
        warnedBirthdateNews = true;
        showDialogWithSubtitle(getString(R.string.warnNewsMessage), getString(R.string.warnNewsTitle), getString(R.string.buttonYes), getString(R.string.buttonNo),
          () -> {
            Loggy.error("AccountRegisterFragment", "continueClick: no news + b.d. - warn - ok");
            if (getView() != null) {
              newsCheckbox.setChecked(true);
            }
          },
          null
        );
        return;
      }
    }

    // Registration is not sent here; it waits for onStopState once the protocol has stopped
    // uploading.
    showLoader2();
    getApp().getProtocol().stopUpload();
  }

  /**
   * Returns an empty string when no date was picked. The empty result is how onContinueClick tells
   * that no birth date is set, and it is also what register sends.
   */
  private String getFormattedBirthDate() {
    if (birthDate != null) {
      // Formatted in UTC because the Material date picker's selection is midnight UTC of the
      // chosen day; a local time zone west of UTC would show the day before.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateFormat.format(birthDate.getTime());
    } else {
      return "";
    }
  }

  /**
   * Must be called before the fragment runs; onContinueClick and register read these arguments
   * without a null check.
   */
  public void putRedirectArguments(LoginRedirect loginRedirect, boolean fromDeeplink) {
    Bundle bundle = new Bundle();
    bundle.putSerializable(ARG_LOGIN_REDIRECT, loginRedirect);
    bundle.putBoolean(ARG_FROM_DEEPLINK, fromDeeplink);
    setArguments(bundle);
  }

  // the link part of the text is enclosed between two SPAN_MARKER characters, which are removed
  private SpannableString buildLinkedText(String text, ClickableSpan linkSpan) {
    // replaceFirst takes a regular expression, where a bare ^ is an anchor, so the marker is
    // escaped to match the literal character.
    String restoreLink = "\\" + SPAN_MARKER;
    // Example: "Accept the ^terms^ now" has its first marker at 11. Removing it gives "Accept the
    // terms^ now" with the second marker at 16, so the span covers 11 to 16, "terms", in "Accept
    // the terms now".
    int linkTextStart = text.indexOf(SPAN_MARKER);
    String withoutFirstMarker = text.replaceFirst(restoreLink, "");

    // Measured after the first marker is removed, so the index already fits the final text. The
    // text must hold two markers for the span bounds to be valid.
    int linkTextEnd = withoutFirstMarker.indexOf(SPAN_MARKER);
    String plainText = withoutFirstMarker.replaceFirst(restoreLink, "");

    SpannableString spannableString = new SpannableString(plainText);
    spannableString.setSpan(linkSpan, linkTextStart, linkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return spannableString;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateContentView(inflater, R.layout.registerLayout, container, savedInstanceState);
  }

  @Override
  public void onViewReady() {
    setToolbarTitle(getString(R.string.registerTitle));
  }

  /**
   * Restores state that onSaveInstanceState wrote. Checkbox and date views are filled later, in
   * onViewCreated.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      userId = savedInstanceState.getString(SAVE_USER_ID);
      email = savedInstanceState.getString(SAVE_EMAIL);
      phone = savedInstanceState.getString(SAVE_PHONE);
      firstName = savedInstanceState.getString(SAVE_FIRST_NAME);
      lastName = savedInstanceState.getString(SAVE_LAST_NAME);
      token = savedInstanceState.getString(SAVE_TOKEN);
      receiveNewsletter = savedInstanceState.getBoolean(SAVE_RECEIVE_NEWSLETTER);
      acceptLicense = savedInstanceState.getBoolean(SAVE_ACCEPT_LICENSE);
      birthDate = (Calendar) savedInstanceState.getSerializable(SAVE_CALENDAR);
      warnedBirthdateNews = savedInstanceState.getBoolean(SAVE_WARNED_BIRTHDATE_NEWS);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Lengths are minimum and maximum per field; a zero minimum lets email and phone pass the
    // length check when empty.
    firstNameField.setLengthLimits(2, 50);
    lastNameField.setLengthLimits(2, 50);
    emailField.setLengthLimits(0, 50);
    phoneField.setLengthLimits(0, 50);
    passwordField.setLengthLimits(8, 50);
    passwordConfirmationField.setLengthLimits(8, 50);

    TextInputEditText birthDateInput = view.findViewById(R.id.birthDateInput);
    // Opens a picker that allows only today or earlier, starting at the stored birth date or at
    // now.
    birthDateInput.setOnClickListener(__ -> {
      Calendar initialDate = birthDate != null ? birthDate : Calendar.getInstance();

      MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
        .setCalendarConstraints(new CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build())
        .setSelection(initialDate.getTimeInMillis())
        .build();

      // Reuses the existing Calendar when there is one, so the date is kept in the same object
      // that is saved with the instance state.
      picker.addOnPositiveButtonClickListener(selection -> {
        if (birthDate == null) {
          birthDate = Calendar.getInstance();
        }
        birthDate.setTimeInMillis(selection);
        updateBirthDateView();
      });

      picker.show(getParentFragmentManager(), null);
    });

    view.findViewById(R.id.continueButton).setOnClickListener(__ -> onContinueClick());

    // Returns false in both branches, so the keyboard still does its default handling after the
    // DONE action triggers continue.
    passwordConfirmationField.getEditText().setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        onContinueClick();
      } else {
        return false;
      }
      return false;
    });

    // Builds the license sentence with an underlined, tappable part that opens the license screen.
    int linkColor = getThemeColor(R.color.linkText);
    String linkText = getString(R.string.linkText);
    SpannableString spannableString = buildLinkedText(linkText, new ClickableSpan() {
      @Override public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.linkColor = linkColor;
        super.updateDrawState(ds);
      }

      @Override public void onClick(View widget) {
        getScreenManager().showLicense();
      }
    });

    TextView licenseText = view.findViewById(R.id.licenseText);
    licenseText.setText(spannableString);
    // LinkMovementMethod is what makes the ClickableSpan respond to taps; a transparent highlight
    // hides the tap highlight.
    licenseText.setMovementMethod(LinkMovementMethod.getInstance());
    licenseText.setHighlightColor(getThemeColor(android.R.color.transparent));

    CheckBox licenseCheckbox = view.findViewById(R.id.acceptLicenseCheckbox);
    // The checkboxes start from fields restored in onCreate, or from false on a new fragment.
    licenseCheckbox.setChecked(acceptLicense);

    CheckBox newsCheckbox = view.findViewById(R.id.receiveNewsletterCheckbox);
    newsCheckbox.setChecked(receiveNewsletter);

    // Paired with removeStopListener in onDestroyView, so onStopState only runs while the view
    // exists.
    getApp().getProtocol().addStopListener(this);

    // Shows a date that was restored from saved state or set before the view was recreated.
    if (birthDate != null) {
      updateBirthDateView();
    }
  }

  @Override public void onDestroyView() {
    getApp().getProtocol().removeStopListener(this);
    super.onDestroyView();
  }

  @Override public void onResume() {
    super.onResume();

    getApp().getAnalytics().trackScreen("Account Register");
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(SAVE_USER_ID, userId);
    outState.putSerializable(SAVE_EMAIL, email);
    outState.putSerializable(SAVE_PHONE, phone);
    outState.putSerializable(SAVE_FIRST_NAME, firstName);
    outState.putSerializable(SAVE_LAST_NAME, lastName);
    outState.putSerializable(SAVE_TOKEN, token);
    outState.putBoolean(SAVE_RECEIVE_NEWSLETTER, receiveNewsletter);
    outState.putBoolean(SAVE_ACCEPT_LICENSE, acceptLicense);
    outState.putSerializable(SAVE_CALENDAR, birthDate);
    outState.putBoolean(SAVE_WARNED_BIRTHDATE_NEWS, warnedBirthdateNews);
  }

  /**
   * A request still in flight here is abandoned, so the uploads stopped for it are restarted
   * before it is disposed.
   */
  @Override public void onStop() {
    if (registerDisposable != null) {
      getApp().getProtocol().startUpload();
    }
    cancelRegisterRequest();
    super.onStop();
  }

  private void cancelRegisterRequest() {
    if (registerDisposable != null) {
      registerDisposable.dispose();
      registerDisposable = null;
    }
  }

  /**
   * Cancels any earlier request so at most one registration runs at a time. The values come from
   * the form, but birth date, language, deep-link flag and profile flow are read from state.
   */
  private void register(String firstName, String lastName, String email, String phone, String password, boolean receiveNewsletter) {
    cancelRegisterRequest();

    AppSettings settings = getApp().getSettings();
    String languageCode = settings.getSelectedLocale();
    boolean fromDeeplink = getArguments().getBoolean(ARG_FROM_DEEPLINK);
    // The first lambda maps an unsuccessful server response to a dialog by error code, and the
    // second handles a failed request. Every branch in both restarts uploads and returns
    // Single.never().
    registerDisposable =
      wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
        getApp().getProtocol().updateBookSettings(firstName,
                                                  lastName,
                                                  getFormattedBirthDate(),
                                                  email,
                                                  phone,
                                                  password,
                                                  languageCode,
                                                  receiveNewsletter,
                                                  fromDeeplink,
                                                  getApp().getSettings().profileFlow.read()
                                                  ),
        response -> {
          getApp().getProtocol().startUpload();
          // Error details take precedence over the error message code; later branches pick a
          // dialog by the code, with a generic failure dialog for any other code.
          if (response.getErrorDetails() != null) {
            reportError(ErrorUIType.UI, RequestType.SEND_DATA, null, response.getErrorDetails(), null);

            return Single.never();
          } else if (TextUtils.equals("ERROR_USER_EXIST", response.getErrorMessage())) {
            showDialogWithTitleAndButton(getString(R.string.userExistsMessage), getString(R.string.userExistsTitle), getString(R.string.buttonOk), null);

            return Single.never();
          } else if (TextUtils.equals("ERROR_EMAIL_TOO_LONG", response.getErrorMessage())) {
            showDialogWithTitleAndButton(getString(R.string.errorMessage), getString(R.string.emailTooLongTitle), getString(R.string.buttonOk), null);

            return Single.never();
          } else {
            showDialogWithTitleAndButton(getString(R.string.errorMessage), getString(R.string.registerFailedTitle), getString(R.string.buttonOk), null);

            return Single.never();
          }
        },
        e -> {
          // A failed request reports as wrapRequest would, and restarts the uploads stopped in
          // onContinueClick.
          getApp().getProtocol().startUpload();
          reportError(ErrorUIType.UI, null, null, null, e);
          return Single.never();
        })
        .doOnSuccess(response -> {
          // Replaces the form values with what the server stored, so the analytics event and login
          // use the server's profile.
          UserResponse.UserProfile profile = response.getPayload();
          userId = profile.getMasterId();
          AccountRegisterFragment.this.email = profile.getEmail();
          AccountRegisterFragment.this.lastName = profile.getUserLastName();
          AccountRegisterFragment.this.firstName = profile.getUserFirstName();
          AccountRegisterFragment.this.phone = profile.getMobile();
          token = profile.getToken();
          AccountRegisterFragment.this.receiveNewsletter = profile.isNewsletter();

          String profileBirthDate = profile.getBirthDate();

          // The server's birth date uses the same day/month/year pattern in UTC that
          // getFormattedBirthDate writes; a date that cannot be parsed is only logged.
          if (!TextUtils.isEmpty(profileBirthDate)) {
            try {
              if (birthDate == null) {
                birthDate = Calendar.getInstance();
              }

              SimpleDateFormat profileDateFormat = new SimpleDateFormat("dd/MM/yyyy");
              profileDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
              Date profileDate = profileDateFormat.parse(profileBirthDate);
              birthDate.setTime(profileDate);
              updateBirthDateView();
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }

          // Runs after the profile date is parsed, so the formatted birth date reflects the server
          // value.
          getApp().getAnalytics().trackAccountSignUp(userId, AccountRegisterFragment.this.email, AccountRegisterFragment.this.firstName, AccountRegisterFragment.this.lastName, AccountRegisterFragment.this.phone, getFormattedBirthDate(), AccountRegisterFragment.this.receiveNewsletter, new Date(), AccountType.LUPA);

          // Passes the redirect given through putRedirectArguments, which may be null, on to the
          // login step.
          LoginRedirect loginRedirect = (LoginRedirect) getArguments().getSerializable(ARG_LOGIN_REDIRECT);
          getMainActivity().onLoginSuccess(token, userId, AccountRegisterFragment.this.firstName, AccountRegisterFragment.this.lastName, AccountRegisterFragment.this.email, AccountType.LUPA, loginRedirect);
          // Restarts the uploads that were stopped before registration began.
          getApp().getProtocol().startUpload();
        })
        .doFinally(() -> registerDisposable = null)
        .subscribe()
    ;
  }

  /**
   * Needs a live view. It is called from the picker, from onViewCreated and after a successful
   * registration.
   */
  private void updateBirthDateView() {
    TextView birthDateInput = getView().findViewById(R.id.birthDateInput);
    birthDateInput.setText(getFormattedBirthDate());
    birthDateInput.setTextColor(getContext().getResources().getColor(R.color.inputText));
  }
}
