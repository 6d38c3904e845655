/*
 * Drives the calendar setup screen, where the user names a calendar, picks a starting month,
 * optionally turns on an extra section with a zone, and submits. On start, if no start month is
 * held yet, a date request fills the month range fields and the name, then builds the month
 * spinner. Turning on the zone switch loads zone ids and labels once and caches them for later
 * toggles. Each state change calls refreshOptionsMenu, which makes onMenuItemEnabled recheck the
 * Next button. Submitting turns the spinner position into a year and month, sends the create
 * request, imports the result into CalendarStorage and tells the screen manager.
 */
package app.calendar;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.api.CalendarDateResponse;
import app.api.SabbathZonesResponse;
import app.calendar2.CalendarStorage;
import textfilter.CodePointFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

import il.co.eltevik.lupagroupa.AttrIds;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.view.IndeterminateProgressView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class CalendarSetupFragment extends BaseFragment {
  /**
   * Tag passed to Loggy for this screen's log lines.
   */
  public final String TAG = "CalendarSetupFragment";
  /**
   * First month the spinner offers, from the date response. A zero in either field means "not
   * loaded yet", which onStart, onViewCreated and onMenuItemEnabled all test.
   */
  public int startYear, startMonth;
  /**
   * Month to preselect in the spinner; if it falls outside the listed range, the first entry is
   * selected.
   */
  public int selectedYear, selectedMonth;
  /**
   * Number of consecutive months listed in the spinner, starting at startYear/startMonth.
   */
  public int monthCount;
  /**
   * Zone ids sent on submit, kept parallel to zoneLabels so a spinner position indexes both lists.
   * Null means not loaded, and that triggers a request the next time the zone switch is turned on.
   */
  public ArrayList<String> zoneNames;
  public ArrayList<String> zoneLabels;

  /**
   * Set in onViewCreated; validateName and onMenuItemEnabled call it, so it must be assigned
   * before the first validation.
   */
  public CodePointFilter nameValidator;
  /**
   * Each of these is non-null only while its request is in flight. A non-null dateRequest or
   * zonesRequest keeps Next disabled; saveRequest does not affect the button.
   */
  public Disposable zonesRequest;
  public Disposable dateRequest;
  public Disposable saveRequest;

  @Override
  public void onViewReady() {
    setToolbarTitle(getString(StringIds2.calendarSetupTitle));
  }

  @Override
  public boolean hasNextButton() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateContentView(inflater, LayoutIds.calendarSetup, container, savedInstanceState);
  }

  @Override
  public void onNextClick() {
    submitCalendarSetup();
  }

  @Override
  public void onNextDisabledClick() {
    // Tell the user why the button is disabled
    String name = getNameText();
    // Checks run in the same order as the enable test: empty, disallowed characters, then over 21
    // characters on the trimmed name. If the name passes all three (for example, Next is off only
    // because the date is still loading), no dialog is shown.
    if (name.isEmpty()) {
      showDialogWithSubtitle(getString(StringIds2.nameRequiredMessage), null, getString(StringIds2.okButton), null, null, null);
    } else if (!nameValidator.isAllowedSequence(name)) {
      showDialogWithSubtitle(getString(StringIds2.nameInvalidMessage), null, getString(StringIds2.okButton), null, null, null);
    } else if (name.length() > 21) {
      // Passing 21 as the quantity selects the plural form, and passing it again fills in the
      // number.
      String message = getResources().getQuantityString(StringIds.maxLengthExceeded, 21, 21);
      showDialogWithSubtitle(message, null, getString(StringIds2.okButton), null, null, null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getApp().getAnalytics().trackScreen("Calendar Setup");
  }

  @Override
  public void onStart() {
    super.onStart();

    // Fetches only when no start month is held. The fields live on the fragment instance, so a
    // stop/start cycle reuses an earlier response.
    if (startYear == 0 || startMonth == 0) {
      requestCalendarDate();
    }
  }

  @Override
  public void onStop() {
    // Disposes any pending request before the base class stops, so its success handler no longer
    // runs against the view.
    releaseRequests();
    super.onStop();
  }

  private void releaseRequests() {
    // cancelDateRequest disposes zonesRequest; the two checks below handle the save and date
    // requests.
    cancelDateRequest();
    if (saveRequest != null) {
      saveRequest.dispose();
      saveRequest = null;
    }
    if (dateRequest != null) {
      dateRequest.dispose();
      dateRequest = null;
    }
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // Must come before the validateName call further down, which uses the validator.
    nameValidator = getApp().getCharFilterPool().getFieldFilter();

    TextInputLayout nameLayout = v.findViewById(IdRes.nameLayout);
    // Counter maximum matches the 21-character limit checked in validateName and
    // onMenuItemEnabled.
    nameLayout.setCounterMaxLength(21);
    TextInputEditText nameInput = v.findViewById(IdRes.nameInput);
    MaxLengthFilter maxLengthFilter = new MaxLengthFilter(22, null, null);
    // Newlines are stripped first, then the length filter applies to what remains.
    nameInput.setFilters(new InputFilter[]{ new NewlineStripFilter(), maxLengthFilter });
    nameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // Revalidates on every edit, so the error text and the Next button state follow the typed
        // text.
        validateName(text);
      }
    });
    // Validates whatever text the field already holds, so the error and the button are right
    // before the first edit.
    validateName(nameInput.getText().toString());

    Switch extraSwitch = v.findViewById(IdRes.extraSwitch);
    extraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        // Turning this off also unchecks the zone switch inside setExtraSectionVisible.
        setExtraSectionVisible(isOn);
      }
    });

    View zoneSection = v.findViewById(IdRes.zoneSection);
    Switch zoneSwitch = v.findViewById(IdRes.zoneSwitch);
    zoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        setZoneVisible(isOn);
      }
    });
    // Starts with the extra section hidden; this also unchecks the zone switch and hides the zone
    // container.
    setExtraSectionVisible(false);

    // On first creation all zone views and the zone progress view start hidden.
    if (savedInstanceState == null) {
      zoneSection.setVisibility(View.GONE);
      v.findViewById(IdRes.zoneContainer).setVisibility(View.GONE);
      v.findViewById(IdRes.zoneSpinner).setVisibility(View.GONE);
      v.findViewById(IdRes.progress).setVisibility(View.GONE);
    }

    // Keeps the month spinner hidden until the date response arrives; if the fields are already
    // loaded, the spinner is rebuilt from them.
    if (startYear == 0 || startMonth == 0) {
      // not loaded
      v.findViewById(IdRes.monthSpinner).setVisibility(View.GONE);
    } else {
      populateMonthSpinner();
    }
  }

  /**
   * Flags disallowed characters or more than 21 characters after trimming. An empty name gets no
   * error here; only the Next checks reject it. An existing error is cleared only when one is set.
   * The menu is refreshed even when there is no view.
   */
  private void validateName(String value) {
    String nameError = null;

    String name = value.trim();
    View v = getView();
    if (v != null) {
      TextInputLayout nameLayout = v.findViewById(IdRes.nameLayout);
      int nameLength = name.length();
      if (!nameValidator.isAllowedSequence(name)) {
        nameError = getString(StringIds2.nameInvalidMessage);
      } else if (nameLength > 21) {
        nameError = getString(StringIds2.nameTooLongMessage);
      }
      if (nameError != null) {
        nameLayout.setError(nameError);
      } else if (nameLayout.getError() != null) {
        nameLayout.setError(null);
      }
    }
    refreshOptionsMenu();
  }

  @Override
  public void onMenuItemEnabled(MenuItem menuItem) {
    // For example, a valid 10-character name with the date loaded and no date or zone request
    // pending enables Next. A pending save request does not disable it.
    String name = getNameText();
    boolean enabled = !name.isEmpty() && name.length() <= 21 &&
            nameValidator.isAllowedSequence(name) && startMonth != 0 && startYear != 0 &&
            dateRequest == null && zonesRequest == null;
    menuItem.setEnabled(enabled);
  }

  public final void setExtraSectionVisible(boolean isChecked) {
    View v = getView();
    // Requires a live view; callers are the switch listeners and onViewCreated.
    Switch zoneSwitch = v.findViewById(IdRes.zoneSwitch);
    View zoneSection = v.findViewById(IdRes.zoneSection);
    View zoneContainer = v.findViewById(IdRes.zoneContainer);

    if (isChecked) {
      zoneSection.setVisibility(View.VISIBLE);
    } else {
      zoneSection.setVisibility(View.GONE);
      // Unchecking the zone switch also fires its listener, which hides the container; the next
      // line hides it directly as well.
      zoneSwitch.setChecked(false);
      zoneContainer.setVisibility(View.GONE);
    }
  }

  public final void setZoneVisible(boolean isChecked) {
    View v = getView();
    View zoneContainer = v.findViewById(IdRes.zoneContainer);
    if (isChecked) {
      zoneContainer.setVisibility(View.VISIBLE);
      // Zones are fetched once. Later toggles reuse the cached lists and only rebuild the spinner.
      if (zoneNames == null) {
        requestSabbathZones();
      } else {
        populateZoneSpinner();
      }
    } else {
      zoneContainer.setVisibility(View.GONE);
    }
  }

  public final void showZonesProgress() {
    IndeterminateProgressView progress = getView().findViewById(IdRes.progress);
    progress.show();
  }

  public final void stopZonesProgress() {
    IndeterminateProgressView progress = getView().findViewById(IdRes.progress);
    progress.stop();
  }

  public final void cancelDateRequest() {
    // Disposes and clears zonesRequest. Clearing it lets requestSabbathZones start a new request
    // and lets Next become enabled again.
    if (zonesRequest != null) {
      zonesRequest.dispose();
      zonesRequest = null;
    }
  }

  public final String getNameText() {
    View v = getView();
    TextInputEditText nameInput = v.findViewById(IdRes.nameInput);
    // Trimmed, so leading and trailing spaces do not count toward the 21-character limit or the
    // empty check.
    return nameInput.getText().toString().trim();
  }

  public final void requestCalendarDate() {
    // Ignores the call while a date request is already in flight.
    if (dateRequest != null) {
      Loggy.info(TAG, "scheduleCurrentDate running");
      return;
    }

    dateRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().calendarDateRequest(), null, null)
            .doOnSuccess((CalendarDateResponse calendarDateResponse) -> {

              CalendarDateResponse.Data data = calendarDateResponse.getPayload();

              startYear = data.getStartYear();
              startMonth = data.getStartMonth();
              getApp().getEventLog().add("receive start month = " + startMonth);
              selectedYear = data.getSelectedYear();
              selectedMonth = data.getSelectedMonth();
              monthCount = data.getMonthCount();

              TextInputEditText nameInput = getView().findViewById(IdRes.nameInput);
              // setText fires the TextWatcher, so the name from the server is validated and the
              // menu is refreshed.
              nameInput.setText(data.getName());

              populateMonthSpinner();
            })
            .doFinally(() -> {
              // Runs after success or failure, clearing the field so Next can be enabled again.
              dateRequest = null;
              refreshOptionsMenu();
            })
            .subscribe();
    // Refreshes right after subscribing, so Next turns off while dateRequest is set.
    refreshOptionsMenu();
  }

  /**
   * Builds monthCount labels starting at the start month and wrapping after month 12. Example:
   * start year 10, month 11, count 4 gives (10,11), (10,12), (11,1), (11,2); a selected year 11,
   * month 1 gives index 2. Months must be 1 to 12 because they index monthNames at month - 1.
   */
  public final void populateMonthSpinner() {
    View v = getView();
    Spinner monthSpinner = v.findViewById(IdRes.monthSpinner);
    monthSpinner.setVisibility(View.VISIBLE);

    String[] monthNames = getResources().getStringArray(AttrIds.monthNames);

    final String pattern = getString(StringIds2.monthFormat);
    ArrayList<String> months = new ArrayList<>();
    int theYear = startYear;
    int theMonth = startMonth;

    int selectedIndex = 0;
    for (int i = 0; i < monthCount; i++) {
      // The format pattern receives the year first, then the month name.
      months.add(String.format(pattern, theYear, monthNames[theMonth - 1]));
      if (theYear == selectedYear && theMonth == selectedMonth) {
        selectedIndex = i;
      }

      theMonth++;
      if (theMonth > 12) {
        theMonth = 1;
        theYear++;
      }
    }

    Context context  = getActivity();

    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, LayoutIds.spinnerItem, months);
    adapter.setDropDownViewResource(LayoutIds.spinnerDropDown);

    monthSpinner.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    final int selection = selectedIndex;
    // The selection is applied in a posted Runnable, so it runs on a later UI-thread pass after
    // the adapter is installed.
    monthSpinner.post(new Runnable() {
      @Override
      public void run() {
        monthSpinner.setSelection(selection);
      }
    });
  }

  public final void requestSabbathZones() {
    if (zonesRequest != null) {
      Loggy.info(TAG, "scheduleGetSabbathZones running");
      return;
    }

    // The progress view stays visible until the request's finally step stops it.
    showZonesProgress();

    zonesRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().sabbathZonesRequest(), null, null)
            .doOnSuccess((SabbathZonesResponse sabbathZonesResponse) -> {

              SabbathZonesResponse.Data data = sabbathZonesResponse.getPayload();
              // Both lists are stored together so positions line up; submit reads zoneNames at the
              // spinner position.
              zoneNames = data.getZoneNames();
              zoneLabels = data.getZoneLabels();
              populateZoneSpinner();
            })
            .doFinally(() -> {
              zonesRequest = null;
              stopZonesProgress();
              refreshOptionsMenu();
            })
            .subscribe();
    refreshOptionsMenu();
  }

  public final void populateZoneSpinner() {
    View v = getView();
    Context context = getContext();
    // Skips the update when the view or context is gone, or when the labels are not loaded yet.
    if (v != null && context != null && zoneLabels != null) {
      Spinner zoneSpinner = v.findViewById(IdRes.zoneSpinner);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(context, LayoutIds.spinnerItem, zoneLabels);
      adapter.setDropDownViewResource(LayoutIds.spinnerDropDown);

      zoneSpinner.setAdapter(adapter);
      adapter.notifyDataSetChanged();
      zoneSpinner.setVisibility(View.VISIBLE);
    }
  }

  public final void submitCalendarSetup() {
    View v = getView();

    CalendarStorage calendarStorage = getMainActivity().getUploadQueue();
    // The stored format and skin are sent as the previous calendar id and the calendar type.
    String prevCalendarId = calendarStorage.getFormat();
    int calendarType = calendarStorage.getSkin();

    DateUtility dateUtility = new DateUtility();

    Spinner monthSpinner = v.findViewById(IdRes.monthSpinner);
    // The position is an offset in months from startYear/startMonth, matching how
    // populateMonthSpinner built the list.
    int selectedPos = monthSpinner.getSelectedItemPosition();
    int month = dateUtility.rotateMonth(startMonth, selectedPos);
    int year = dateUtility.addYears(startYear, startMonth, selectedPos);

    Switch extraSwitch = v.findViewById(IdRes.extraSwitch);
    boolean extraShabat = extraSwitch.isChecked();

    String zoneId = null;
    // A zone id is sent only when the extra switch is on, the zone switch is on, zones are loaded,
    // and the position is within range; otherwise it stays null.
    if (extraShabat) {
      Switch zoneSwitch = v.findViewById(IdRes.zoneSwitch);
      if (zoneSwitch.isChecked() && zoneNames != null) {
        Spinner zoneSpinner = v.findViewById(IdRes.zoneSpinner);
        int pos = zoneSpinner.getSelectedItemPosition();
        if (pos >= 0 && pos < zoneNames.size()) {
          zoneId = zoneNames.get(pos);
        }
      }
    }

    String name = getNameText();

    saveRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
            getApp().getProtocol().createCalendarRequest(prevCalendarId, calendarType, name, year, month, extraShabat, zoneId), null, null)
            .doOnSuccess((d) -> {

              CalendarStorage storage = getMainActivity().getUploadQueue();

              String prevCalendar = storage.getSkinNameValue();
              // The previous skin name value is read before the import and passed into it. The
              // analytics call then reads the fields back from the same storage.
              storage.importCalendar(d.getPayload(), prevCalendar);

              String format = storage.getFormat();
              getApp().getAnalytics().trackCalendarDetails(format, storage.getSkin(), storage.getStartYear(), storage.getStartMonth(), storage.isHebrewDates(), storage.isSabbathHours(), storage.getSabbathHoursPlace());

              getMainActivity().getScreenManager().onCalendarCreated();
            })
            .doFinally(() -> {
              saveRequest = null;
            })
            .subscribe();
  }
}
