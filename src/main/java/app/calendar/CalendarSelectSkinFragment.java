/*
 * Lets the user pick a calendar skin from a grid fetched for the chosen format, and records it
 * when Next is pressed. onStart loads the skins into a new SkinAdapter, and onStop cancels that
 * request. A grid tap goes through selectItem to setSelectedPosition, which redraws the visible
 * rows directly and records the index in both the fragment and the adapter. selectedIndex survives
 * recreation through the saved state and controls whether the menu item is enabled. On Next it
 * picks the skin whose id and name are written to the upload queue, before analytics and the
 * screen manager are called.
 */
package app.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import app.calendar2.CalendarStorage;

import model.SkinsResponse;

@SuppressWarnings("ConstantConditions")
public class CalendarSelectSkinFragment extends BaseFragment {
    /**
     * Holds the grid position of the chosen skin, or -1 when none is chosen, and the menu item
     * stays disabled while it is -1.
     */
    public int selectedIndex = -1;

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onNextClick() {
        applySelection();
    }

    @Override
    public void onNextDisabledClick() {
        showWarning(getString(StringIds2.selectSkinRequired));
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.calendarTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflateContentView(inflater, StyleIds.selectSkinScreen, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The skin images are loaded through this cache's image loader, so its contents are
        // dropped together with the view.
        getApp().getAppComponent().getCalendarCache().clearCache();

        super.onDestroyView();
    }

    public Disposable pendingRequest;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The value is read back under the same key in onViewCreated.
        outState.putInt("CalendarSelectSkinSelectedItem", selectedIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The index is restored before the skins arrive, and loadSkins pushes it into the
            // adapter once the grid has one.
            selectedIndex = savedInstanceState.getInt("CalendarSelectSkinSelectedItem");
        }

        GridView gridView = view.findViewById(LupaGroupResourceIds.skinGrid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(CalendarSelectSkinFragment.this, position);
            }
        });
    }

    /**
     * Grid rows are not rebuilt here: only the previous and new rows that are on screen get their
     * ring and margins changed, and the adapter's selected value lets getView draw the right state
     * for rows bound later.
     */
    public final void setSelectedPosition(int index) {
        View view = getView();
        GridView gridView = view.findViewById(LupaGroupResourceIds.skinGrid);

        if (selectedIndex != -1) {
            View previousView = getChildViewAt(selectedIndex);
            if (previousView != null) {
                SkinAdapter adapter = (SkinAdapter) gridView.getAdapter();
                adapter.setItemSelected(previousView, false);

            }
        }

        View currentView = getChildViewAt(index);
        if (currentView != null) {
            SkinAdapter adapter = (SkinAdapter) gridView.getAdapter();
            adapter.setItemSelected(currentView, true);
            refreshOptionsMenu();
        }

        this.selectedIndex = index;
        SkinAdapter adapter = (SkinAdapter) gridView.getAdapter();
        adapter.setSelected(selectedIndex);
    }

    public View getChildViewAt(int index) {
        View view = getView();
        GridView gridView = view.findViewById(LupaGroupResourceIds.skinGrid);
        final int firstListItemPosition = gridView.getFirstVisiblePosition();
        final int lastListItemPosition = gridView.getLastVisiblePosition();

        // Only visible positions have a child view: with positions 6 to 11 on screen, index 8 maps
        // to child 2, while index 3 or 12 gives null.
        if (index < firstListItemPosition || index > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = index - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    public final void loadSkins() {
        // The format key stored by the format screen is sent as the argument of the skins request.
        String baseUrl = getMainActivity().getUploadQueue().getFormat();
        pendingRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getCalendarSkins(baseUrl), null, null)
                .doOnSuccess(response -> {
                    ImageLoader privateImageLoader = getApp().getAppComponent().getCalendarCache().getImageLoader();
                    // Each successful load installs a fresh adapter, replacing any earlier one
                    // along with its selection state.
                    SkinAdapter skinAdapter = new SkinAdapter(getActivity(), getLayoutInflater(),
                            privateImageLoader, response.getPayload().getSkins());
                    GridView gridView = getView().findViewById(LupaGroupResourceIds.skinGrid);
                    gridView.setAdapter(skinAdapter);

                    if (selectedIndex != -1) {
                        SkinAdapter adapter = (SkinAdapter) gridView.getAdapter();
                        adapter.setSelected(selectedIndex);
                        // Refreshing the menu lets a restored selection enable the menu item.
                        refreshOptionsMenu();
                    }
                })
                .doFinally(() -> pendingRequest = null)
                .subscribe();
    }

    public final void cancelRequest() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
    }

    private void applySelection() {
        View view = getView();

        GridView gridView = view.findViewById(LupaGroupResourceIds.skinGrid);

        SkinAdapter adapter = (SkinAdapter) gridView.getAdapter();
        // In this case nothing is stored and no navigation happens.
        if (adapter == null) {
            // The skins have not loaded yet.
            return;
        }

        SkinsResponse.Skin skin = adapter.getItem(selectedIndex);

        CalendarStorage calendarStorage = getMainActivity().getUploadQueue();

        // The id and name are stored first, then the skin id is tracked, then the screen manager
        // is notified.
        calendarStorage.setSkin(skin.getId());
        calendarStorage.setSkinName(skin.getName());

        // Track
        getApp().getAnalytics().trackCalendarSkinSelected(skin.getId());

        getMainActivity().getScreenManager().onSkinSelected();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is paired with cancelRequest in onStop, so each start issues a new request and a
        // stopped fragment receives no response.
        loadSkins();
    }

    @Override
    public void onStop() {
        cancelRequest();

        super.onStop();
    }

    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        boolean enabled = selectedIndex != -1;
        menuItem.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Calendar Select Skin");
    }

    public static void selectItem(CalendarSelectSkinFragment fragment, int position) {
        fragment.setSelectedPosition(position);
    }

    /**
     * Binds skins to grid cells and draws the item at position selected with a visible ring and an
     * inset image; selected starts at -1, meaning none.
     */
    public static class SkinAdapter extends ArrayAdapter<SkinsResponse.Skin> {

        public ImageLoader imageLoader;
        public LayoutInflater inflater;
        public int selected;

        public SkinAdapter(Context context, LayoutInflater layoutInflater, ImageLoader privateImageLoader,
                           List<SkinsResponse.Skin> skins) {
            super(context, StyleIds.skinItem, skins);

            this.selected = -1;
            this.inflater = layoutInflater;
            this.imageLoader = privateImageLoader;
        }

        /**
         * When selected, the ring is visible and the image is inset by selectedSkinPadding on all
         * four sides. When not selected, the ring is INVISIBLE, so it still takes up layout space,
         * and the margins are zero.
         */
        public void setItemSelected(View convertView, boolean value) {

            View imageRing = convertView.findViewById(LupaGroupResourceIds.skinRing);
            int padding = 0;

            if (value) {
                padding = getContext().getResources().getDimensionPixelSize(DimenIds.selectedSkinPadding);

                imageRing.setVisibility(View.VISIBLE);
            } else {
                imageRing.setVisibility(View.INVISIBLE);
            }

            NetworkImageView networkImageView = convertView.findViewById(LupaGroupResourceIds.skinImage);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) networkImageView.getLayoutParams();
            params.setMargins(padding, padding, padding, padding);
            networkImageView.setLayoutParams(params);
        }

        public void setSelected(int value) {
            // This only stores the index and sends no change notification, so rows already on
            // screen must be updated through setItemSelected.
            this.selected = value;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are reused as they are, which is why the title, the image and the
                // selection state are all set again below.
                convertView = inflater.inflate(StyleIds.skinItem, parent, false);
            }

            SkinsResponse.Skin skin = getItem(position);

            TextView textView = convertView.findViewById(LupaGroupResourceIds.skinTitle);
            textView.setText(skin.getTitle());

            {
                NetworkImageView networkImageView =
                        convertView.findViewById(LupaGroupResourceIds.skinImage);
                networkImageView.setImageUrl(skin.getImageUrl(), imageLoader);
            }

            setItemSelected(convertView, selected == position);

            return convertView;
        }
    }
}
