/*
 * Runs the album cover-theme picker. It fetches a catalog of designs, categories and cover themes,
 * then leads the user through up to three screens: a design chooser, a category grid and a
 * swipeable pager of covers. The current screen is the top of a small history stack. The design,
 * category and theme selections live in shared fields that every refresh method reads, so each
 * redraw starts from those fields rather than from the views. The selections, the tree creation
 * time and the stack are saved in the instance state, but the catalog is not, so it is fetched
 * again on resume whenever designs is null. Next either starts a theme-change flow, when opened
 * from the editor, or moves on to the following screen with the new theme id.
 */
package il.co.eltevik.lupagroupa.theme;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.tmall.ultraviewpager.UltraViewPager;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumThemeChange;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.SearchChips;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.book_configurator.Media;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FuzzySearch;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import il.co.eltevik.protocol.groupa.SmartbookResponse;
import il.co.eltevik.view.ButtonBarView;
import il.co.eltevik.view.LineIndicatorView;
import il.co.eltevik.view.MediaImageView;
import il.co.eltevik.view.VertButtonBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.core.Single;
import app.settings.AppSettings;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Acts as the page-change listener of the cover pager and as the data source the pager adapter
 * reads categories, themes and the current selection from. Changes the adapter makes through
 * setSelectedTheme or setSelectedCategoryName therefore land in the same fields this fragment
 * redraws from.
 */
public class ThemesFragment extends BaseFragment implements ViewPager.OnPageChangeListener, PageCoverListAdapter.AlbumThemeSource {
    public static final String TAG = "ThemesFragment";
    /**
     * Argument keys written by setLaunchParams and read back in onCreate.
     */
    private static final String ARG_PARAMS = "ARG_PARAMS";
    private static final String ARG_WAS_OPEN_FROM_EDITOR = "ARG_WAS_OPEN_FROM_EDITOR";

    /**
     * Keys for onSaveInstanceState. The catalog itself is not saved, so after recreation onResume
     * fetches it again and the restored selections are applied to the new data.
     */
    private static final String SAVE_TREE_CREATION_TINE = "SAVE_TREE_CREATION_TINE";
    private static final String SAVE_CATEGORY_ID = "SAVE_CATEGORY_ID";
    private static final String SAVE_SELECTED_THEME = "SAVE_SELECTED_THEME";
    private static final String SAVE_CURRENT_DESIGN = "SAVE_CURRENT_DESIGN";
    private static final String SAVE_CURRENT_SCREEN_STACK = "SAVE_CURRENT_SCREEN_STACK";

    /**
     * The screens this fragment can show. UNINITIALIZED is not a real screen but what the stack
     * reports when it is empty.
     */
    public enum ThemeScreenState {
        UNINITIALIZED,
        BOOK_DESIGN_STATE,
        CATEGORY_STATE,
        COVERS_STATE
    }

    /**
     * History of shown screens, Serializable so it survives in the saved state. Because push
     * ignores a state equal to the top, showing the current screen again on resume or view
     * recreation does not grow it. Pushing COVERS_STATE onto a stack holding BOOK_DESIGN_STATE
     * then COVERS_STATE leaves two entries, while pushing CATEGORY_STATE makes three.
     */
    public static class ThemeScreenStack implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ArrayList<ThemeScreenState> mStack = new ArrayList<ThemeScreenState>();

        /**
         * Returns UNINITIALIZED on an empty stack instead of failing, so callers can test for
         * nothing shown yet with one comparison.
         */
        public ThemeScreenState peek() {
            if (mStack.isEmpty()) {
                return ThemeScreenState.UNINITIALIZED;
            }
            return mStack.get(mStack.size() - 1);
        }

        /**
         * Removes and returns the top entry. On an empty stack nothing changes and UNINITIALIZED
         * is returned.
         */
        public ThemeScreenState pop() {
            int stackSize = mStack.size();
            if (stackSize > 0) {
                return mStack.remove(stackSize - 1);
            } else {
                return ThemeScreenState.UNINITIALIZED;
            }
        }

