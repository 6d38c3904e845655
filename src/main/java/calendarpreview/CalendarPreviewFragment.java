/*
 * Shows a calendar as one swipeable page per month, with a row of radio buttons kept in step with
 * the pager in both directions. A calendar token in the arguments selects basket mode, in which
 * the title and page labels come from a server request and each label becomes that page's preview
 * URL. Without a token, the month count and start month come from the activity's upload queue, and
 * an upload service renders the pages. Each render progress callback asks the live page fragments
 * to reload. setCalendarToken must run before onCreate reads the arguments, and setupPages needs
 * the view, so it runs from onViewCreated or after the request succeeds.
 */
package calendarpreview;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import model.CalendarPagesResponse;
import app.calendar2.CalendarStorage;
import upload.UploadService2;

public class CalendarPreviewFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * In-flight page request; doFinally clears it, and onDestroyView disposes it so a late success
     * cannot reach setupPages, which reads getView() without a null check.
     */
    public Disposable subscription;
    /**
     * Read from the arguments in onCreate; a non-null value switches every mode-dependent branch
     * to basket preview.
     */
    public String calendarToken;
    /**
     * Non-null only while rendering runs: onFinished and onDestroyView both clear it, and
     * onFinished's null also lets the menu refresh reflect completion.
     */
    public UploadService2 uploadService;

    public final boolean isBasketPreview() {
        return calendarToken != null;
    }

    /**
     * Needs a live view; setCurrentItem with smooth scroll reports a change through
     * onPageSelected, which checks the matching radio button.
     */
    public final void setCurrentPage(int index) {
        View root = getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.pages);
        pager.setCurrentItem(index, true);
    }

    /**
     * Replaces any earlier arguments with a bundle holding only the token, which onCreate reads
     * back, so it has to be called before the fragment is created.
     */
    public void setCalendarToken(String calendarToken) {
        Bundle arguments = new Bundle();
        arguments.putString("ARG_CALENDAR_TOKEN", calendarToken);
        setArguments(arguments);
    }

    /**
     * startMonthIndex is zero-based and is handed to the adapter to name the months; pageLabels is
     * null in editor mode, so each page then takes its render URL from the upload queue.
     */
    public final void setupPages(int monthCount, int startMonthIndex, ArrayList<String> pageLabels) {
        View root = getView();
        ViewPager pager = root.findViewById(R.id.pages);
        MainActivity activity = getMainActivity();
        boolean rtl = activity.isRtl();
        CalendarPagerAdapter adapter = new CalendarPagerAdapter(activity, rtl, getChildFragmentManager(), monthCount, startMonthIndex, pageLabels);
        pager.setAdapter(adapter);
        // Swipes reach onPageSelected, which moves the radio selection; radio clicks move the
        // pager through setCurrentPage, so the two stay in sync.
        pager.addOnPageChangeListener(this);

        RadioGroup group = root.findViewById(R.id.pager_control);
        // Clears buttons from any earlier setup so the group holds exactly monthCount buttons, one
        // per pager position.
        group.removeAllViews();

        // The adapter reverses positions in right-to-left layouts, so the first month sits at the
        // last position: with 12 months, position 11 maps back to month 0.
        int startIndex = rtl ? monthCount - 1 : 0;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < monthCount; i++) {
            RadioButton radio = (RadioButton) inflater.inflate(R.layout.view_pager_control_item, group, false);
            // The tag is the pager position, read back by the click listener; it is a raw
            // position, so no right-to-left mapping is needed here.
            radio.setTag(i);
            radio.setOnClickListener(v -> {
                int index = (int) v.getTag();
                setCurrentPage(index);
            });
            group.addView(radio);
        }
        setCurrentPage(startIndex);
        // Checked directly as well, so the indicator is right even when the pager reports no
        // selection change because it is already on startIndex.
        RadioButton radio = (RadioButton) group.getChildAt(startIndex);
        radio.setChecked(true);
    }

    public final void loadCalendarPages() {
        // Fetches the pages for calendarToken through wrapRequest with UI error handling; on
        // success it sets the toolbar title, collects one label per page in server order and
        // builds the pager.
        subscription = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
                getApp().getProtocol().getCalendarPages(calendarToken), null, null)
                .doOnSuccess(response -> {

                    CalendarPagesResponse.Payload payload = response.getPayload();
                    setToolbarTitle(payload.getTitle());

                    ArrayList<CalendarPagesResponse.Page> pages = payload.getPages();
                    int monthCount = pages.size();
                    ArrayList<String> pageLabels = new ArrayList<String>(monthCount);
                    for (CalendarPagesResponse.Page page : pages) {
                        pageLabels.add(page.getLabel());
                    }
                    // The server's month index is one-based and the adapter wants zero-based, so a
                    // first page with month 3 gives start index 2; pages.get(0) requires a
                    // non-empty list.
                    setupPages(monthCount, pages.get(0).getMonthIndex() - 1, pageLabels);
                })
                .doFinally(() -> subscription = null)
                .subscribe();
    }

    @Override
    public void onDestroyView() {
        // Stops rendering bound to this view before it goes; onProgress tolerates a missing view,
        // but the service reference would otherwise outlive the pager.
        if (uploadService != null) {
            uploadService.stop();
            uploadService = null;
        }

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isBasketPreview()) {
            getApp().getAnalytics2().trackScreen("Calendar Basket Preview");
        } else {
            getApp().getAnalytics2().trackScreen("Calendar Preview");
        }

        // Re-evaluates the menu so onMenuItemEnabled reflects whether rendering finished while the
        // fragment was away.
        refreshOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LupaApplication application = getApp();

        // Editor mode: the layout comes from the local upload queue, and rendering starts only
        // after the pager exists, so progress callbacks find an adapter.
        if (!isBasketPreview()) {
            CalendarStorage uploadQueue = getMainActivity().getUploadQueue();
            int monthCount = uploadQueue.getMonthCount();
            int startMonthIndex = uploadQueue.getStartMonthIndex();
            setupPages(monthCount, startMonthIndex, null);

            startUploadService();
        } else {
            loadCalendarPages();
        }

        // The hint stays pending until the user confirms the dialog, because only onConfirm sets
        // the flag.
        boolean hintsShown = application.getSettings().calendarPreviewFirstView.getValue();
        if (!hintsShown) {
            showDialogWithButton(getString(StringIds2.previewNotReady), getString(StringIds2.previewHint), new ActionCallback() {
                @Override
                public void onConfirm() {
                    getApp().getSettings().calendarPreviewFirstView.setValue(true);
                }
            });
        }
    }

    /**
     * Returns early when every page already has a render URL; otherwise it prepares the queue with
     * createCalendar and starts a fresh service over that same queue.
     */
    public final void startUploadService() {
        Loggy.debug("CalendarPreview", "startUploadService");

        CalendarStorage uploadQueue = getMainActivity().getUploadQueue();
        if (uploadQueue.areRenderUrlsComplete()) {
            Loggy.debug("CalendarPreview", "startUploadService - no need to start");
            return;
        }

        uploadQueue.createCalendar();

        LupaApplication application = getApp();
        uploadService = new UploadService2(
                application.getProtocol(),
                application.getImageLoaderFactory());
        uploadService.start(uploadQueue, new UploadService2.UploadCallback() {
            @Override
            public void onProgress(int pageIndex) {
                Loggy.verbose("CalendarPreview", "One page rendering completed");

                // Progress can arrive after the view is destroyed, so both the view and the
                // adapter are checked before anything is touched.
                View root = getView();
                if (root != null) {
                    ViewPager pager = root.findViewById(R.id.pages);
                    PagerAdapter pagerAdapter = pager.getAdapter();
                    if (pagerAdapter != null) {
                        CalendarPagerAdapter adapter = (CalendarPagerAdapter) pagerAdapter;
                        // Every live page is told (the one rendered reloads): the pages beside the
                        // current one are live too, and would otherwise keep their placeholder.
                        for (int i = 0; i < adapter.fragments.size(); i++) {
                            // refreshIfCurrent compares against the month index the page was built
                            // with, already mapped for right-to-left order, so adapter positions
                            // need no conversion here.
                            CalendarPreviewItemFragment itemFragment = (CalendarPreviewItemFragment) adapter.fragments.valueAt(i);
                            itemFragment.refreshIfCurrent(pageIndex);
                        }
                    }
                }
            }

            @Override
            public void onReset() {
                CalendarStorage uploadQueue = getMainActivity().getUploadQueue();
                String formatName = uploadQueue.getCalendarName();
                int imageCount = uploadQueue.countImages();
                getApp().getAnalytics2().trackCalendarRenderStarted(formatName, imageCount);
            }

            @Override
            public void onFinished(boolean success) {
                if (success) {
                    Loggy.verbose("CalendarPreview", "Upload service stopped with success");

                    CalendarStorage uploadQueue = getMainActivity().getUploadQueue();
                    String formatName = uploadQueue.getCalendarName();
                    getApp().getAnalytics2().trackCalendarRenderCompleted(formatName);
                } else {
                    Loggy.verbose("CalendarPreview", "Upload service stopped with error");
                    showWarning(getString(StringIds2.uploadFailed));
                }

                uploadService = null;
                refreshOptionsMenu();
            }
        });
    }

    @Override
    public boolean hasNextButton() {
        return !isBasketPreview();
    }

    @Override
    public void onNextClick() {
        String noText = getString(StringIds2.addToBasketNo);
        String yesText = getString(StringIds2.addToBasketYes);
        String message = getString(StringIds2.addToBasketMessage);
        showDialogWithTwoButtons(message, yesText, noText, new ActionCallback() {
            @Override
            public void onConfirm() {
                MainActivity activity = getMainActivity();
                CalendarStorage uploadQueue = activity.getUploadQueue();
                String title = uploadQueue.getHeaderText();
                String calendarName = uploadQueue.getCalendarName();
                String template = uploadQueue.getFormat();
                String text = uploadQueue.getCalendarName();
                int monthCount = uploadQueue.getMonthCount();
                String skinName = uploadQueue.getSkinNameValue();
                activity.getScreenManager().addToBasket(title, calendarName, template, text, monthCount, skinName);
            }
        }, null);
    }

    @Override
    public void onNextDisabledClick() {
        showWarning(getString(StringIds2.previewNotReady));
    }

    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        MainActivity activity = getMainActivity();
        CalendarStorage uploadQueue = activity.getUploadQueue();
        boolean complete = uploadQueue.areRenderUrlsComplete();
        menuItem.setEnabled(complete);
    }

    @Override
    public boolean onBackPressed2() {
        // Leaving the editor preview discards the calendar built in the upload queue; basket
        // previews leave it untouched.
        if (!isBasketPreview()) {
            MainActivity activity = getMainActivity();
            CalendarStorage calendarStorage = activity.getUploadQueue();
            calendarStorage.clearCalendar();
        }

        return super.onBackPressed2();
    }

    @Override
    public void onViewReady() {
        if(!isBasketPreview()) {
            MainActivity activity = getMainActivity();
            CalendarStorage uploadQueue = activity.getUploadQueue();
            String title = uploadQueue.getCalendarName();
            setToolbarTitle(title);
        } else {
            // The basket title is unknown until loadCalendarPages sets it from the response
            // payload.
            setToolbarTitle("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // A missing key yields null, which selects editor mode.
        calendarToken = arguments.getString("ARG_CALENDAR_TOKEN", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_preview, container, savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        View root = getView();
        RadioGroup group = root.findViewById(R.id.pager_control);
        // Radio child i was created for pager position i, so the position indexes the group
        // directly.
        RadioButton radio = (RadioButton) group.getChildAt(position);
        radio.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds one CalendarPreviewItemFragment per month, reversing positions in right-to-left
     * layouts. It records live page fragments by position so progress updates can reach them.
     */
    public static class CalendarPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only the pages currently instantiated; entries are added in instantiateItem and
         * removed in destroyItem.
         */
        public SparseArray<Fragment> fragments = new SparseArray<>();
        public Context context;
        public int pageCount;
        /**
         * Carries the zero-based start month from setupPages, used to name each page's month.
         */
        public int calendarId;
        public boolean reversed;
        public ArrayList<String> pageLabels;

        public CalendarPagerAdapter(Context context, boolean rtl, FragmentManager fm, int monthCount, int calendarId, ArrayList<String> pageLabels) {
            super(fm);

            this.context = context;
            this.pageCount = monthCount;
            this.calendarId = calendarId;
            this.reversed = rtl;
            this.pageLabels = pageLabels;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            // In right-to-left layouts the pages run from the last month to the first
            if (reversed) {
                // With 12 pages, position 0 becomes month 11 and position 11 becomes month 0.
                position = getCount() - 1 - position;
            }

            DateUtility dateUtility = new DateUtility();
            String title = dateUtility.getMonthNameAt(context, calendarId, position);
            // With labels, the page's label is its preview URL; without them, the page asks the
            // upload queue for its render URL.
            String previewUrl = pageLabels != null ? pageLabels.get(position) : null;
            CalendarPreviewItemFragment fragment = new CalendarPreviewItemFragment();
            fragment.setPageArguments(title, position, previewUrl);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a restored fragment without calling getItem, so recording here
            // tracks restored pages as well as new ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position whose page is not currently instantiated.
         */
        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }
}
