/*
 * Shows the cover themes handed in through putArguments as a vertical list and tracks which one is
 * chosen. On first creation the list and selected index come from the arguments, and after
 * recreation they come from saved state. The adapter reads them back through getCovers and
 * getSelectedIndex and reports taps through onItemSelected. Pressing Next passes the current index
 * to the screen manager.
 */
package album.cover;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.widget.ScrollLinearLayoutManager;

import app.util.BundleUtil;

import java.util.ArrayList;

public class AlbumCoverThemesFragment extends BaseFragment implements CoverThemeAdapter.ThemeAdapterHost {

    /**
     * Argument keys written by putArguments and read in onCreate and setupCoverList; writer and
     * reader must use the same key or the read finds nothing.
     */
    private static final String ARGS_PARAMS = "ARG_PARAMS";
    private static final String ARGS_TEMPLATES_LIST = "ARG_COVER_THEMES_LIST";
    private static final String ARGS_ASPECT_RATIO = "ARG_ASPECT_RATIO";
    private static final String ARGS_SELECTED_INDEX = "ARG_SELECTED_COVER_THEME_INDEX";

    /**
     * Keys for saved instance state, kept apart from the argument keys so that a restored list and
     * selection take the place of the initial ones.
     */
    private static final String SAVE_SELECTED_POSITION = "SAVE_SELECTED_POSITION";
    private static final String SAVE_COVERS_THEMES = "SAVE_COVERS_THEMES";

    public AlbumProcessParams params;

    /**
     * Shared with the adapter through getCovers; selectedIndex is a position in this list.
     */
    public ArrayList<FlipPage> coverThemes;
    public int selectedIndex;

    /**
     * Must be called before the fragment is created, because onCreate and setupCoverList read
     * these arguments without a null check on the Bundle. The aspect ratio is never put into saved
     * state; it is read from the arguments each time the list is built.
     */
    public void putArguments(AlbumProcessParams params,
                             ArrayList<FlipPage> themes,
                             int selectedIndex,
                             float aspectRatio) {
        Bundle args = new Bundle();

        args.putSerializable(ARGS_PARAMS, params);
        args.putSerializable(ARGS_TEMPLATES_LIST, themes);
        args.putFloat(ARGS_ASPECT_RATIO, aspectRatio);
        args.putInt(ARGS_SELECTED_INDEX, selectedIndex);

        setArguments(args);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.i_like_selection);
    }

    @Override
    public void onNextClick() {
        getScreenManager().onCoverThemeSelected(this, selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_cover_templates, container, savedInstanceState);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.cover_styles));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Params come from the arguments in both branches, so they are needed even on recreation;
        // only the list and index are taken from saved state.
        params = (AlbumProcessParams) getArguments().getSerializable(ARGS_PARAMS);

        // After recreation the saved values win, so a selection made by the user is kept instead
        // of being reset to the initial index from the arguments.
        if (savedInstanceState != null) {
            this.selectedIndex = savedInstanceState.getInt(SAVE_SELECTED_POSITION);
            this.coverThemes = (ArrayList<FlipPage>) BundleUtil.getSerializable(savedInstanceState, SAVE_COVERS_THEMES);
            return;
        }

        Bundle args = getArguments();

        this.selectedIndex = args.getInt(ARGS_SELECTED_INDEX);
        this.coverThemes = (ArrayList<FlipPage>) args.getSerializable(ARGS_TEMPLATES_LIST);
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().getAnalytics().trackScreen("Album Cover Themes");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SAVE_SELECTED_POSITION, this.selectedIndex);
        BundleUtil.putSerializable(outState, SAVE_COVERS_THEMES, this.coverThemes);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // With no theme list the RecyclerView gets no adapter and shows nothing.
        if (coverThemes != null) {
            setupCoverList();
        }
    }

    private void setupCoverList() {
        final float frameRatio = getArguments().getFloat(ARGS_ASPECT_RATIO);

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The shorter screen side is used in either orientation, and the item height is that side
        // divided by the frame ratio, less a fixed offset. For example, a 1080 by 2340 screen with
        // ratio 1.5 gives 1080 / 1.5 = 720 pixels before the offset is subtracted.
        final int screenHeight = Math.min(metrics.heightPixels, metrics.widthPixels);
        final int height = (int) (screenHeight / frameRatio)
                - getResources().getDimensionPixelOffset(DimenRes.cover_theme_list_offset);

        RecyclerView templatesList = (RecyclerView) getView().findViewById(IdRes.cover_themes_list);
        ScrollLinearLayoutManager lm = new ScrollLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        templatesList.setLayoutManager(lm);

        templatesList.setAdapter(new CoverThemeAdapter(this, getMainActivity().getPageEditor(), params.getEventToken(),
                params.isRtl(), frameRatio, height));

        // Brings the selected theme into view, which matters after recreation or when the initial
        // index lies past the first screen.
        templatesList.scrollToPosition(selectedIndex);
    }

    @Override
    public void onItemSelected(int position) {
        // Stores the tapped position so that onNextClick sends it, then refreshes the options menu
        // so the toolbar reflects the new choice.
        this.selectedIndex = position;
        refreshOptionsMenu();
    }

    @Override
    public ArrayList<FlipPage> getCovers() {
        return this.coverThemes;
    }

    @Override
    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}