        public void push(ThemeScreenState state) {
            int stackSize = mStack.size();
            if (stackSize > 0) {
                if (mStack.get(stackSize - 1) == state) {
                    // Do nothing!
                    return;
                }
            }
            mStack.add(state);
        }
    }

    /**
     * Lookup from an exact key, either a theme tag or a theme display name, to every cover theme
     * filed under it. Keys are compared case-sensitively as HashMap keys, so any case folding has
     * to come from the fuzzy matcher that turns a query into keys.
     */
    public static class SearchIndex {
        /**
         * Placeholder used until the first catalog load replaces it.
         */
        public static final SearchIndex EMPTY = new SearchIndex(new HashMap<>());

        /**
         * Ties a matched theme to the category and design it was found in, so results can be
         * counted per category and design.
         */
        public static class SearchEntry {
            public final AlbumTheme theme;
            public final AlbumThemeCategory category;
            public final Design design;

            public SearchEntry(AlbumTheme theme, AlbumThemeCategory category, Design design) {
                this.theme = theme;
                this.category = category;
                this.design = design;
            }

            public String getThemeId() {
                return theme.getId();
            }
        }


        /**
         * sortedKeys is computed once in the constructor from this map's key set. Keys added to
         * the map later would not appear in it.
         */
        public final HashMap<String, ArrayList<SearchEntry>> themesByKey;
        /**
         * Key list in natural String order, handed to the fuzzy matcher as its candidates.
         */
        public final ArrayList<String> sortedKeys;

        public SearchIndex(HashMap<String, ArrayList<SearchEntry>> themesByKey) {
            this.themesByKey = themesByKey;
            sortedKeys = themesByKey.keySet().stream()
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        }

        /**
         * Walks every design, its categories and their cover themes, making one entry per theme
         * placement. Each entry is filed under each of the theme's tags and under its display name
         * when that is non-empty. A theme listed in two categories gets two entries with different
         * categories. A null collection yields an empty index.
         */
        public static SearchIndex fromDesigns(Collection<Design> designs) {
            final HashMap<String, ArrayList<SearchEntry>> themesByKey = new HashMap<>();
            Optional.ofNullable(designs).orElseGet(ArrayList::new)
                .forEach(design -> {
                    design.getCategories().forEach(category -> category.getCoverThemes().forEach(theme -> {
                        final SearchEntry entry = new SearchEntry(theme, category, design);
                        theme.getTags().forEach(tag -> themesByKey.computeIfAbsent(tag, key -> new ArrayList<>()).add(entry));
                        if (!TextUtils.isEmpty(theme.getDisplayName())) {
                            themesByKey.computeIfAbsent(theme.getDisplayName(), key -> new ArrayList<>()).add(entry);
                        }
                    }));
                });
            return new SearchIndex(themesByKey);
        }

        /**
         * Looks each non-empty word up as an exact key, in the given order, and appends its
         * entries, keeping only the first entry seen for each theme id. For the words Baby then
         * City, with theme T filed under both, T appears once at its Baby position. Words with no
         * key add nothing, and null input returns an empty list.
         */
        public ArrayList<SearchEntry> search(List<String> words) {
            final HashSet<String> selectedIds = new HashSet<>();
            final ArrayList<SearchEntry> result = new ArrayList<>();
            Optional.ofNullable(words).orElseGet(ArrayList::new)
                .stream()
                .filter(word -> !TextUtils.isEmpty(word))
                .forEach(word -> ((List<SearchEntry>)Optional.ofNullable(themesByKey.get(word)).orElseGet(ArrayList::new))
                    .forEach(entry -> {
                        // Duplicates are dropped by theme id, not by entry. A theme placed in
                        // several categories or designs is therefore returned once, with whichever
                        // placement came first.
                        if (selectedIds.contains(entry.getThemeId())) {
                            return;
                        }
                        result.add(entry);
                        selectedIds.add(entry.getThemeId());
                    }));
            return result;
        }

        public ArrayList<String> getSortedKeys() {
            return sortedKeys;
        }

        // Runs a few fixed sample queries through the index and logs what they match.
        public void logSearchTest(FuzzySearch fuzzy) {
            // The fuzzy matcher first turns each sample query into a list of index keys taken from
            // getSortedKeys, and only those keys are looked up. All output goes through the error
            // log level.
            Loggy.error("ThemeFragment", "SearchHelper.test: start - fuzzy: " + fuzzy.getName());
            final String[] testQueries = new String[] { "Baby", "City", "PariS", "LonDon", "rome" };
            Arrays.asList(testQueries).forEach(query -> {
                final ArrayList<SearchEntry> matchedThemes = search(fuzzy.search(query, getSortedKeys()));
                // Category and design ids are made distinct through a HashSet and sorted. Only
                // their counts are logged.
                final ArrayList<String> uniqueCategories = matchedThemes.stream()
                    .map(entry -> entry.category.getId())
                    .collect(Collectors.toCollection(HashSet::new)).stream()
                    .sorted()
                    .collect(Collectors.toCollection(ArrayList::new));
                final ArrayList<String> uniqueDesigns = matchedThemes.stream()
                    .map(entry -> entry.design.getId())
                    .collect(Collectors.toCollection(HashSet::new)).stream()
                    .sorted()
                    .collect(Collectors.toCollection(ArrayList::new));
                // Besides the counts, at most the first five matches are printed, each padded into
                // fixed-width columns of theme, category and design id.
                Loggy.error("ThemeFragment", "SearchHelper.test:"
                    + "\n query     : " + query
                    + "\n themes    : " + matchedThemes.size()
                    + "\n categories: " + uniqueCategories.size()
                    + "\n designs   : " + uniqueDesigns.size()
                    + (matchedThemes.stream().limit(5).map(entry -> String.format(Locale.getDefault(), "\n %-30s [%-20s.%-15s]", entry.theme.getId(), entry.category.getId(), entry.design.getId())).collect(Collectors.joining())));
            });
            Loggy.error("ThemeFragment", "SearchHelper.test: end");
        }
    }

    /**
     * Launch parameters read from the arguments in onCreate. They supply the event token, format,
     * layout, current theme id and indicator description used throughout.
     */
    public AlbumProcessParams processParams;
    /**
     * True when the screen was launched from the editor. It changes the initial design and theme,
     * hides the step indicator and makes Next run a theme-change flow.
     */
    public boolean wasOpenedFromEditor = false;

    /**
     * Non-null only while a catalog request is pending. Both result callbacks and
     * cancelThemesRequest reset it.
     */
    public Disposable requestDisposable;
    /**
     * Creation time of the book tree from the last catalog response. It is passed to the
     * theme-change flow and kept across recreation.
     */
    public String treeCreationTimeRaw;
    /**
     * Cover aspect ratio for the category grid, taken from the response or derived from the first
     * cover theme.
     */
    public double aspectRatio;
    /**
     * Categories of the selected design only. It is an empty list when no design is selected and
     * null before the first load.
     */
    public ArrayList<AlbumThemeCategory> categories;
    /**
     * Null means the catalog is not loaded. onResume then fetches it, and onBackPressed2 leaves
     * the screen instead of showing a state.
     */
    public ArrayList<Design> designs;

    /**
     * Id of the category in focus, or the literal CATEGORY_ALL meaning every theme of the design.
     */
    public String selectedCategoryId;
    public AlbumTheme selectedTheme;
    /**
     * Id of the chosen design. It stays null until the user picks one when more than one design
     * exists.
     */
    public String selectedDesignId;


    /**
     * Replaced by the restored stack in onCreate when there is saved state.
     */
    public ThemeScreenStack screenStack = new ThemeScreenStack();
    /**
     * Both are rebuilt on each catalog load. The V5 path fills searchChips from the response; the
     * other path resets it to EMPTY.
     */
    public SearchChips searchChips = SearchChips.EMPTY;
    public SearchIndex searchIndex = SearchIndex.EMPTY;

    /**
     * Separate from wasOpenedFromEditor. It is set only by setFromEditor and is passed on to the
     * cover pager adapter.
     */
    public boolean fromEditor;

    public ThemesFragment() {
    }

    /**
     * onCreate reads these arguments without a null check, so this must be called before the
     * fragment is created.
     */
    public void setLaunchParams(AlbumProcessParams processParams, boolean fromEditor) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAMS, processParams);
        args.putBoolean(ARG_WAS_OPEN_FROM_EDITOR, fromEditor);
        setArguments(args);
    }

    public void setFromEditor(boolean b){
        fromEditor=b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read on every creation, while the selections below come back only when the
        // fragment is rebuilt from saved state.
        final Bundle arguments = getArguments();
        processParams = (AlbumProcessParams)arguments.getSerializable(ARG_PARAMS);
        wasOpenedFromEditor = arguments.getBoolean(ARG_WAS_OPEN_FROM_EDITOR);

        if (savedInstanceState != null) {
            treeCreationTimeRaw = savedInstanceState.getString(SAVE_TREE_CREATION_TINE);
            selectedCategoryId = savedInstanceState.getString(SAVE_CATEGORY_ID);
            selectedTheme = (AlbumTheme)savedInstanceState.getSerializable(SAVE_SELECTED_THEME);
            selectedDesignId = savedInstanceState.getString(SAVE_CURRENT_DESIGN);
            // Restoring the stack keeps the user on the screen they left and keeps the Back
            // history intact.
            screenStack = (ThemeScreenStack)savedInstanceState.getSerializable(SAVE_CURRENT_SCREEN_STACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater,
                R.layout.theme_fragment_layout,
                container,
                savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cancels media loads tagged with this fragment's TAG and any pending catalog request, so
        // no callback reaches views that are being torn down.
        getApp().getMediaSource().cancelByTag(TAG);
        cancelThemesRequest();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the design preview's media while paused. onResume sets it again through
        // refreshBookDesignView when the design screen is on top.
        releaseMediaPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume, and any resume after designs was cleared, fetches the catalog. Later
        // resumes only redraw the design screen, whose preview was cleared in onPause.
        if (designs == null) {
            loadThemes();
        } else if (screenStack.peek() == ThemeScreenState.BOOK_DESIGN_STATE) {
            refreshBookDesignView();
        }
        getApp().getAnalytics().trackScreen("Album Theme Digest");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved fields match those restored in onCreate. Designs, categories and the search
        // data are not saved.
        outState.putString(SAVE_TREE_CREATION_TINE, treeCreationTimeRaw);
        outState.putString(SAVE_CATEGORY_ID, selectedCategoryId);
        outState.putSerializable(SAVE_SELECTED_THEME, selectedTheme);
        outState.putString(SAVE_CURRENT_DESIGN, selectedDesignId);
        outState.putSerializable(SAVE_CURRENT_SCREEN_STACK, screenStack);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The indicator gets one step per character of the indicator description. Later screens
        // set its progress to the index of the letter T or B in that description.
        final String indicatorDesc = processParams.getIndicatorDesc();

        final LineIndicatorView indicator = view.findViewById(R.id.indicator);
        indicator.setPageCount(indicatorDesc.length());

        // From the editor, the content moves up to the top and the step indicator is hidden.
        if(wasOpenedFromEditor){
            FrameLayout mainContent = view.findViewById(R.id.main_content);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mainContent.getLayoutParams();
            mlp.topMargin = 0;
            mainContent.setLayoutParams(mlp);
            indicator.setVisibility(View.GONE);
        }
        // A view made again (Back to this screen) over a loaded catalog shows the stack top again.
        if (designs != null) {
            showScreenState(screenStack.peek());
        }
    }

    /**
     * Called by the pager adapter when a cover is tapped. It refreshes the category chips so the
     * bullet follows the new theme, and refreshes the menu so Next can become enabled.
     */
    @Override
    public void setSelectedTheme(AlbumTheme theme) {
        selectedTheme = theme;
        updateCategoryButtons(false);
        refreshOptionsMenu();
    }

    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        // Next is enabled on the design screen only once a design id is set, and on the covers
        // screen only once a theme is selected. On the category screen it is never enabled.
        final ThemeScreenState currentScreenState = screenStack.peek();
        final boolean isEnabled = (currentScreenState == ThemeScreenState.BOOK_DESIGN_STATE && selectedDesignId != null)
            || (currentScreenState == ThemeScreenState.COVERS_STATE && selectedTheme != null);
        menuItem.setEnabled(isEnabled);
    }

    /**
     * Requests the catalog for the current book parameters and, on the main thread, turns it into
     * designs, search data, the aspect ratio, the initial design selection and the screen to show.
     * Every failure path leaves designs as it was, so a failed first load is retried on the next
     * resume.
     */
    private void loadThemes() {
        Loggy.error("ThemeFragment", "startAlbumThemesRequest()");
        cancelThemesRequest();

        // The API kind is read once and used both for the request and for building categories, so
        // the two always agree.
        final ThemeApiKind useApiKind = getApp().getSettings().themeApiKind.read();
        final Single<CatalogResponse> query = getApp().getProtocol().requestAlbumThemes(processParams.getEventToken(),
            processParams.getFormatId(),
            processParams.getDesignType(),
            processParams.isRtl(),
            processParams.getLayoutId(),
            wasOpenedFromEditor,
            useApiKind);
        // The result is observed on the Android main thread because the callback updates views and
        // fragment fields.
        requestDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, query, null, null)
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe((r) -> {
                requestDisposable = null;
                hideLoader2();

                final CatalogResponse.CatalogData data = r.getPayload();
                final BookTreeV3 tree = data.getTreeMessage();
                // Every category is built from this tree, so the response is unusable without it.
                // A toast is shown and the method stops before designs or the selections are
                // touched.
                if (tree == null) {
                    Loggy.error("ThemeFragment", "startAlbumThemesRequest: preview is null");
                    reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
                    return;
                }

                if (getApp().getSettings().coffeeTableTestDesigns.getValue()) {
                    data.buildDesigns();
                }

                // V5 responses carry designs, each with its own categories. Each category is built
                // with an empty extra theme list, and categories that end up with no cover themes
                // are dropped. A design may still be left with no categories.
                if (useApiKind == ThemeApiKind.V5) {
                    designs = Optional.ofNullable(data.getDesignsNew()).orElseGet(ArrayList::new).stream()
                        .map(design ->
                            new Design(design,
                                Optional.ofNullable(design.getCategories()).orElseGet(ArrayList::new).stream()
                                    .map(category -> new AlbumThemeCategory(getApp(), category, Collections.emptyList(), tree, useApiKind))
                                    .filter(category -> !category.getCoverThemes().isEmpty())
                                    .collect(Collectors.toCollection(ArrayList::new))))
                        .collect(Collectors.toCollection(ArrayList::new));
                    searchChips = SearchChips.fromResponse(data.getSearchChips());
                } else {
                    // Older responses carry one flat category list plus one shared theme list,
                    // which every category receives. Categories left without cover themes are
                    // dropped, and an empty result is reported as an error.
                    final ArrayList<AlbumThemeCategory> categories = Optional.ofNullable(data.getCategories()).orElseGet(ArrayList::new).stream()
                        .map(category -> new AlbumThemeCategory(getApp(), category, ((List<CatalogResponse.Theme>)Optional.ofNullable(data.getThemes()).orElseGet(ArrayList::new)), tree, useApiKind))
                        .filter(category -> !category.getCoverThemes().isEmpty())
                        .collect(Collectors.toCollection(ArrayList::new));
                    if (categories.isEmpty()) {
                        Loggy.error("ThemeFragment", "startAlbumThemesRequest: no category left");
                        reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
                        return;
                    }
                    // The flat categories are wrapped in a single design with the default id,
                    // empty text fields and no media, so both API kinds end up as a list of
                    // designs.
                    designs = new ArrayList<>(Collections.singletonList(new Design(Design.defaultId, "", "", "", "", categories, new ArrayList<Media>(), null)));
                    searchChips = SearchChips.EMPTY;
                }

                // Only the V5 path can reach here with no designs, since the other path always
                // builds exactly one.
                if (designs.isEmpty()) {
                    Loggy.error("ThemeFragment", "startAlbumThemesRequest: no design found");
                    reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
                    return;
                }

                // The index is rebuilt from the fresh designs, so search never refers to themes of
                // an earlier load.
                searchIndex = SearchIndex.fromDesigns(designs);

                Loggy.error("ThemeFragment", "startAlbumThemesRequest:"
                    + "\n- designs: " + designs
                    + "\n- search.chips: " + searchChips);
                // Runs the fixed sample queries on every load, for logging only.
                searchIndex.logSearchTest(getApp().getFuzzySearch());

                // Kept for the theme-change flow, which receives it when the theme is applied from
                // the editor.
                treeCreationTimeRaw = data.getCreationTime();
                final double devAspectRatio = data.getAspectRatio();
                // A ratio of 0 from the response means none was given. The fallback reads the
                // first cover theme of the first category found across the designs. The filters
                // above keep only categories with at least one cover theme.
                if (devAspectRatio == 0) {
                    aspectRatio = designs.stream()
                        .flatMap(design -> design.getCategories().stream())
                        .findFirst().get()
                        .getCoverThemes().get(0).getPreview().getFrontRect().toSize().getAspectRatio();
                } else {
                    aspectRatio = devAspectRatio;
                }

                // A restored design id is kept. Otherwise, from the editor the design that
                // contains the book's current theme is chosen; outside the editor a design is
                // chosen automatically only when there is exactly one. With several designs the id
                // stays null and the design screen asks the user.
                if (selectedDesignId == null) {
                    if (wasOpenedFromEditor) {
                        selectedDesignId = findDesignIdForTheme(processParams.getThemeId());
                    } else {
                        if (designs.size() == 1) {
                            selectedDesignId = designs.get(0).getId();
                        }
                    }
                }
                // Derives categories for that design now, because the screen choice below reads
                // their count. A null id yields an empty list.
                setCategoriesForDesign(selectedDesignId);

                // A restored stack reopens its top screen, while a fresh one picks the first
                // screen. Outside the editor, one design with three categories shows
                // CATEGORY_STATE, and one design with one category shows COVERS_STATE.
                final ThemeScreenState currentState = screenStack.peek();
                if (currentState == ThemeScreenState.UNINITIALIZED) {
                    if (wasOpenedFromEditor) {
                        // Pre-selects the book's current theme when the selected design contains
                        // it; otherwise selectedTheme becomes null.
                        selectedTheme = findThemeById(processParams.getThemeId());
                        showScreenState(ThemeScreenState.COVERS_STATE);
                    } else {
                        if (designs.size() > 1) {
                            showScreenState(ThemeScreenState.BOOK_DESIGN_STATE);
                        } else {
                            if (categories.size() > 1) {
                                showScreenState(ThemeScreenState.CATEGORY_STATE);
                            } else {
                                showScreenState(ThemeScreenState.COVERS_STATE);
                            }
                        }
                    }
                } else {
                    showScreenState(currentState);
                }
            }, (ex) -> {
                // On failure the loader is hidden and a generic error is shown. designs is left
                // unchanged.
                Loggy.errorThrowable("ThemeFragment", "error while getting list of themes ", ex);
                requestDisposable = null;
                hideLoader2();
                showDefaultError();
            });
    }

    /**
     * Disposing stops delivery of the pending result. The reference is cleared so later calls do
     * nothing.
     */
    private void cancelThemesRequest() {
        if (requestDisposable != null) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }

    /**
     * getView is null once the view is destroyed, in which case there is nothing to release.
     */
    private void releaseMediaPreview() {
        final View view = getView();
        if (view != null) {
            final MediaImageView preview = view.findViewById(R.id.image_preview);
            preview.clearAdapter();
        }
    }

    /**
     * Shows a screen by pushing it onto the stack, setting the title and toggling which containers
     * are visible, then redrawing that screen from the shared fields. The push must come before
     * onViewReady because the title is chosen from the stack top. Does nothing when there is no
     * view.
     */
    public final void showScreenState(ThemeScreenState state) {
        final View v = getView();
        if (v == null) {
            return;
        }

        final View designContent = v.findViewById(R.id.design_content);
        final View mainContent  = v.findViewById(R.id.main_content);
        final View categoryContent  = v.findViewById(R.id.category_list);
        final View coverPreviewWrapper = v.findViewById(R.id.horizontal_list);

        screenStack.push(state);
        onViewReady();
        switch (state) {
            // The design screen uses its own container. The category and cover screens share the
            // main container and switch between the category grid and the cover pager inside it.
            case BOOK_DESIGN_STATE:
                designContent.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);

                refreshBookDesignView();
                break;
            case CATEGORY_STATE:
                designContent.setVisibility(View.GONE);
                mainContent.setVisibility(View.VISIBLE);
                categoryContent.setVisibility(View.VISIBLE);
                coverPreviewWrapper.setVisibility(View.GONE);

                refreshCategoryView();
                break;
            case COVERS_STATE:
                designContent.setVisibility(View.GONE);
                mainContent.setVisibility(View.VISIBLE);
                categoryContent.setVisibility(View.GONE);
                coverPreviewWrapper.setVisibility(View.VISIBLE);

                refreshCoversView();
                break;
            // No containers change here; only a log line is written.
            case UNINITIALIZED:
            default:
                Loggy.info("ThemeFragment", "Unknown screen state to change: " + state);
                break;
        }
    }

    /**
     * Redraws the category grid for the selected design. Progress is the position of T in the
     * indicator description, so a description whose second character is T gives step 1.
     */
    public final void refreshCategoryView() {
        final View v = getView();
        if (v == null) {
            return;
        }

        final String indicatorDesc = processParams.getIndicatorDesc();
        final LineIndicatorView indicator = v.findViewById(R.id.indicator);
        indicator.setProgress(indicatorDesc.indexOf("T"));

        // Categories are derived again because the design may have changed through the vertical
        // design bar since the last draw.
        setCategoriesForDesign(selectedDesignId);
        showCategories(categories);
        showDesignButtons();

        refreshOptionsMenu();
    }

    /**
     * Redraws the cover pager for the selected design. The category grid adapter is rebuilt as
     * well, even though the grid is hidden on this screen.
     */
    public final void refreshCoversView() {
        final View v = getView();
        if (v == null) {
            return;
        }

        final String indicatorDesc = processParams.getIndicatorDesc();
        final LineIndicatorView indicator = v.findViewById(R.id.indicator);
        indicator.setProgress(indicatorDesc.indexOf("T"));

        // The old pager adapter is dropped first; bindThemePager installs a new one for the
        // current design.
        final UltraViewPager pager = getView().findViewById(R.id.pager);
        pager.setAdapter(null);

        setCategoriesForDesign(selectedDesignId);
        showCategories(categories);
        showDesignButtons();

        bindThemePager();
        refreshOptionsMenu();
    }

    /**
     * Stores the list as the fragment's categories and attaches a new grid adapter built from it
     * and the current settings. Tapping a category opens its covers through selectCategory. It
     * does not check for a missing view, so it is only called from refresh methods that already
     * did.
     */
    private void showCategories(ArrayList<AlbumThemeCategory> categories) {
        this.categories = categories;

        final View v = getView();
        final RecyclerView recyclerView = v.findViewById(R.id.category_list);
        setupCoversGrid(recyclerView);
        final AppSettings appSettings = getApp().getSettings();
        // These settings flags and params are passed straight to the adapter, which decides how
        // they affect the grid.
        final boolean usePeltedor = appSettings.peltedorEnabled.getValue();
        final boolean peltedorTestMode = appSettings.peltedorTestMode.getValue();
        final PeltedorParam peltedorCategories = appSettings.peltedorThemeCategories.read();
        final String gdprUserId = appSettings.getUserId();
        final CategoryListAdapter adapter = new CategoryListAdapter(categories, processParams.getEventToken(),
            aspectRatio,
            processParams.isRtl(),
            usePeltedor,
            peltedorTestMode,
            peltedorCategories,
            gdprUserId,
            getMainActivity().getPageEditor(),
            getApp().getMediaSource(),
            new CategoryListAdapter.CategoryClickListener() {
                @Override
                public void onCategoryClick(String categoryId) {
                    selectCategory(categoryId);
                }
            });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lays the grid out in two columns. The header at position 0 and the item just past the last
     * category span both columns; every other position, one per category, takes half a row. With
     * four categories, positions 0 and 5 are full width and positions 1 to 4 form two rows of two.
     */
    public final void setupCoversGrid(RecyclerView recyclerView) {
        final int spanCount = 2;
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
        // The first item and the one after the last category take the full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The count is read on every call through getCategories, so the layout follows the
                // list even after categories is replaced.
                final int lastIndex = getCategories().size();
                if (position == 0) {
                    return 2;
                }

                if ((lastIndex + 1) == position) {
                    return 2;
                }

                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Draws the design screen: it fills the horizontal button bar once, then shows the title,
     * subtitle, description and media of the selected design. With no design selected, the first
     * design is shown as a preview but selectedDesignId stays null, so Next stays disabled until a
     * button is tapped. An id that matches no design leaves the text and preview untouched.
     */
    public final void refreshBookDesignView() {
        final View v = getView();
        if (v == null) {
            return;
        }

        final String indicatorDesc = processParams.getIndicatorDesc();
        final LineIndicatorView indicator = v.findViewById(R.id.indicator);
        // Progress is the position of B in the indicator description.
        indicator.setProgress(indicatorDesc.indexOf("B"));

        final ButtonBarView designView = (ButtonBarView)getView().findViewById(R.id.design_holder);
        // Buttons and their listener are created only while the bar is empty, so later refreshes
        // keep the existing ones.
        if (!designView.hasButtons()) {
            final ArrayList<ButtonBarView.ButtonItem> buttonItems = new ArrayList<>();
            designs.forEach(design -> buttonItems.add(designView.new ButtonItem(design.getId(), design.getTitle())));
            designView.setItems(buttonItems);
            designView.setListener(new ButtonBarView.SelectionListener()  {
                @Override
                public void onSelected(String selectedItemId) {
                    // Tapping the current design again does nothing. A new id redraws this screen
                    // with that design.
                    if (!TextUtils.equals(selectedDesignId, selectedItemId)) {
                        for (Design design : designs) {
                            if (TextUtils.equals(design.getId(), selectedItemId)) {
                                selectedDesignId = design.getId();
                                refreshBookDesignView();
                            }
                        }
                    }
                }
            });
        }

        ArrayList<Media> mediaList = new ArrayList<>();
        final MediaImageView preview = v.findViewById(R.id.image_preview);
        final TextView description = (TextView)v.findViewById(R.id.design_description);
        final Design design;
        if (selectedDesignId != null) {
            design = designs.stream().filter(d -> TextUtils.equals(selectedDesignId, d.getId())).findFirst().orElse(null);
        } else {
            design = designs.get(0);
        }
        if (design != null) {
            final View previewHeader = v.findViewById(R.id.preview_design_header);
            previewHeader.setVisibility(View.VISIBLE);

            final TextView title = (TextView)v.findViewById(R.id.design_title);
            title.setText(design.getTitle());
            final View subTitleContainer = v.findViewById(R.id.design_subtitle_container);
            final TextView subTitle = (TextView)v.findViewById(R.id.design_subtitle);
            final String subTitleText = design.getSubTitle();
            subTitle.setText(subTitleText);
            // The subtitle row is hidden when the subtitle is null or empty.
            subTitleContainer.setVisibility(TextUtils.isEmpty(subTitleText) ? View.GONE : View.VISIBLE);

            final String descriptionText = design.getDescription();
            mediaList = design.getMediaList();

            description.setText(descriptionText);
            // The button bar highlight follows selectedDesignId, so with no selection nothing is
            // highlighted even though the first design is previewed.
            designView.setCurrentSelectedId(selectedDesignId);
            preview.setMedia(mediaList, getMainActivity().getAppServices().getThemesCache(), getMainActivity().isRtl());
            refreshOptionsMenu();
        }
    }

    /**
     * Rebuilds the chip row: an All chip first, then one chip per category in list order. Child
     * i+1 of the holder therefore always belongs to categories.get(i), an order
     * updateCategoryButtons depends on. The row is hidden when no category is selected or there is
     * at most one category, but it is still filled in the latter case.
     */
    private void populateCategoryButtons() {
        final View v = getView();
        if (v == null) {
            return;
        }

        final HorizontalScrollView scrollView = v.findViewById(R.id.scroll_view);


        if (selectedCategoryId != null) {
            final ViewGroup categories = v.findViewById(R.id.category_holder);
            categories.removeAllViews();

            if (this.categories.size() <= 1) {
                scrollView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
            }

            addAllCategoryButton(categories);
            for (final AlbumThemeCategory category : this.categories) {
                addCategoryButton(categories, category);
            }
            // Ends by highlighting the selected chip, scrolling it into view and moving the pager
            // to its page. The pager adapter must already be set at this point.
            refreshPageSelection(true);

        } else {
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the chip that selects the CATEGORY_ALL sentinel. It gets only a tint, never the bullet
     * used on category chips.
     */
    private void addAllCategoryButton(ViewGroup categories) {
        final View category = getLayoutInflater().inflate(R.layout.theme_category_button_layout,
                categories, false);

        final MaterialButton categoryButton = (MaterialButton) category.findViewById(R.id.category_button);
        final Resources resources = getResources();
        categoryButton.setText(resources.getString(R.string.category_all));

        if (TextUtils.equals(selectedCategoryId, "CATEGORY_ALL")) {
            setCategoryButtonActive(category, true);
        } else {
            setCategoryButtonState(category, false,false);
        }

        // Selecting All keeps the current theme and just moves the chips and the pager to the All
        // page.
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCategoryId = "CATEGORY_ALL";
                refreshPageSelection(false);
            }
        });

        categories.addView(category);
    }

    /**
     * Adds one category chip, highlighted when it is the selected category.
     */
    private void addCategoryButton(ViewGroup categories, final AlbumThemeCategory categoryItem) {
        final View category = getLayoutInflater().inflate(R.layout.theme_category_button_layout,
                categories, false);

        final MaterialButton categoryButton = (MaterialButton) category.findViewById(R.id.category_button);
        categoryButton.setText(categoryItem.getTitle());
        if (categoryItem.getId().equals(selectedCategoryId)) {
            setCategoryButtonState(category, true, false);
        } else {
            setCategoryButtonState(category, false, false);
        }

        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String id = categoryItem.getId();
                // A tap on the already selected chip is ignored. Otherwise the chips and pager
                // move to this category without scrolling the row.
                if (!id.equals(selectedCategoryId)) {
                    selectedCategoryId = id;
                    refreshPageSelection(false);
                }
            }
        });

        categories.addView(category);
    }

    /**
     * Called from the category grid. The chosen id carries into bindThemePager, which keeps it as
     * the active category when it belongs to the design.
     */
    private void selectCategory(final String categoryId) {
        selectedCategoryId = categoryId;
        showScreenState(ThemeScreenState.COVERS_STATE);
    }

    /**
     * Centres the chip horizontally in the row: scrollX is the chip's centre minus half the row
     * width. A chip with left 500 and width 100 in a 400-wide row gives 500 + 50 - 200 = 350. The
     * scroll runs 10 ms later and reads the chip's position at that time.
     */
    private void scrollCategoryIntoView(final View button) {
        final View v = getView();
        if (v != null && button != null) {
            final HorizontalScrollView scrollView = v.findViewById(R.id.scroll_view);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scrollX = button.getLeft() + button.getWidth() / 2 - scrollView.getWidth() / 2;
                    scrollView.smoothScrollTo(scrollX, 0);
                }
            }, 10);
        }
    }

    /**
     * Redraws the chips, turns the pager to the page of the selected category, then updates the
     * title, which on the covers screen is the category name. The cast assumes the pager holds the
     * adapter installed by bindThemePager.
     */
    private void refreshPageSelection(boolean forceScroll) {
        if (getView() != null) {
            updateCategoryButtons(forceScroll);
            if (selectedCategoryId != null) {
                final UltraViewPager pager = getView().findViewById(R.id.pager);
                PageCoverListAdapter pagerAdapter = (PageCoverListAdapter)pager.getAdapter();
                pager.setCurrentItem(pagerAdapter.getPositionOfCategory(selectedCategoryId));
            }
        }
        onViewReady();
    }

    /**
     * Recolours every chip and sets its bullet, relying on the holder order built by
     * populateCategoryButtons; it returns early when the holder has no chips yet. Each bullet is
     * computed from the selected design's themes for that category. With forceScroll set, the
     * selected chip is also scrolled into view.
     */
    private void updateCategoryButtons(boolean forceScroll) {
        final View v = getView();
        if (v == null) {
            return;
        }
        final ViewGroup categories = v.findViewById(R.id.category_holder);
        final boolean isCategoryAllSelected = TextUtils.equals(selectedCategoryId, "CATEGORY_ALL");

        View category = categories.getChildAt(0);
        if (category == null) {
            Loggy.info("ThemeFragment", "Not found category button");
            return;
        }
        setCategoryButtonActive(category, isCategoryAllSelected);

        for (int i = 0; i < this.categories.size(); i++) {
            category = categories.getChildAt(i + 1);
            AlbumThemeCategory categoryItem = this.categories.get(i);
            ArrayList<AlbumTheme> themes = getThemesOfCategory(categoryItem.getId());
            // contains uses equals, so whether a category holds the selected theme depends on how
            // AlbumTheme compares.
            boolean containTheme = themes.contains(selectedTheme);

            // The All chip was handled above. Here a category chip counts as selected only when
            // its id equals selectedCategoryId.
            if (selectedCategoryId.equals(categoryItem.getId())) {
                setCategoryButtonState(category, true, containTheme);
                if (forceScroll) {
                    scrollCategoryIntoView(category);
                }
            } else {
                setCategoryButtonState(category, false, containTheme);
            }
        }
    }

    private void setCategoryButtonActive(View category, boolean isActive) {
        if (category == null) {
            return;
        }
        final MaterialButton categoryButton = (MaterialButton) category.findViewById(R.id.category_button);
        if (isActive) {
            categoryButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(getContext(), ColorIds.categorySelected));
        } else {
            categoryButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(getContext(), ColorIds.categoryUnselected));
        }
    }

    /**
     * Sets the chip tint, and shows the bullet only on an unselected chip whose category holds the
     * selected theme while a theme is selected. If the theme is in categories A and B and A is
     * selected, only B shows the bullet.
     */
    private void setCategoryButtonState(View category, boolean selected, boolean containTheme) {
        if (category == null) {
            return;
        }
        final MaterialButton categoryButton = (MaterialButton) category.findViewById(R.id.category_button);
        final View chosenPoint = category.findViewById(R.id.chosen_bullet);
        if (selected) {
            categoryButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(getContext(), ColorIds.categorySelected));
        } else {
            categoryButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(getContext(), ColorIds.categoryUnselected));
        }

        if (containTheme && !selected) {
            chosenPoint.setVisibility(selectedTheme != null ? View.VISIBLE : View.GONE);
        } else {
            chosenPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Required by the page-change listener interface; only page selection is acted on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Tells the adapter which page is current and recolours the chips with scrolling, so the
     * matching chip comes into view. When the page's list already exists, its theme highlights are
     * refreshed too.
     */
    @Override
    public void onPageSelected(int i) {
        final UltraViewPager pager = getView().findViewById(R.id.pager);
        PageCoverListAdapter adapter = (PageCoverListAdapter) pager.getAdapter();
        adapter.selectPage(i);

        updateCategoryButtons(true);

        RecyclerView pageView = adapter.getPageView(i);
        if (pageView != null) {
            adapter.updateSelectedThemes(pageView);
        }
    }

    /**
     * Builds the cover pager for the selected design. It first resolves the theme to show (the
     * current selection, or else the book's theme from the launch parameters) and the first
     * category that contains it. The active category is the selected one if it belongs to this
     * design, else the theme's category, else the first category. With no categories at all, it
     * stops without touching the pager.
     */
    private void bindThemePager() {
        categories = getCategoriesForDesign(selectedDesignId);

        final String albumThemeId = selectedTheme == null ? processParams.getThemeId() : selectedTheme.getId();
        final Pair<AlbumThemeCategory, AlbumTheme> albumThemePair;


        if (TextUtils.isEmpty(albumThemeId)) {
            albumThemePair = null;
        } else {
            // Searches the categories in order and takes the first one containing the id, so a
            // theme placed in several categories resolves to the earliest.
            albumThemePair = categories.stream().map(category -> {
                final AlbumTheme theme = category.getCoverThemes().stream()
                        .filter(coverTheme -> TextUtils.equals(albumThemeId, coverTheme.getId()))
                        .findFirst().orElse(null);
                if (theme != null) {
                    return Pair.create(category, theme);
                } else {
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .findFirst().orElse(null);
        }
        // When the theme is found it replaces selectedTheme, so a theme given only by id in the
        // launch parameters becomes a real selection.
        if (albumThemePair != null) {
            selectedTheme = albumThemePair.second;
        }

        // Returns null both for an id outside this design and for CATEGORY_ALL, so both cases fall
        // back below.
        AlbumThemeCategory activeCategory = getSelectedCategory();
        if (activeCategory == null) {
            if (albumThemePair != null) {
                activeCategory = albumThemePair.first;
            } else if (categories.size() > 0) {
                Loggy.error("ThemeFragment", "processGetCategoriesResponce: neither current category nor album's one - let's use the first category");
                activeCategory = categories.get(0);
            } else {
                Loggy.error("ThemeFragment", "processGetCategoriesResponce: no categories at all - consider me gone");
                return;

            }
        }
        // The selected id moves to the active category unless it already matches or is
        // CATEGORY_ALL, which stays so the pager opens on the All page. With category X selected
        // and no theme found in a newly chosen design, X is not found and that design's first
        // category becomes selected.
        if (!TextUtils.equals(selectedCategoryId, activeCategory.getId()) && !TextUtils.equals(selectedCategoryId, "CATEGORY_ALL")) {
            Loggy.error("ThemeFragment", "processGetCategoriesResponce: adjust current category \""
                + activeCategory.getId() + "\" was: "
                + (selectedCategoryId != null ? "\"" + selectedCategoryId + "\"" : selectedCategoryId));
            selectedCategoryId = activeCategory.getId();
        }

        final UltraViewPager pagesView = (UltraViewPager)getView().findViewById(R.id.pager);
        pagesView.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        pagesView.setOnPageChangeListener(this);

        final AppSettings appSettings = getApp().getSettings();
        // The album type picks which settings parameter and which fallback token string configure
        // the pager adapter.
        final boolean isHaggadahAlbum = processParams.getAlbumType().equals("HAGGADAH");
        final boolean peltedorTestMode = appSettings.peltedorTestMode.getValue();
        final PeltedorParam peltedorParam = (isHaggadahAlbum ? appSettings.peltedorThemeCoversHaggadah : appSettings.peltedorThemeCovers).read().withFallbackToken(
                appSettings.peltedorEnabled.getValue(),
                isHaggadahAlbum
                        ? "PELTEDOR_TOKEN_HAGGADAH_PLACEHOLDER"
                        : "PELTEDOR_TOKEN_COVERS_PLACEHOLDER"
        );
        final boolean isRtl = processParams.isRtl();
        final String gdprUserId = getApp().getSettings().getUserId();
        // The pager's aspect ratio comes from the active category's first cover. That cover exists
        // because categories without cover themes were filtered out at load time.
        final double devAspectRatio = activeCategory.getCoverThemes().get(0).getPreview().getFrontRect().toSize().getAspectRatio();
        final PageCoverListAdapter pagerAdapter = new PageCoverListAdapter(devAspectRatio, isRtl, gdprUserId, processParams.getEventToken(), getMainActivity().getPageEditor(), peltedorTestMode, peltedorParam, fromEditor,this);
        pagesView.setAdapter(pagerAdapter);

        // The adapter must be set before the chips are built, because populateCategoryButtons ends
        // in refreshPageSelection, which reads the pager's adapter to find the category's page.
        populateCategoryButtons();
        updateCategoryButtons(true);
        pagesView.setCurrentItem(pagerAdapter.getPositionOfCategory(selectedCategoryId));

        refreshOptionsMenu();
    }

    /**
     * Shows the vertical design bar on the category and covers screens when there is more than one
     * design. It stays hidden when the screen came from the editor and the chooseDesignsForClosed
     * setting is off. Picking another design redraws whichever of those two screens is on top,
     * which re-derives categories and, on the covers screen, rebuilds the pager.
     */
    public final void showDesignButtons() {
        final View v = getView();
        if (v == null) {
            return;
        }

        final AppSettings settings = getApp().getSettings();
        final AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable(ARG_PARAMS);

        boolean isClosedAlbum = wasOpenedFromEditor && !settings.chooseDesignsForClosed.getValue();
        final boolean showButtonBar = !isClosedAlbum;

        final VertButtonBarView designViewContainer = (VertButtonBarView)v.findViewById(R.id.design_view_container);
        if (designs != null && designs.size() > 1 && showButtonBar) {
            designViewContainer.setVisibility(View.VISIBLE);
            final boolean showCoversPreview = getMainActivity().isCoverPreviewEnabled();
            final ArrayList<VertButtonBarView.ButtonItem> buttonItems = new ArrayList<>();
            // Each button gets two resource ids resolved from its design, one for each value of
            // the first argument, both depending on whether cover previews are enabled.
            designs.forEach(design -> buttonItems.add(designViewContainer.new ButtonItem(design.getId(), design.getTitle(), design.resolveResId(false, showCoversPreview), design.resolveResId(true, showCoversPreview))));
            designViewContainer.setButtons(buttonItems);
            designViewContainer.setCurrentSelectedId(selectedDesignId);
            designViewContainer.setListener(new VertButtonBarView.OnSelectListener() {
                @Override
                public void onSelected(String id) {
                    if (!TextUtils.equals(selectedDesignId, id)) {
                        selectedDesignId = id;
                        ThemeScreenState currentState = screenStack.peek();
                        if (currentState == ThemeScreenState.CATEGORY_STATE) {
                            refreshCategoryView();
                        } else if (currentState == ThemeScreenState.COVERS_STATE) {
                            refreshCoversView();
                        }
                    }
                }
            });
        } else {
            designViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for a cover theme with this id in the selected design only and returns the first one
     * found. Returns null for an empty id, no selected design or no match.
     */
    public final AlbumTheme findThemeById(String albumThemeId) {
        if (!TextUtils.isEmpty(albumThemeId)) {
            return getCategoriesForDesign(selectedDesignId).stream().map(cc -> {
                    final AlbumTheme theme = cc.getCoverThemes().stream()
                        .filter(coverTheme -> TextUtils.equals(albumThemeId, coverTheme.getId()))
                        .findFirst().orElse(null);
                    if (theme != null) {
                        return theme;
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        }
        return null;
    }

    /**
     * On the design screen, Next goes to the category grid when the selected design has more than
     * one category, otherwise straight to the covers. On the covers screen it applies the theme.
     * The category screen hides Next, so a click there is only logged.
     */
    @Override
    public void onNextClick() {
        ThemeScreenState currentScreenState = screenStack.peek();
        switch (currentScreenState) {
            case CATEGORY_STATE:
                Loggy.info("ThemeFragment", "Next button click on category tab (imposible)!");
                break;
            case COVERS_STATE:
                applySelectedTheme();
                break;
            case BOOK_DESIGN_STATE:
                if (getCategoriesForDesign(selectedDesignId).size() > 1) {
                    showScreenState(ThemeScreenState.CATEGORY_STATE);
                } else {
                    showScreenState(ThemeScreenState.COVERS_STATE);
                }
                break;
            case UNINITIALIZED:
            default:
                Loggy.info("ThemeFragment", "Unknown screen state: " + currentScreenState);
                break;
        }
    }

    /**
     * Applies the chosen cover and relies on selectedTheme being set; Next is enabled on the
     * covers screen only when a theme is selected. Picking the book's current theme again only
     * shows a warning.
     */
    private void applySelectedTheme() {
        String eventToken = processParams.getEventToken();
        getApp().getAnalytics().trackBookThemeSelected(eventToken, selectedTheme.getId());

        String newThemeId = selectedTheme.getId();
        String newThemeFolderId = selectedTheme.getCoverFolderId();
        Loggy.verbose("ThemeFragment","Selected Folder Id: "+newThemeFolderId);
        String oldThemeId = processParams.getThemeId();
        if (TextUtils.equals(newThemeId, oldThemeId)) {
            // The same theme was chosen again - show a warning
            showWarning(getString(R.string.theme_same_warning));
            return;
        }

        // From the editor, the change is applied through a flow that receives the stored tree
        // creation time. Its response is handled in onFxSaveTheme once the flow is dismissed.
        if (wasOpenedFromEditor) {
            new FlowAlbumThemeChange(this,
                processParams.getEventToken(),
                FlowAlbumThemeChange.Mode.APPLY_PURE,
                newThemeId,
                null,
                treeCreationTimeRaw) {
                @Override
                public void onDismiss() {
                    onFxSaveTheme(getResponse());
                }
            }.start();
        } else {
            // Reads where the selected design wants to go after the cover editor closes. The
            // result is null when designs is not loaded, no design matches or the design has no
            // custom settings.
            final String destinationScreenName = Optional.ofNullable(designs).orElseGet(ArrayList::new).stream()
                .filter(d -> TextUtils.equals(d.getId(), selectedDesignId))
                .findFirst()
                .map(Design::getCustomSettings)
                .map(AlbumCustomSettings::getCoverEditorOnClose)
                .orElse(null);

            // When the launch mode and that destination call for the full cover editor, the user
            // chooses between restarting the whole flow with the new theme and simply continuing
            // to the next screen.
            final boolean isCoverEditorExpected = AlbumCustomSettings.isFull(processParams.getCoverEditorMode(), destinationScreenName);
            if (isCoverEditorExpected) {
                showDialogWithTwoButtons(
                    getString(R.string.theme_apply_title),
                    getString(R.string.theme_apply_message),
                    getString(R.string.theme_apply_action),
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            // Clearing designs makes this fragment fetch the catalog again if it
                            // is resumed after the restart.
                            designs = null;
                            getScreenManager().restartFlow(processParams.withThemeId(newThemeId));
                        }
                    },
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            // Continuing passes the new theme id and its cover folder id on to the
                            // next screen.
                            getScreenManager().showNextScreen(ThemesFragment.this, processParams.withThemeId(newThemeId).withCoverThemeFolderId(newThemeFolderId));
                        }
                    });
            } else {
                getScreenManager().showNextScreen(ThemesFragment.this, processParams.withThemeId(newThemeId).withCoverThemeFolderId(newThemeFolderId));
            }
        }
    }

    @Override
    public void onNextDisabledClick() {
        showWarning(getString(R.string.theme_next_button_warning));
    }

    /**
     * Next is shown on the design and covers screens only.
     */
    @Override
    public boolean hasNextButton() {
        ThemeScreenState state = screenStack.peek();
        return state != ThemeScreenState.CATEGORY_STATE && state != ThemeScreenState.UNINITIALIZED;
    }

    /**
     * Drops the current screen and shows the one below it, returning true to consume Back; if
     * nothing is left it returns false so Back leaves the fragment. With BOOK_DESIGN_STATE under
     * COVERS_STATE this shows the design screen, while COVERS_STATE alone returns false with an
     * empty stack. Without a loaded catalog it navigates back through the screen manager instead.
     */
    @Override
    public boolean onBackPressed2() {
        screenStack.pop();
        ThemeScreenState state = screenStack.peek();
        if (state != ThemeScreenState.UNINITIALIZED) {
            if (designs == null) {
                getScreenManager().goBack();
            } else {
                showScreenState(state);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the toolbar title from the stack top. The covers title is the category name, and an
     * unknown state gets a single space.
     */
    @Override
    public void onViewReady() {
        ThemeScreenState state = screenStack.peek();
        String title;
        switch (state) {
            case BOOK_DESIGN_STATE:
                title = getString(R.string.design_title);
                break;
            case CATEGORY_STATE:
                title = getString(R.string.category_title);
                break;
            case COVERS_STATE:
                title = getCategoryTitle();
                break;
            case UNINITIALIZED:
            default:
                title = " ";
                break;
        }
        setToolbarTitle(title);
    }

    /**
     * Returns the selected category's title. When there is none or it is empty, CATEGORY_ALL gets
     * the all-themes string and anything else gets an invisible zero-width space.
     */
    public final String getCategoryTitle() {
        String title;
        AlbumThemeCategory category = getSelectedCategory();
        if (category != null) {
            title = category.getTitle();
        } else {
            title = null;
        }

        if (TextUtils.isEmpty(title)) {
            if (TextUtils.equals(selectedCategoryId, "CATEGORY_ALL")) {
                title = getResources().getString(R.string.these_all_themes_title);
            } else {
                title = "\u200B";
            }
        }
        return title;
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.flow_next);
    }

    /**
     * Same lookup as getCategoriesForDesign, but it stores the result. A null or unknown id and a
     * missing catalog all give an empty list.
     */
    private void setCategoriesForDesign(final String designId) {
        categories = Optional.ofNullable(designs).orElseGet(ArrayList::new).stream()
            .filter(design -> TextUtils.equals(designId, design.getId()))
            .findFirst()
            .map(Design::getCategories)
            .orElseGet(ArrayList::new);
    }

    /**
     * Returns the category list of the design with this id without changing any field; an empty
     * list when nothing matches.
     */
    private ArrayList<AlbumThemeCategory> getCategoriesForDesign(final String designId) {
        return Optional.ofNullable(designs).orElseGet(ArrayList::new).stream()
            .filter(design -> TextUtils.equals(designId, design.getId()))
            .findFirst()
            .map(Design::getCategories)
            .orElseGet(ArrayList::new);
    }

    /**
     * Returns the id of the first design whose themes include this id, or null for an empty id or
     * no match.
     */
    public final String findDesignIdForTheme(final String themeId) {
        if (TextUtils.isEmpty(themeId)) {
            return null;
        }
        return Optional.ofNullable(designs).orElseGet(ArrayList::new).stream()
            .filter(design -> {
                final AlbumTheme theme = design.getAllThemes().stream()
                    .filter(t -> TextUtils.equals(t.getId(), themeId))
                    .findFirst()
                    .orElse(null);
                return theme != null;
            })
            .findFirst()
            .map(Design::getId)
            .orElse(null);
    }

    @Override
    public AlbumTheme getSelectedTheme() {
        return selectedTheme;
    }

    /**
     * Returns the selected category id, which may be CATEGORY_ALL.
     */
    @Override
    public String getSelectedCategoryName() {
        return selectedCategoryId;
    }

    /**
     * Called by the pager adapter. Stores the id and refreshes the title, which on the covers
     * screen shows that category.
     */
    @Override
    public void setSelectedCategoryName(String categoryId) {
        selectedCategoryId = categoryId;
        onViewReady();
    }

    @Override
    public ArrayList<AlbumThemeCategory> getCategories() {
        return categories;
    }

    /**
     * Returns the cover themes of a category within the selected design: all of the design's
     * themes for CATEGORY_ALL, and an empty list when no design is selected or the category id is
     * unknown.
     */
    @Override
    public ArrayList<AlbumTheme> getThemesOfCategory(String categoryId) {
        final Design design = TextUtils.isEmpty(selectedDesignId) ? null : Optional.ofNullable(designs).orElseGet(ArrayList::new).stream()
            .filter(d -> TextUtils.equals(d.getId(), selectedDesignId))
            .findFirst()
            .orElse(null);
        if (design == null) {
            return new ArrayList<>();
        } else if (TextUtils.equals(categoryId, "CATEGORY_ALL")) {
            return design.getAllThemes();
        } else {
            return design.getCategories().stream()
                .filter(aCategory -> TextUtils.equals(aCategory.getId(), categoryId))
                .findFirst()
                .map(AlbumThemeCategory::getCoverThemes)
                .orElseGet(ArrayList::new);
        }
    }

    /**
     * Resolves selectedCategoryId against the current categories. Returns null for an empty id,
     * for CATEGORY_ALL unless a category carries that id, and for ids outside the list.
     */
    public AlbumThemeCategory getSelectedCategory() {
        if (TextUtils.isEmpty(selectedCategoryId)) {
            return null;
        }
        if (this.categories != null && this.categories.size() > 0) {
            for (AlbumThemeCategory category : this.categories) {
                if (selectedCategoryId.equals(category.getId())) {
                    return category;
                }
            }
        }

        return null;
    }

    /**
     * Handles the editor flow's result. Success moves on with no new parameters. An outdated tree
     * asks the user to confirm and then reloads the catalog, which brings a fresh tree creation
     * time. Any other failure is reported.
     */
    private void onFxSaveTheme(SmartbookResponse success) {
        if (success.isSuccess()) {
            getScreenManager().showNextScreen(this, null);
        } else if (TextUtils.equals("ERROR_TREE_OUTDATED", success.getErrorMessage())) {
            showDialogWithSubtitle(getString(R.string.theme_outdate_error_title),
                getString(R.string.theme_outdate_error_subtitle),
                getString(R.string.theme_outdate_error_ok),
                null,
                () -> {
                    // The reload keeps designs and the selections. loadThemes replaces the catalog
                    // data and shows the current stack top again.
                    Loggy.error("ThemeFragment", "onNextButtonClick: conflict - reload");
                    loadThemes();
                }, null);
        } else {
            reportError(ErrorUIType.UI, RequestType.SEND_DATA, success, null, null);
        }
    }
}
