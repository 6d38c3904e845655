/*
 * Screen for editing a personal date: the user picks a month and a day from two strips of inflated
 * views, types a short name, can attach a cropped picture, and submits it all to the server. Every
 * edit lives in dateState, which onCreate reads from the saved state or the JSON argument and
 * onSaveInstanceState writes back; it drives highlighting, the menu's enabled state and the
 * request. Picker results arrive through onCropResult and onPendingListChanged but are applied
 * only in onViewCreated, which then loads the stored image. Submitting runs submitDate, then
 * optionally loadImage and cropAndLoadImage, then sendWelsaVio, whose success shows a dialog
 * confirmed through ResultCallback. Running streams are held in Disposable fields and disposed in
 * onPause.
 */
package welsavio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import app.image.DecodedImage;
import app.image.EncodedImage;
import app.image.ImageGenerator;
import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.lupagroupa.gallery.CropResultListener;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

import app.calendar2.CalendarDay;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import textfilter.CodePointFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WelsaVioFragment extends BaseFragment implements
        ScreenManager.ViewListener, ScreenManager.ActionListener, CropResultListener {

    private static final String LOG_TAG = "PersDateFragment";
    /**
     * Hard limit on input length, enforced by the MaxLengthFilter on the name field.
     */
    private static final int NAME_LEN = 18;
    /**
     * Largest accepted name length, one below the input limit (17 versus 18), so a too-long name
     * can still be typed and then gets flagged by validateName, onNextDisabledClick and
     * onMenuItemEnabled.
     */
    private static final int NAME_LEN_4_LABEL = (NAME_LEN - 1);
    /**
     * Argument key for the date as a Gson JSON string, parsed by parseDate.
     */
    private static final String ARG_DATE = "ARG_DATE";
    private static final String ARG_HAS_GOOGLE_PHOTOS = "ARG_HAS_GOOGLE_PHOTOS";

    /**
     * Saved-state key for the JSON of dateState; onCreate prefers it over ARG_DATE so edits
     * survive recreation.
     */
    private static final String KEY_DATE = "KEY_DATE";

    /**
     * Current edit: month and day are stored 1-based, with 0 meaning nothing selected, plus the
     * name text, image locator and crop data.
     */
    public CalendarDay dateState;
    /**
     * Character filter from the app's filter pool, set in onViewCreated; validateName and the menu
     * check use it, so neither may run before then.
     */
    public CodePointFilter nameValidator;
    /**
     * Each Disposable below holds a running stream and is set back to null when that stream ends
     * or in releaseDisposables.
     */
    public Disposable sendDisposable;
    public Disposable loadDisposable;
    public Disposable cropDisposable;

    /**
     * Raw bytes of the last uncropped image loaded by loadImage; sent as-is by submitDate when no
     * crop data is set, and null after removal or before any load.
     */
    public byte[] imageBytes;

    /**
     * Files handed over by onPendingListChanged; processPendingFiles opens the first one and then
     * drops the list.
     */
    public ArrayList<CropFileInfo> pendingFiles;
    public CropFileInfo pendingFile;
    /**
     * Three states: null means no crop result is waiting, true means the image was removed, false
     * means pendingFile holds the new selection.
     */
    public Boolean pendingRemoval;
    public Disposable imageDisposable;

    /**
     * Disposes and clears every stream, so pausing cancels any in-flight submit, crop,
     * stored-image load or picture load.
     */
    private void releaseDisposables() {
        Disposable disposable = sendDisposable;
        if (disposable != null) {
            disposable.dispose();
            sendDisposable = null;
        }
        disposable = cropDisposable;
        if (disposable != null) {
            disposable.dispose();
            cropDisposable = null;
        }
        disposable = loadDisposable;
        if (disposable != null) {
            disposable.dispose();
            loadDisposable = null;
        }
        disposable = imageDisposable;
        if (disposable != null) {
            disposable.dispose();
            imageDisposable = null;
        }
    }

    /**
     * Sets the field's error with this precedence: forbidden characters first, then a length over
     * 17, otherwise any old error is cleared. The options menu is refreshed even when there is no
     * view, so onMenuItemEnabled re-evaluates the same rules.
     */
    private void validateName(String name) {
        name = name.trim();
        final View view = getView();
        if (view != null) {
            TextInputLayout textInputLayout = view.findViewById(R.id
                    .personal_date_name_layout);
            final int namelen = name.length();
            if (!nameValidator.isAllowedSequence(name)) {
                textInputLayout.setError(getString(R.string.pers_date_forbidden_chars_msg));
            } else if (namelen > NAME_LEN_4_LABEL) {
                textInputLayout.setError(getString(R.string.pers_date_name_to_long_msg));
            } else if (textInputLayout.getError() != null) {
                textInputLayout.setError(null);
            }
        }
        refreshOptionsMenu();
    }

    /**
     * Copies the trimmed name into dateState before submitting, because sendWelsaVio reads the
     * name from dateState and not from the field.
     */
    @Override
    public void onNextClick() {
        dateState.setText(getEnteredName());
        submitDate();
    }

    /**
     * Explains why Next is disabled, checking in turn: no day chosen, empty name, forbidden
     * characters, too long. If none applies, nothing is shown.
     */
    @Override
    public void onNextDisabledClick() {
        if (dateState.getDay() == 0) {
            showNotice(getString(R.string.pers_date_do_choose));
            return;
        }
        String name = getEnteredName();
        if (name.isEmpty()) {
            showDialogWithSubtitle(getString(R.string.pers_date_no_name_msg), null,
                    getString(R.string.close), null, null, null);
        } else if (!nameValidator.isAllowedSequence(name)) {
            showDialogWithSubtitle(getString(R.string.pers_date_forbidden_chars_msg), null,
                    getString(R.string.close), null, null, null);
        } else if (name.length() > NAME_LEN_4_LABEL) {
            // The limit 17 serves both as the plural quantity and as the format argument.
            showDialogWithSubtitle(getResources().getQuantityString(R.plurals
                    .pers_date_name_to_long_dyn_msg, NAME_LEN_4_LABEL, NAME_LEN_4_LABEL),
                    null, getString(R.string.close), null, null, null);
        }
    }

    /**
     * Day views carry 0-based tags set in addDayViews; the menu is refreshed because choosing a
     * day can enable Next.
     */
    public final void bindDayClicks(View view) {
        final LinearLayout dateLayout = view.findViewById(R.id.caldialog_daecontrol);
        final int daysNum = dateLayout.getChildCount();
        for (int i = 0; i < daysNum; ++i) {
            final View child = dateLayout.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int day = (Integer) view.getTag();
                    selectDay(day);
                    refreshOptionsMenu();
                }
            });
        }
    }

    /**
     * Month views carry 0-based tags 0 to 11 set in onCreateView; selectMonth converts them to the
     * 1-based value stored in dateState.
     */
    public final void bindMonthClicks(View view) {
        final LinearLayout monthLayout = view.findViewById(R.id.caldialog_moncontrol);
        final int monthNum = monthLayout.getChildCount();
        for (int i = 0; i < monthNum; ++i) {
            final View child = monthLayout.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int month = (Integer) view.getTag();
                    selectMonth(month);
                    refreshOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    /**
     * Converts the stored 1-based day to a child index, so day 5 resets child 4, and marks the day
     * as unset (0). It does nothing when no day is selected.
     */
    public final void unhighlightDay() {
        final int day = dateState.getDay();
        if (day == 0) {
            return;
        }
        dateState.setDay(0);
        final LinearLayout daysContainer = getView().findViewById(R.id.caldialog_daecontrol);
        final View dayView = daysContainer.getChildAt(day - 1);
        dayView.setBackgroundColor(getThemeColor(ColorIds.MAIN_BACKGROUND));
    }

    /**
     * Same as unhighlightDay but for the month strip; a stored month of 0 means nothing is
     * highlighted.
     */
    public final void unhighlightMonth() {
        final int month = dateState.getMonth();
        if (month == 0) {
            return;
        }
        dateState.setMonth(0);
        final LinearLayout monthContainer = getView().findViewById(R.id.caldialog_moncontrol);
        final View monthView = monthContainer.getChildAt(month - 1);
        monthView.setBackgroundColor(getThemeColor(ColorIds.MAIN_BACKGROUND));
    }

    /**
     * Each guard that fails hides the loader shown by submitDate, so the screen is not left
     * blocked. The request itself goes through wrapRequest with error UI enabled.
     */
    public final void sendWelsaVio(byte[] imageBytes) {
        final int monthNumber = dateState.getMonth();
        if (monthNumber == 0) {
            Loggy.error(LOG_TAG, "monthNumber == 0");
            hideLoader2();
            return;
        }
        final int dayNumber = dateState.getDay();
        if (dayNumber == 0) {
            Loggy.error(LOG_TAG, "montdayhNumber == 0");
            hideLoader2();
            return;
        }
        final String name = dateState.getText();
        final String token = getApp().getSettings().getToken();
        if (token == null || token.isEmpty()) {
            Loggy.error(LOG_TAG, "token == null || token.isEmpty()");
            hideLoader2();
            return;
        }
        if (monthNumber < 1 && monthNumber > 12) {
            Loggy.error(LOG_TAG, "monthNumber < 1 && monthNumber > 12");
            hideLoader2();
            return;
        }
        // The date id goes with the request, together with the 1-based month and day, the name and
        // the optional image bytes.
        final String dateId = dateState.getDateId();

        final WelsaVioFragment fragment = this;

        sendDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().submitWelsaVio(monthNumber, dayNumber, name,
                        dateId, imageBytes), null, null)
                .doOnSuccess(result -> {
                    // Reparses the original ARG_DATE rather than dateState, so the cache entry
                    // invalidated is the one for the image the date had when the screen opened,
                    // even if the user changed or removed it.
                    final CalendarDay day = fragment.parseDate(fragment.getArguments()
                            .getString(ARG_DATE));
                    final ImageLocator imageLocator = day.getImageLocator();
                    if (imageLocator != null) {
                        final String locatorId = imageLocator.getPath();
                        if (locatorId != null && !locatorId.isEmpty()) {
                            fragment.getApp().getAppComponent().getWelsaVioCache()
                                    .invalidate(locatorId);
                        }
                    }
                    // Confirming this dialog runs ResultCallback, which reports the saved
                    // dateState to the screen manager.
                    fragment.showDialogWithSubtitle(fragment.getString(R.string
                                    .pers_date_update_success), null,
                            fragment.getString(R.string.close), null,
                            new ResultCallback(fragment), null);
                })
                .doFinally(() -> fragment.sendDisposable = null)
                .subscribe();
    }

    /**
     * Inflates 31 day views labelled 1 to 31 with tags 0 to 30; months with fewer days hide the
     * trailing ones in hideInvalidDays.
     */
    public final void addDayViews(LayoutInflater inflater, LinearLayout dayContainer) {
        int day = 1;
        while (day <= 31) {
            final View dayView = inflater.inflate(R.layout.lk_calendar_day, dayContainer,
                    false);
            dayView.setTag(day - 1);
            final TextView dayNumber = dayView.findViewById(R.id.datecontrol_label);
            dayNumber.setText(Integer.toString(day));
            dayContainer.addView(dayView);
            ++day;
        }
    }

    /**
     * Null or empty input yields an empty CalendarDay, so day and month start as 0; otherwise the
     * JSON is parsed with Gson.
     */
    public final CalendarDay parseDate(String source) {
        final Gson converter = new Gson();
        if (source != null && source.length() > 0) {
            return converter.fromJson(source, CalendarDay.class);
        } else {
            return new CalendarDay();
        }
    }

    /**
     * The date is expected as the JSON form parseDate reads. As with any setArguments call, this
     * must happen before the fragment is added.
     */
    public void setDateArguments(String birthdate, boolean hasGooglePhotos) {
        final Bundle args = new Bundle();
        args.putString(ARG_DATE, birthdate);
        args.putBoolean(ARG_HAS_GOOGLE_PHOTOS, hasGooglePhotos);
        setArguments(args);
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.lupa_ok);
    }

    /**
     * Requires the view to exist; the result is trimmed, so a name of only spaces counts as empty.
     */
    public final String getEnteredName() {
        final TextInputEditText input = getView().findViewById(R.id.personal_date_name);
        return input.getText().toString().trim();
    }

    /**
     * Takes a 0-based index and stores it 1-based, so a tap on the label "1" (tag 0) stores day 1
     * and highlights child 0.
     */
    public final void selectDay(int day) {
        unhighlightDay();
        dateState.setDay(day + 1);
        highlightDay(day);
    }

    /**
     * Changing the month also clears the day, then restores days 28 to 31 before hiding the ones
     * past the new month's end. Without showExtraDays, going from February to March would leave 29
     * to 31 hidden.
     */
    public final void selectMonth(int month) {
        unhighlightMonth();
        ++month;
        dateState.setMonth(month);
        highlightMonth(month - 1);
        unhighlightDay();
        showExtraDays();
        hideInvalidDays(month);
    }

    /**
     * Takes a 0-based child index, unlike the 1-based values stored in dateState.
     */
    public final void highlightDay(int day) {
        final LinearLayout daysContainer = getView().findViewById(R.id.caldialog_daecontrol);
        final View dayView = daysContainer.getChildAt(day);
        dayView.setBackgroundColor(getThemeColor(ColorIds.BACKGROUND_HIGHLIGHT));
    }

    public final void highlightMonth(int month) {
        final LinearLayout monthContainer = getView().findViewById(R.id.caldialog_moncontrol);
        final View monthView = monthContainer.getChildAt(month);
        monthView.setBackgroundColor(getThemeColor(ColorIds.BACKGROUND_HIGHLIGHT));
    }

    /**
     * Saved state wins over arguments so a recreated screen keeps unsent edits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String birthdate = null;
        if (savedInstanceState != null) {
            birthdate = savedInstanceState.getString(KEY_DATE);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                birthdate = args.getString(ARG_DATE);
            }
        }
        dateState = parseDate(birthdate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The month strip is rebuilt from scratch: 12 views, tag i, labelled with DateUtility's
        // name for index i (the counter month always equals i here).
        final View view = inflateContentView(inflater, R.layout.personal_date_fragment, container,
                savedInstanceState);
        int month = 0;
        final LinearLayout monthContainer = view.findViewById(R.id.caldialog_moncontrol);
        monthContainer.removeAllViews();
        final DateUtility du = new DateUtility();
        for (int i = 0; i < 12; ++i) {
            final View monthView = inflater.inflate(R.layout.lk_calendar_month, monthContainer,
                    false);
            monthView.setTag(i);
            final String monthName = du.getMonthName(getContext(), month);
            final TextView monthText = monthView.findViewById(R.id.monthcontrol_label);
            monthText.setText(monthName);
            month = (month + 1) % 12;
            monthContainer.addView(monthView);
        }
        // Day views are recreated as well; listeners are bound later in onViewCreated.
        final LinearLayout dateContainer = view.findViewById(R.id.caldialog_daecontrol);
        dateContainer.removeAllViews();
        addDayViews(inflater, dateContainer);

        return view;
    }

    @Override
    public void onPause() {
        releaseDisposables();
        super.onPause();
    }

    /**
     * With no month stored, month 1 is written into dateState, so that month is highlighted and
     * its day count applied. A stored day is highlighted and scrolled to as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        final LupaApplication app = getApp();
        app.getAnalytics2().trackScreen("Calendar Personal Date");

        int month = dateState.getMonth();
        if (month == 0) {
            // 1 is default month
            month = 1;
            dateState.setMonth(1);
        }
        highlightMonth(month - 1);
        scrollMonthIntoView(month - 1);
        hideInvalidDays(month);
        final int day = dateState.getDay();
        if (day > 0) {
            highlightDay(day - 1);
            scrollDayIntoView(day - 1);
        }
    }

    /**
     * dateState is kept as JSON under KEY_DATE, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Gson converter = new Gson();
        final String state = converter.toJson(dateState);
        outState.putString(KEY_DATE, state);
    }

    /**
     * Listeners are bound first, then the name field is set up, then pending picker results are
     * applied before the image is loaded, so the preview shows the newest choice.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindMonthClicks(view);
        bindDayClicks(view);
        final View imageClickView = view.findViewById(R.id.personal_date_image_container);
        imageClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });

        final LupaApplication app = getApp();
        // Must be set before validateName runs below, since validateName uses it.
        nameValidator = app.getCharFilterPool().getFieldFilter();
        final TextInputLayout textInputLayout = view.findViewById(R.id
                .personal_date_name_layout);
        // The counter shows 17 while the input filter allows 18, so an over-long name stays
        // visible and gets flagged instead of being cut off silently.
        textInputLayout.setCounterMaxLength(NAME_LEN_4_LABEL);
        final TextInputEditText input = view.findViewById(R.id.personal_date_name);
        final MaxLengthFilter maxLengthFilter = new MaxLengthFilter(NAME_LEN,
                null, null);
        // Newlines are stripped and the length is capped at 18 as text is entered.
        input.setFilters(new InputFilter[]{new NewlineStripFilter(), maxLengthFilter});
        String name = dateState.getText();
        if (name == null) {
            name = "";
        }
        input.setText(name);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String name = editable.toString();
                validateName(name);
            }
        });
        // The stored name was set before the watcher was added, so it is validated once by hand
        // here.
        final String name2 = input.getText().toString();
        validateName(name2);
        applyPendingFile();

        // With crop data the source is loaded and cropped; without it the image is loaded only
        // when the locator has a non-empty path. Loads here pass sendImage false, so failures are
        // only logged.
        final ImageLocator imageLocator = dateState.getImageLocator();
        CropImageData imageData = dateState.getCropImageData();
        if (imageLocator != null) {
            if (imageData == null) {
                final String path = imageLocator.getPath();
                if (path != null && !path.isEmpty()) {
                    loadImage(imageLocator, null, false);
                }
            } else {
                loadImage(imageLocator, imageData, false);
            }
        }

        // Opens the first file queued by onPendingListChanged, if any.
        processPendingFiles();
    }

    /**
     * Makes the views tagged 27 to 30 (days 28 to 31) visible again; missing views are logged and
     * skipped.
     */
    public final void showExtraDays() {
        final LinearLayout dateLayout = getView().findViewById(R.id.caldialog_daecontrol);
        if (dateLayout == null) {
            Loggy.error(LOG_TAG, "dateLayout == 0");
            return;
        }

        for (int i = 27; i < 31; ++i) {
            View view = dateLayout.findViewWithTag(i);
            if (view == null) {
                Loggy.error(LOG_TAG, "view == 0");
                continue;
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A day count of 0 from DateUtility is logged and nothing is hidden.
     */
    public final void hideInvalidDays(int month) {
        final DateUtility dateUtility = new DateUtility();
        final int daysInMonth = dateUtility.getDaysInMonth(month);
        if (daysInMonth == 0) {
            Loggy.error(LOG_TAG, "dayInMonth == 0");
            return;
        }
        final LinearLayout dateLayout = getView().findViewById(R.id.caldialog_daecontrol);
        // Despite its name, this is the number of days to hide. For a 30-day month it is 1, so the
        // loop hides only tag 30 (day 31); for a 28-day month it hides tags 30, 29 and 28.
        int daysVisible = 31 - daysInMonth;

        // hide the day views past the last day of the month
        for (int i = 30; i >= 31 - daysVisible; --i) {
            View view = dateLayout.findViewWithTag(i);
            if (view == null) {
                Loggy.error(LOG_TAG, "view == 0");
                continue;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the arguments set by setDateArguments, so they must be present. The picker's results
     * come back through this fragment's CropResultListener methods.
     */
    public final void openImagePicker() {
        final Bundle args = getArguments();
        final boolean hasGooglePhotos = args.getBoolean(ARG_HAS_GOOGLE_PHOTOS);
        final ScreenManager screenManager = getScreenManager();
        screenManager.openPhotoPicker(this, hasGooglePhotos);
    }

    /**
     * Centres the given month child: left = child left + half child width − half strip width. A
     * child at 600 px, 100 px wide, in a 400 px strip gives 450.
     */
    public final void scrollMonthIntoView(int num) {
        final LinearLayout monthContainer = getView().findViewById(R.id.caldialog_moncontrol);
        final HorizontalScrollView monthScrollView = getView().findViewById(R.id
                .caldialog_scrollMonths);
        final View monthView = monthContainer.getChildAt(num);
        // The position is computed when the runnable runs 100 ms later, from the widths current at
        // that time.
        monthScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int left = monthView.getLeft() +
                        monthView.getWidth() / 2 - monthScrollView.getWidth() / 2;
                monthScrollView.smoothScrollTo(left, 0);
            }
        }, 100L);
    }

    /**
     * Same centring as scrollMonthIntoView, for the day strip and a 0-based day index.
     */
    public final void scrollDayIntoView(int num) {
        final LinearLayout dateContainer = getView().findViewById(R.id.caldialog_daecontrol);
        final HorizontalScrollView dateScrollView = getView().findViewById(R.id.caldialog_scrDays);
        final View dateView = dateContainer.getChildAt(num);
        dateScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int left = dateView.getLeft() +
                        dateView.getWidth() / 2 - dateScrollView.getWidth() / 2;
                dateScrollView.smoothScrollTo(left, 0);
            }
        }, 100L);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.pers_date_dialog_title_label));
    }

    /**
     * Stores the list for processPendingFiles, which runs in onViewCreated.
     */
    @Override
    public void onPendingListChanged(ArrayList<CropFileInfo> files) {
        this.pendingFiles = files;
    }

    /**
     * Only the first file is opened; the whole list is cleared afterwards, even when it was empty.
     */
    public final void processPendingFiles() {
        if (pendingFiles != null) {
            if (!pendingFiles.isEmpty()) {
                CropFileInfo file = pendingFiles.get(0);
                final ScreenManager screenManager = getScreenManager();
                screenManager.openFile(file, file.getSourceName(), this);
            }
            pendingFiles = null;
        }
    }

    /**
     * Loads the image from the locator's path and source. With crop data the result is handed to
     * cropAndLoadImage; without it the image is decoded to fit 311 by 215, shown, and its raw
     * bytes kept in imageBytes. sendImage controls whether the crop path submits afterwards and
     * whether a failure hides the loader and shows a fatal error.
     */
    public final void loadImage(final ImageLocator locator, final CropImageData cropImageData,
                                boolean sendImage) {
        final int width = 311;
        final int height = 215;
        final Size2 windowSize = new Size2(width, height);

        final LupaApplication application = getApp();
        // Crop branch: the loaded image is delivered on the main thread and then cropped.
        if (cropImageData != null) {
            imageDisposable = application.getImageLoaderFactory().loadImage(locator.getPath(),
                            locator.getImageSource())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LoadedImage>() {
                        @Override
                        public void accept(LoadedImage loadedImage) throws Exception {
                            imageDisposable = null;
                            cropAndLoadImage(loadedImage, cropImageData, sendImage);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            imageDisposable = null;
                            Loggy.error(LOG_TAG, "error while loading image");
                            if (sendImage) {
                                hideLoader2();
                                showFatalError(throwable);
                            }
                        }
                    });

        } else {
            // Plain branch: loading and decoding run on the io scheduler, and only the view update
            // runs on the main thread.
            imageDisposable = application.getImageLoaderFactory().loadImage(locator.getPath(),
                            locator.getImageSource())
                    .subscribeOn(Schedulers.io())
                    .map(new Function<LoadedImage, DecodedImage>() {
                        @Override
                        public DecodedImage apply(LoadedImage loadedImage) throws Exception {
                            final Size2 imageSize = loadedImage.getSize();
                            final Bitmap bitmap = ImageUtility.decodeBitmapOrThrow(
                                    loadedImage.getBytes(), imageSize.getWidth(),
                                    imageSize.getHeight(), windowSize.getWidth(),
                                    windowSize.getHeight());
                            return new DecodedImage(bitmap, loadedImage);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<DecodedImage>() {
                        @Override
                        public void accept(DecodedImage decodedImage) throws Exception {
                            imageDisposable = null;
                            final LoadedImage info = decodedImage.getInfo();
                            final Bitmap bitmap = decodedImage.getBitmap();
                            ImageView imageView = getView().findViewById(R.id
                                    .personal_date_image);
                            imageView.setImageBitmap(bitmap);
                            // These are the loaded bytes, not the scaled bitmap; submitDate sends
                            // them when no crop data is set.
                            imageBytes = info.getBytes();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            imageDisposable = null;
                            Loggy.errorThrowable(LOG_TAG, "error while loading image", throwable);
                        }
                    });
        }
    }

    /**
     * Shows the loader that every exit path of sendWelsaVio and the failing image paths hide. When
     * a crop is set, the source is reloaded and re-cropped so the cropped bytes are sent;
     * otherwise imageBytes is sent, which may be null.
     */
    public final void submitDate() {
        showLoader2();
        final ImageLocator imageLocator = dateState.getImageLocator();
        final CropImageData cropData = dateState.getCropImageData();
        if (imageLocator != null && cropData != null) {
            loadImage(imageLocator, cropData, true);
        } else {
            sendWelsaVio(imageBytes);
        }
    }

    /**
     * Crops the loaded bytes, decodes the encoded result into a bitmap for the preview, and with
     * sendImage submits the encoded bytes, not the bitmap.
     */
    public final void cropAndLoadImage(LoadedImage loadedImage, final CropImageData cropImageData,
                                       final boolean sendImage) {
        // Cropping and decoding happen before observeOn, so only the view update and the send are
        // moved to the main thread.
        cropDisposable = ImageGenerator.cropImage(loadedImage.getBytes(),
                cropImageData, 85, 0L, false).map(new Function<EncodedImage, DecodedImage>() {
            @Override
            public DecodedImage apply(EncodedImage encodedImage) throws Exception {
                final byte[] encodedBytes = encodedImage.getData();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0,
                        encodedBytes.length);
                return new DecodedImage(bitmap, new LoadedImage(encodedBytes, null, 0.0F));
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DecodedImage>() {
                    @Override
                    public void accept(DecodedImage decodedImage) throws Exception {
                        cropDisposable = null;
                        final Bitmap bitmap = decodedImage.getBitmap();
                        final ImageView imageView = getView().findViewById(R.id
                                .personal_date_image);
                        imageView.setImageBitmap(bitmap);
                        // Chains into the request only when called from submitDate.
                        if (sendImage) {
                            sendWelsaVio(decodedImage.getInfo().getBytes());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        cropDisposable = null;
                        Loggy.errorThrowable(LOG_TAG, "error generate image", throwable);
                        // On a submit, a failed crop hides the loader and reports the error; in
                        // preview mode it is only logged.
                        if (sendImage) {
                            hideLoader2();
                            showFatalError(throwable);
                        }
                    }
                });
    }

    /**
     * Only records the result; applyPendingFile applies it in onViewCreated.
     */
    @Override
    public void onCropResult(CropFileInfo file, boolean remove) {
        this.pendingFile = file;
        this.pendingRemoval = remove;
    }

    /**
     * Removal clears the locator, crop data and cached bytes. A selection without crop data is
     * logged and ignored. A selection with crop data replaces the locator and stores a new
     * CropImageData built from the file's data.
     */
    public final void applyPendingFile() {
        if (this.pendingRemoval != null) {
            if (pendingRemoval) {
                dateState.setImageLocator(null);
                dateState.setCropImageData(null);
                imageBytes = null;
            } else if (pendingFile != null) {
                final CropImageData cropData = pendingFile.getCropImageData();
                if (cropData == null) {
                    Loggy.verbose(LOG_TAG, "File is selected, but there is no crop image data there.");
                } else {
                    dateState.setImageLocator(new ImageLocator(pendingFile.getUrl(),
                            pendingFile.getImageSource()));
                    dateState.setCropImageData(new CropImageData(cropData));
                }
            }
            // Both pending values are reset after any applied result, so it is applied only once.
            this.pendingFile = null;
            this.pendingRemoval = null;
        }
    }

    /**
     * Next is enabled only for a non-empty name of allowed characters, at most 17 long, with a day
     * chosen; the month is not checked.
     */
    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        final String name = getEnteredName();
        if (name.isEmpty() || !nameValidator.isAllowedSequence(name) ||
                dateState.getDay() == 0 || name.length() > NAME_LEN_4_LABEL) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(true);
        }
    }
}
