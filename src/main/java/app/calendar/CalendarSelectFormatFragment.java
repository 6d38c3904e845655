/*
 * Shows the calendar formats fetched from the server as a list of equal-height rows and records
 * the one the user taps. Each resume calls loadData, which cancels any pending request, fetches
 * the formats, and fills the title, the optional list header and the rows; pause cancels the
 * request again. Row height comes from the screen's longer side minus the status bar, header and
 * footer. Tapping a row stores its key in the upload queue, tracks it and tells the screen
 * manager. A warning dialog appears on view creation until the user has confirmed it once.
 */
package app.calendar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import model.ExtraConfig;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class CalendarSelectFormatFragment extends BaseFragment {

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.calendarTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflateContentView(inflater, StyleIds.selectFormatScreen, container, savedInstanceState);
    }

    /**
     * Holds the subscription of the in-flight format request, or null when none is running, and is
     * cleared both by doFinally and by cancelRequest.
     */
    public Disposable pendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApp().getAnalytics().trackCalendarStarted();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Calendar Warning
        if (!getApp().getSettings().calendarSelectFormatFirstView.getValue()) {
            // Only onConfirm sets the flag, so leaving the dialog another way shows it again the
            // next time the view is created.
            showDialogWithButton(getString(StringIds2.calendarWarning), getString(StringIds2.dialogConfirm), new ActionCallback() {
                @Override
                public void onConfirm() {
                    getApp().getSettings().calendarSelectFormatFirstView.setValue(true);
                }
            });
        }
    }

    public final void loadData() {
        // Dropping the previous request first means at most one response can populate the list.
        cancelRequest();

        pendingRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getCalendarFormats(), null, null)
                .doOnSuccess(response -> {

                    // A response that is not a success leaves the screen as it was.
                    if (response.isSuccess()) {
                        View view = getView();
                        // getView returns null once the view has been destroyed before the
                        // response arrives, so nothing is touched in that case.
                        if (view != null) {

                            ExtraConfig.Options option =
                                    response.getPayload();

                            String title = option.getTitle();
                            TextView titleTextView = view.findViewById(LupaGroupResourceIds.formatTitle);
                            // A null or empty title falls back to the default format title.
                            if (!TextUtils.isEmpty(title)) {
                                titleTextView.setText(title);
                            } else {
                                titleTextView.setText(getString(StringIds2.defaultFormatTitle));
                            }

                            String listHeaderTitle = option.getListHeaderTitle();
                            View listHeader = view.findViewById(LupaGroupResourceIds.formatListHeader);


                            boolean hasHeaderTitle = !TextUtils.isEmpty(listHeaderTitle);
                            // The header is shown only when there is a title, and the same flag
                            // tells populateItems to subtract the header height from the space for
                            // rows.
                            if (hasHeaderTitle) {
                                listHeader.setVisibility(View.VISIBLE);
                                TextView listHeaderTitleTextView = listHeader.findViewById(LupaGroupResourceIds.formatListHeaderTitle);
                                listHeaderTitleTextView.setText(listHeaderTitle);
                            } else {
                                listHeader.setVisibility(View.GONE);
                            }

                            populateItems(option.getItems(), hasHeaderTitle);
                        }
                    }
                })
                .doFinally(() -> pendingRequest = null)
                .subscribe();
    }
    public final void cancelRequest() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;

            // The loader is hidden only when a request was actually cancelled.
            hideLoader2();
        }
    }

    public final void populateItems(final ArrayList<ExtraConfig.Item> items, boolean hasHeaderTitle) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity mainActivity = getActivity();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Taking the longer side gives the same row height in portrait and landscape.
        int realHeight = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int statusBarHeight = getStatusBarHeight();

        int offsetHeight = realHeight - statusBarHeight
                - getResources().getDimensionPixelOffset(DimenIds.headerHeight)
                - getResources().getDimensionPixelOffset(DimenIds.footerHeight);

        // With up to three items each row gets a third of the space, and with more it gets 1/2.5
        // of it; for 1500 px of space and no header, four items give rows of 600 px and three give
        // rows of 500 px.
        float divider = 3;
        if (items.size() > 3) {
            divider = 2.5f;
        }

        int listHeaderOffset = hasHeaderTitle ? getResources().getDimensionPixelOffset(DimenIds.listHeaderHeight) : 0;
        // The cast truncates toward zero, dropping any fractional pixel.
        int height = (int) ((offsetHeight - listHeaderOffset) / divider);

        View view = getView();
        ViewGroup listView = view.findViewById(LupaGroupResourceIds.formatList);
        // Clearing first stops a reload on resume from appending a second copy of the rows.
        listView.removeAllViews();

        for (ExtraConfig.Item item: items) {

            String key = item.getKey();
            String imagePath = item.getImagePath();
            String title = item.getTitle();
            String subtitle = item.getSubtitle();

            addItem(listView, height, key, imagePath, title, subtitle);

        }
    }

    public final void addItem(ViewGroup parent, int height, final String key, String imagePath, String title, String subtitle) {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(StyleIds.formatItem, parent, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        view.setLayoutParams(layoutParams);

        View clickableView = view.findViewById(LupaGroupResourceIds.formatItemButton);
        // On a tap the key is stored in the upload queue first, then the analytics event is
        // recorded, then the screen manager is notified.
        clickableView.setOnClickListener(v -> {
            getMainActivity().getUploadQueue().setFormat(key);

            getApp().getAnalytics().trackCalendarFormatSelected(key);
            getMainActivity().getScreenManager().onFormatSelected();
        });

        NetworkImageView networkImageView = view.findViewById(LupaGroupResourceIds.formatItemImage);
        // Item images are loaded through the calendar cache's image loader.
        networkImageView.setImageUrl(imagePath, getMainActivity().getAppServices().getCalendarCache().getImageLoader());

        TextView titleTextView = view.findViewById(LupaGroupResourceIds.formatItemTitle);
        titleTextView.setText(title);

        TextView subtitleTextView = view.findViewById(LupaGroupResourceIds.formatItemSubtitle);
        subtitleTextView.setText(subtitle);

        parent.addView(view);
    }

    private int getStatusBarHeight() {

        // Status Bar
        Window window = getMainActivity().getWindow();
        Rect rectangle= new Rect();
        Window win= window;
        win.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the window's visible frame is taken as the status bar height.
        return rectangle.top;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the list whenever the screen comes back into view.
        loadData();
        getApp().getAnalytics().trackScreen("Calendar Select Format");
    }

    @Override
    public void onPause() {
        cancelRequest();

        super.onPause();
    }
}
