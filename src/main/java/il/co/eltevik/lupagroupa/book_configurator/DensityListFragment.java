/*
 * Screen where the user picks one density from a list. The working list is a set of clones of the
 * densities in the arguments, held across rotation in saved state, and the adapter reads it
 * through getDensities. A tap on a row either selects it or, when the density carries warning
 * text, only shows the warning until the user confirms with the left caption. The right caption
 * throws the selections away. The next button is enabled only when some density is selected, and
 * it passes that density's id and layout to the next step.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.PluralIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.book_configurator.BookFormat.Density;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DensityListFragment extends BaseFragment implements DensityAdapter.DensityListener {

    public ArrayList<BookFormat.Density> densities;
    public AlbumProcessParams processParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state wins over the arguments. A fresh start clones the argument list so that
        // selection flags never touch the originals.
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            densities = (ArrayList<Density>) savedInstanceState.getSerializable("SAVE_DENSITY");
            processParams = (AlbumProcessParams) savedInstanceState.getSerializable("SAVE_PARAMS");
        } else {
            processParams = (AlbumProcessParams) args.getSerializable("ARG_PARAMS");
            densities = copyDensities();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_density_list, container, savedInstanceState);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onMenuItemEnabled(MenuItem nextItem) {
        // Next is enabled only when at least one density is marked selected.
        boolean enabled = false;
        for (Density den : densities) {
            if (den.isSelected()) {
                enabled = true;
                break;
            }
        }
        nextItem.setEnabled(enabled);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.density_screen_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Album Density");
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next_button_text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean hasChecked = false;
        for (Density den : densities) {
            if (den.isSelected()) {
                hasChecked = true;
                break;
            }
        }
        // nothing selected: save the untouched original list
        if (!hasChecked) {
            densities = copyDensities();
        }
        outState.putSerializable("SAVE_DENSITY", densities);
        outState.putSerializable("SAVE_PARAMS", processParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(ViewIds.density_list_image_count);
        int imageCount = processParams.getImageCount();
        title.setText(getResources().getQuantityString(PluralIds.image_count, imageCount, imageCount));
        boolean highlightDensity = getMainActivity().isHighlightDensity();
        RecyclerView recyclerView = view.findViewById(ViewIds.density_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DensityAdapter adapter = new DensityAdapter(processParams.getFormatId(), processParams.getImageCount(), computeListHeight(), highlightDensity, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Must be called before the fragment is attached. onCreate, copyDensities and onNextClick all
     * read these three keys.
     */
    public void putArguments(AlbumProcessParams param, ArrayList<Density> densities, ArrayList<BookConfDirection> directions) {
        Bundle arg = new Bundle();
        arg.putSerializable("ARG_PARAMS", param);
        arg.putSerializable("ARG_DENSITY", densities);
        arg.putSerializable("ARG_CONF_DIRECTION", directions);
        setArguments(arg);
    }

    /**
     * Uses the longer screen side, so the result does not change with orientation. Example: 1920
     * px, minus 2 times a 16 px margin, a 100 px header, a 120 px footer and a 72 px status bar,
     * gives 1596 px, and the adapter gives each of two rows 798 px.
     */
    public final int computeListHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int height = Math.max(dm.heightPixels, dm.widthPixels);
        height -= getResources().getDimensionPixelOffset(DimenIds.density_list_margin) * 2;
        height -= getResources().getDimensionPixelOffset(DimenIds.density_list_header_height);
        height -= getResources().getDimensionPixelOffset(DimenIds.density_list_footer_height);
        height -= getStatusBarHeight();
        return height;
    }

    public final int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status bar dimension. getIdentifier returns 0 when it is
        // missing, and the height then counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDensitySelected(BookDensityViewHolder holder, int position) {
        boolean changed = false;
        boolean warn = false;
        // Clears every other density and handles the tapped one. If the tapped one is already
        // selected, the loop stops there and changed stays false, so nothing is redrawn.
        for (int ix = 0; ix < densities.size(); ix++) {
            Density den = densities.get(ix);
            if (ix == position) {
                if (!den.isSelected()) {
                    changed = true;
                    // A density with warning text is not selected on tap when there is more than
                    // one choice. The row shows WARN, and the choice waits for confirmation in
                    // onDensityChecked.
                    if (!TextUtils.isEmpty(den.getWarnDlgText()) && densities.size() > 1) {
                        warn = true;
                    } else {
                        den.setSelected(true);
                    }
                } else {
                    break;
                }
            } else {
                den.setSelected(false);
            }
        }
        if (changed) {
            // Every bound row is reset first, and only then is the tapped row styled, so that the
            // reset does not overwrite the new look.
            resetSelection();
            BookDensityViewHolder.RadioButtonType rbType = warn ?
                    BookDensityViewHolder.RadioButtonType.WARN : BookDensityViewHolder.RadioButtonType.ON;
            if (warn) {
                holder.setWarnVisible(true);
            }
            holder.applyButtonType(rbType);
            refreshOptionsMenu();
        }
    }

    @Override
    public void onDensityChecked(BookDensityViewHolder holder, int position, boolean checked) {
        // The left caption confirms a warned density: it marks that density selected and shows the
        // row as ON.
        if (checked) {
            holder.applyButtonType(BookDensityViewHolder.RadioButtonType.ON);
            for (int ix = 0; ix < densities.size(); ix++) {
                Density den = densities.get(ix);
                if (ix == position) {
                    den.setSelected(true);
                    break;
                }
            }
        } else {
            holder.applyButtonType(BookDensityViewHolder.RadioButtonType.OFF);
            // The right caption replaces the working list with fresh clones, which clears every
            // selection. The notify below rebinds all rows from that list.
            densities = copyDensities();
        }
        holder.setWarnVisible(false);
        RecyclerView recyclerView = getView().findViewById(ViewIds.density_recycler);
        recyclerView.getAdapter().notifyDataSetChanged();
        refreshOptionsMenu();
    }

    private void resetSelection() {
        View v = getView();
        if (v == null)
            return;
        RecyclerView recyclerView = v.findViewById(ViewIds.density_recycler);
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        DensityAdapter densityAdapter = (DensityAdapter) adapter;
        // The adapter keeps weak references, so rows that have been collected come back null and
        // are skipped.
        SparseArray<WeakReference<BookDensityViewHolder>> map = densityAdapter.getBoundViewHolders();
        for (int ix = 0; ix < map.size(); ix++) {
            WeakReference<BookDensityViewHolder> wr = map.valueAt(ix);
            if (wr == null)
                continue;
            BookDensityViewHolder holder = wr.get();
            if (holder != null) {
                // Rows whose isChecked is true are shown as OFF and the others as DISSABLED. Every
                // warning is hidden.
                holder.applyButtonType(holder.isChecked() ? BookDensityViewHolder.RadioButtonType.OFF : BookDensityViewHolder.RadioButtonType.DISSABLED);
                holder.setWarnVisible(false);
            }
        }
    }

    @Override
    public ArrayList<Density> getDensities() {
        return densities;
    }

    @Override
    public void onNextClick() {
        // The params come from the arguments, not from processParams. If several densities are
        // selected, the last one wins. With none selected, "unknown" and an empty layout are sent,
        // although the menu keeps next disabled in that case.
        AlbumProcessParams params = (AlbumProcessParams) getArguments().get("ARG_PARAMS");
        String density = "unknown";
        String layout = "";
        for (Density den : densities) {
            if (den.isSelected()) {
                density = den.getId();
                layout = den.getLayout();
            }
        }

        ArrayList<BookConfDirection>dirs = (ArrayList<BookConfDirection>) getArguments().getSerializable("ARG_CONF_DIRECTION");
        getScreenManager().openNextStep(params.withDensityAndLayout(density, layout), dirs);
    }

    /**
     * Clones each density from ARG_DENSITY so that changes made to the working list stay out of
     * the argument copy. Needs the arguments that putArguments sets.
     */
    public final ArrayList<Density> copyDensities() {
        ArrayList<BookFormat.Density> result = new ArrayList<>();
        Bundle args = getArguments();
        ArrayList<BookFormat.Density> dc = (ArrayList<Density>) args.getSerializable("ARG_DENSITY");
        for (BookFormat.Density den : dc) {
            result.add(den.clone());
        }
        return result;
    }
}
