/*
 * A debug screen for editing four optional dates, a sale start and end and a holiday start and
 * end, which are kept as strings in app settings. onCreate fills the four Date fields from the
 * saved-instance bundle, or on first creation by parsing the settings. onViewCreated wires a clear
 * button and a date picker to each date, and every edit redraws the labels and refreshes the
 * options menu. hasNextButton compares the formatted fields with the stored strings, and
 * onNextClick writes them back and notifies the screen manager; formatApiDate and parseDate are
 * the two ends of that string round trip.
 */
package lupa.debug;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DebugSaleSettingsFragment extends BaseFragment {

	/**
	 * These are working copies of the dates being edited, and null means no date is set. They live
	 * only in memory until onNextClick saves them.
	 */
	public Date saleStartDate;
	public Date saleEndDate;
	public Date holidayStartDate;
	public Date holidayEndDate;


	@Override
	public void onViewReady() {
		setToolbarTitle("Debug Sale Settings");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// A restored bundle takes priority over settings, so edits not yet saved survive
		// recreation. The fields are set here, before onViewCreated binds the pickers to them.
		if (savedInstanceState != null) {
			saleStartDate = (Date) savedInstanceState.getSerializable("SAVE_SALE_DATE_START");
			saleEndDate = (Date) savedInstanceState.getSerializable("SAVE_SALE_DATE_END");
			holidayStartDate = (Date) savedInstanceState.getSerializable("SAVE_HOLIDAY_DATE_START");
			holidayEndDate = (Date) savedInstanceState.getSerializable("SAVE_HOLIDAY_DATE_END");
		}
		else {
			AppSettings settings = getApp().getSettings();

			saleStartDate = parseDate(settings.getDebugSaleStart());
			saleEndDate = parseDate(settings.getDebugSaleEnd());
			holidayStartDate = parseDate(settings.getDebugHolidayStart());
			holidayEndDate = parseDate(settings.getDebugHolidayEnd());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflateContentView(inflater, StyleIds.debugSaleSettings, container, savedInstanceState);
	}


	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public String getNextButtonText() {
		return getString(StringIds2.nextButtonText);
	}

	/**
	 * Offers the next button only when at least one field differs from its stored string. A null
	 * field is compared with an empty string, and equality depends on formatApiDate reproducing
	 * the stored text exactly.
	 */
	@Override
	public boolean hasNextButton() {
		AppSettings settings = getApp().getSettings();
		String currentSaleStart = settings.getDebugSaleStart();
		String currentSaleEnd = settings.getDebugSaleEnd();
		String currentHolidayStart = settings.getDebugHolidayStart();
		String currentHolidayEnd = settings.getDebugHolidayEnd();

		return !currentSaleStart.equals(saleStartDate != null ? formatApiDate(saleStartDate) : "") || !currentSaleEnd.equals(saleEndDate != null ? formatApiDate(saleEndDate) : "") || !currentHolidayStart.equals(holidayStartDate != null ? formatApiDate(holidayStartDate) : "") || !currentHolidayEnd.equals(holidayEndDate != null ? formatApiDate(holidayEndDate) : "");
	}

	@Override
	public void onNextClick() {
		AppSettings settings = getApp().getSettings();
		// Each field is written through formatApiDate, and a cleared field is stored as null.
		settings.setDebugSaleStart(saleStartDate != null ? formatApiDate(saleStartDate) : null);
		settings.setDebugSaleEnd(saleEndDate != null ? formatApiDate(saleEndDate) : null);
		settings.setDebugHolidayStart(holidayStartDate != null ? formatApiDate(holidayStartDate) : null);
		settings.setDebugHolidayEnd(holidayEndDate != null ? formatApiDate(holidayEndDate) : null);
		getScreenManager().onDebugSaleSettingsSaved();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("SAVE_SALE_DATE_START", saleStartDate);
		outState.putSerializable("SAVE_SALE_DATE_END", saleEndDate);
		outState.putSerializable("SAVE_HOLIDAY_DATE_START", holidayStartDate);
		outState.putSerializable("SAVE_HOLIDAY_DATE_END", holidayEndDate);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Each clear button sets its field to null and redraws the labels, which hides that
		// button. It then refreshes the menu so the next button is evaluated again.
		view.findViewById(ViewIds.saleStartDateClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saleStartDate = null;
				refreshDateViews();
				saleStartChanged();
			}
		});

		view.findViewById(ViewIds.saleEndDateClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saleEndDate = null;
				refreshDateViews();
				saleEndChanged();
			}
		});

		view.findViewById(ViewIds.holidayStartDateClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holidayStartDate = null;
				refreshDateViews();
				holidayStartChanged();
			}
		});

		view.findViewById(ViewIds.holidayEndDateClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holidayEndDate = null;
				refreshDateViews();
				holidayEndChanged();
			}
		});

		// The value passed here is the field as onCreate left it, and the listener writes each
		// picked date back into that same field.
		bindDatePicker(view, ViewIds.saleStartDateText, saleStartDate, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// Only year, month and day are set, so the time of day is the moment of picking.
				// The picker's month is zero-based like Calendar's and passes through unchanged.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				saleStartDate = calendar.getTime();
				refreshDateViews();
				saleStartChanged();
			}
		});

		bindDatePicker(view, ViewIds.saleEndDateText, saleEndDate, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				saleEndDate = calendar.getTime();
				refreshDateViews();
				saleEndChanged();
			}
		});


		bindDatePicker(view, ViewIds.holidayStartDateText, holidayStartDate, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				holidayStartDate = calendar.getTime();
				refreshDateViews();
				holidayStartChanged();
			}
		});

		bindDatePicker(view, ViewIds.holidayEndDateText, holidayEndDate, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				holidayEndDate = calendar.getTime();
				refreshDateViews();
				holidayEndChanged();
			}
		});

		// Draws the labels once for the values loaded in onCreate.
		refreshDateViews();
	}

	/**
	 * The Z pattern writes the zone as a signed four-digit offset such as +0000, taken from the
	 * default time zone, which is the form parseDate reads back.
	 */
	public final String formatApiDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		return dateFormat.format(date);
	}

	private void saleStartChanged() {
		refreshOptionsMenu();
	}

	private void saleEndChanged() {
		refreshOptionsMenu();
	}

	private void holidayStartChanged() {
		refreshOptionsMenu();
	}

	private void holidayEndChanged() {
		refreshOptionsMenu();
	}

	/**
	 * Does nothing while the fragment has no view, which is the case before onCreateView and after
	 * onDestroyView.
	 */
	public final void refreshDateViews() {

		View view = getView();
		if (view != null) {
			updateDateLabel(view, ViewIds.saleStartDateText, ViewIds.saleStartDateClear, saleStartDate);
			updateDateLabel(view, ViewIds.saleEndDateText, ViewIds.saleEndDateClear, saleEndDate);
			updateDateLabel(view, ViewIds.holidayStartDateText, ViewIds.holidayStartDateClear, holidayStartDate);
			updateDateLabel(view, ViewIds.holidayEndDateText, ViewIds.holidayEndDateClear, holidayEndDate);
		}
	}

	/**
	 * Returns null for a null string or for text that does not match the pattern. The parse
	 * failure is logged rather than thrown, so a bad setting simply reads as no date.
	 */
	public final Date parseDate(String stringDate) {

		if (stringDate == null) {
			return null;
		}

		Date date = null;

		// a trailing "Z" is turned into an offset the pattern can parse
		if (stringDate.endsWith("Z")) {
			stringDate = stringDate.replaceAll("Z$", "+0000");
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

		try {
			date = dateFormat.parse(stringDate);
		}
		catch (ParseException e) {
			Loggy.errorThrowable("DebugSaleSettings", "parse date", e);
		}

		return date;
	}

	/**
	 * The dialog opens on the date passed here, which is captured once when the view is bound, or
	 * on today when that date is null. The picked values go only to the listener.
	 */
	public final void bindDatePicker(View parentView, int buttonId, final Date date, final DatePickerDialog.OnDateSetListener listener) {

		View button = parentView.findViewById(buttonId);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar calendar = Calendar.getInstance();

				if (date != null) {
					calendar.setTime(date);
				}

				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePickerDialog = new DatePickerDialog(
					getContext(),
					listener,
					year,
					month,
					day
				);

				datePickerDialog.show();
			}
		});
	}

	/**
	 * With a date, the label shows it in the device locale with day and year, and the clear icon
	 * is visible. Without one, the label reads "no date" and the icon is removed from the layout
	 * with GONE.
	 */
	public final void updateDateLabel(View parentView, int dateId, int iconId, Date date) {
		View iconView = parentView.findViewById(iconId);
		TextView dateView = (TextView) parentView.findViewById(dateId);
		String dateText;

		if (date != null) {
			dateText = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			iconView.setVisibility(View.VISIBLE);
		}
		else {
			dateText = "no date";
			iconView.setVisibility(View.GONE);
		}

		dateView.setText(dateText);
	}


}
