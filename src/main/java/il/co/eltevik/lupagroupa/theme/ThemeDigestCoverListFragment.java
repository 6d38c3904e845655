/*
 * Lets the user pick an album cover theme from a catalog fetched over the network, and on Next
 * either applies it to an existing book tree or passes it on to the next screen. `onCreate` reads
 * the arguments or saved state, `onViewCreated` calls `loadThemes`, and the response flows through
 * `processCategoriesResponse`, then `buildDesignTabs` and `setupPager`, which fills a pager of
 * category pages and a row of category buttons. The fields `categoryId`, `currentDesign`,
 * `selectedTheme` and `categories` are shared state. Design tabs, button clicks, page swipes and
 * the adapter's callbacks all change these fields and then redraw the buttons, pager position and
 * toolbar title from them.
 */
package il.co.eltevik.lupagroupa.theme;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.tmall.ultraviewpager.UltraViewPager;

import io.reactivex.rxjava3.disposables.Disposable;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumThemeChange;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import il.co.eltevik.protocol.groupa.SmartbookResponse;
import app.settings.AppSettings;
import androidx.appcompat.content.res.AppCompatResources;
import reactive.Single;
import ui.TabView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Serves as both the pager's page listener and the `AlbumThemeSource` that `PageCoverListAdapter`
 * queries for categories, themes and the current selection.
 */
public class ThemeDigestCoverListFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener
        , PageCoverListAdapter.AlbumThemeSource {
    /**
     * Also used as the tag for media loads, which `onDestroyView` cancels by this tag.
     */
    public static final String TAG = "ThemeDigestCoverListFragment";

    /**
     * The ARG_ keys are written once by `setupArguments` and read in `onCreate`. The other keys
     * are written in `onSaveInstanceState`, and when state is restored they take precedence over
     * the arguments.
     */
    private static final String ARG_PARAMS = "ARG_PARAMS";
    private static final String SELECTED_THEME = "SELECTED_THEME";
    private static final String CATEGORY_ID = "CATEGORY_ID";
    private static final String TREE_CREATION_TINE = "TREE_CREATION_TINE";
    private static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    private static final String ARG_WAS_OPEN_FROM_EDITOR = "ARG_WAS_OPEN_FROM_EDITOR";
    private static final String ARG_CURRENT_DESIGN = "ARG_CURRENT_DESIGN";
    private static final String SAVE_CURRENT_DESIGN = "SAVE_CURRENT_DESIGN";
    /**
     * Not a bundle key but a value of `categoryId`: it marks the All button as selected and makes
     * `getThemesOfCategory` gather themes from every category.
     */
    private static final String CATEGORY_ALL = "CATEGORY_ALL";

    /**
     * Chooses the editor path in `onNextClick` and is also sent with the catalog request.
     */
    public boolean openedFromEditor;
    /**
     * Creation time of the tree from the last catalog response; it is handed to the theme change
     * flow and kept across state restore.
     */
    public String treeCreationTime;

    /**
     * Set by `loadThemes` and cleared either when the request finishes or by
     * `cancelThemesRequest`.
     */
    @Nullable
    public Disposable themesRequest;

    /**
     * Every catalog category that has at least one cover theme; `categories` is the subset shown
     * for the current design, and `designs` stays null until a response arrives.
     */
    public ArrayList<AlbumThemeCategory> allCategories;
    public ArrayList<CatalogResponse.Design> designs;
    public ArrayList<AlbumThemeCategory> categories;

    public AlbumProcessParams params;
    public String categoryId;
    /**
     * Id of the selected design tab; it comes from the arguments or from saved state, and tab
     * clicks change it.
     */
    public String currentDesign;

    public AlbumTheme selectedTheme;

    /**
     * Passed to the pager adapter only when `setupPager` builds it, so it must be set before that
     * to take effect.
     */
    public boolean swipeEnabled;

    /**
     * Returns the category id kept in `categoryId`.
     */
    @Override
    public String getSelectedCategoryName() {
        return categoryId;
    }

    /**
     * Only stores the id and refreshes the toolbar title; the buttons and pager position are not
     * changed here.
     */
    @Override
    public void setSelectedCategoryName(String categoryId) {
        this.categoryId = categoryId;
        onViewReady();
    }

    @Nullable
    @Override
    public AlbumTheme getSelectedTheme() {
        return selectedTheme;
    }

    /**
     * Three outcomes: picking the album's current theme only shows a warning; from the editor, the
     * theme is applied through a change flow; otherwise the next screen gets params carrying the
     * theme id and, except when a full custom cover flow is restarted, its cover folder id.
     */
    @Override
    public void onNextClick() {
        getApp().getAnalytics().trackBookThemeSelected(params.getEventToken(), selectedTheme.getId());

        String themeIdToSet = selectedTheme.getId();
        String coverFolderId = selectedTheme.getCoverFolderId();
        Loggy.verbose(TAG, "Selected Folder Id: " + coverFolderId);

        if (TextUtils.equals(themeIdToSet, params.getThemeId())) {
            showWarning(getString(StringIds2.sameThemeSelected));
        } else if (openedFromEditor) {
            // An ERROR_TREE_OUTDATED reply offers a reload, which calls `loadThemes` again and
            // thus fetches a fresh `treeCreationTime` for the next attempt; any other failure is
            // reported as a send error.
            Consumer<SmartbookResponse> changeCallback = change -> {
                if (change.isSuccess()) {
                    getScreenManager().showNext(ThemeDigestCoverListFragment.this, null);
                } else {
                    if (TextUtils.equals("ERROR_TREE_OUTDATED", change.getErrorMessage())) {
                        showDialogWithSubtitle(getString(StringIds2.treeOutdatedTitle), getString(StringIds2.treeOutdatedMessage), getString(StringIds2.treeOutdatedReload), null, () -> {
                            Loggy.debug(TAG, "onNextButtonClick: conflict - reload");
                            loadThemes();
                        }, null);
                    } else {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, change, null, null);
                    }
                }
            };
            // The flow carries `treeCreationTime` so the server can compare it with the tree's
            // age. The result is read only in `onDismiss`, when the flow closes.
            new FlowAlbumThemeChange(this, params.getEventToken(), FlowAlbumThemeChange.Mode.APPLY_PURE, themeIdToSet, null, treeCreationTime) {
                @Override
                public void onDismiss() {
                    changeCallback.accept(getResponse());
                }
            }.start();
        } else {
            // If the cover editor mode is not full, navigation is direct. In full mode the user
            // chooses in a dialog: the first callback starts a new flow with only the theme id,
            // and the second continues like the direct path with the cover folder id as well.
            if (!AlbumCustomSettings.isFull(params.getCoverEditorMode())) {
                getScreenManager().showNext(this, params.withThemeId(themeIdToSet).withCoverThemeFolderId(coverFolderId));
            } else {
                showDialogWithTwoButtons(getString(StringIds2.customCoverTitle), getString(StringIds2.customCoverMessage), getString(StringIds2.customCoverConfirm)
                        , new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                getScreenManager().startFlow(params
                                        .withThemeId(themeIdToSet));
                            }
                        }
                        , new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                getScreenManager().showNext(ThemeDigestCoverListFragment.this
                                        , params
                                                .withThemeId(themeIdToSet)
                                                .withCoverThemeFolderId(coverFolderId));
                            }
                        }
                );
            }
        }
    }

    /**
     * Must run before the fragment is created, because `onCreate` reads these arguments without a
     * null check on the bundle.
     */
    public void setupArguments(AlbumProcessParams params, String categoryId, String currentDesign, boolean wasOpenedFromEditor) {
        Bundle extras = new Bundle();
        extras.putSerializable(ARG_PARAMS, params);
        extras.putString(ARG_CATEGORY_ID, categoryId);
        extras.putBoolean(ARG_WAS_OPEN_FROM_EDITOR, wasOpenedFromEditor);
        extras.putString(ARG_CURRENT_DESIGN, currentDesign);
        setArguments(extras);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentThemeDigestCoverList, container, savedInstanceState);
    }

    /**
     * Detaches the grid's span size lookup, cancels media loads tagged with `TAG`, and cancels the
     * catalog request, so a late response does not reach `setupPager`, which reads views from
     * `getView()`.
     */
    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            RecyclerView gridView = view.findViewById(LupaGroupResourceIds.coverGrid);
            if (gridView != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) gridView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.setSpanSizeLookup(null);
                }
            }
        }
        getApp().getMediaSource().cancelByTag(TAG);
        cancelThemesRequest();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for every new view, so a recreated view fetches the catalog again and rebuilds tabs
        // and buttons from scratch.
        loadThemes();
    }

    /**
     * `params` and `openedFromEditor` always come from the arguments. The category, design,
     * selected theme and tree time come from saved state when present, and otherwise the category
     * and design come from the arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (AlbumProcessParams) getArguments().getSerializable(ARG_PARAMS);
        openedFromEditor = getArguments().getBoolean(ARG_WAS_OPEN_FROM_EDITOR);
        if (savedInstanceState != null) {
            treeCreationTime = savedInstanceState.getString(TREE_CREATION_TINE);
            categoryId = savedInstanceState.getString(CATEGORY_ID);
            selectedTheme = (AlbumTheme) savedInstanceState.getSerializable(SELECTED_THEME);
            currentDesign = savedInstanceState.getString(SAVE_CURRENT_DESIGN);
        } else {
            categoryId = getArguments().getString(ARG_CATEGORY_ID);
            currentDesign = getArguments().getString(ARG_CURRENT_DESIGN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Album Themes Swiping");
    }

    /**
     * Called when the adapter changes the selection: it redraws the selection arrows without
     * scrolling, and `refreshOptionsMenu` makes `onMenuItemEnabled` re-check whether Next is
     * allowed.
     */
    @Override
    public void setSelectedTheme(AlbumTheme theme) {
        selectedTheme = theme;
        updateCategoryButtons(false);
        refreshOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TREE_CREATION_TINE, treeCreationTime);
        outState.putString(CATEGORY_ID, categoryId);
        outState.putSerializable(SELECTED_THEME, selectedTheme);
        outState.putString(SAVE_CURRENT_DESIGN, currentDesign);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onMenuItemEnabled(MenuItem nextMenuItem) {
        // Next is enabled only once a theme is selected.
        if (selectedTheme != null) {
            nextMenuItem.setEnabled(true);
        } else {
            nextMenuItem.setEnabled(false);
        }
    }

    /**
     * Requests the V3 catalog for this event, format, design type, direction and layout. On
     * success the response goes to `processCategoriesResponse`, and `doFinally` clears
     * `themesRequest` whether the request succeeds, fails or is disposed.
     */
    public final void loadThemes() {
        ThemeApiKind apiKind = ThemeApiKind.V3;
        Single<CatalogResponse> single = Single.from(getApp().getProtocol().requestAlbumThemes(params.getEventToken(), params.getFormatId(), params.getDesignType(), params.isRtl(), params.getLayoutId(), openedFromEditor, apiKind));
        themesRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, single, null, null)
                .doOnSuccess(r -> processCategoriesResponse(r, apiKind))
                .doFinally(() -> this.themesRequest = null)
                .subscribe();
    }

    @Override
    public ArrayList<AlbumThemeCategory> getCategories() {
        return categories;
    }

    /**
     * Stores the tree time, builds `allCategories` and then the tabs and pager. A missing tree
     * message, or a catalog where every category ends up with no cover themes, is reported as a
     * toast error and builds no UI. Example: three categories, one with zero cover themes, give
     * two entries in `allCategories`.
     */
    public final void processCategoriesResponse(CatalogResponse response, ThemeApiKind apiKind) {
        CatalogResponse.CatalogData data = response.getPayload();

        treeCreationTime = data.getCreationTime();
        BookTreeV3 m_themesMessage = data.getTreeMessage();
        ArrayList themesMessage = data.getThemes();
        if (m_themesMessage == null) {
            Loggy.debug(TAG, "processGetCategoriesResponce: m_themesMessage is null");
            reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
            return;
        }

        // A settings flag makes the response build its design list locally before it is read.
        if (getApp().getSettings().coffeeTableTestDesigns.getValue()) {
            data.buildDesigns();
        }
        designs = data.getDesigns();

        allCategories = data.getCategories().stream()
                .map(categoryData -> new AlbumThemeCategory(getApp(), categoryData, themesMessage, m_themesMessage, apiKind))
                .filter(category -> !category.getCoverThemes().isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));

        if (allCategories.isEmpty()) {
            Loggy.debug(TAG, "processGetCategoriesResponce: no category left");
            reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
        } else {
            buildDesignTabs();
            setupPager();
        }
    }

    /**
     * Shows tabs only when there are two or more designs. With exactly two, each tab takes half
     * the screen width, for example 540 px on a 1080 px screen. With three or more, tabs wrap
     * their content with a minimum width. With one or no designs the tab row is hidden.
     */
    public final void buildDesignTabs() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        LinearLayout designTabList = rootView.findViewById(LupaGroupResourceIds.designTabs);
        int size = designs != null ? designs.size() : 0;
        if (size > 1) {
            designTabList.setVisibility(View.VISIBLE);

            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int screenWidth = metrics.widthPixels;

            for (CatalogResponse.Design design : designs) {
                TabView tab = new TabView(getContext());

                tab.setTabId(design.getId());
                tab.setName(design.getTitle());
                // Clicking the tab that is already selected does nothing. Otherwise the pager
                // adapter is dropped first, then the design's categories are filtered and the
                // first one becomes current, so `setupPager` starts the new design on its first
                // category.
                tab.setOnButtonClickListener(v -> {
                    String tabId = tab.getTabId();
                    if (TextUtils.equals(currentDesign, tabId)) {
                        return;
                    }
                    currentDesign = tabId;
                    UltraViewPager pager = getView().findViewById(LupaGroupResourceIds.themePager);
                    pager.setAdapter(null);
                    updateDesignTabSelection();
                    categories = filterCategoriesForDesign(currentDesign);
                    categoryId = categories.get(0).getId();
                    setupPager();
                });
                tab.setMinWidth(size > 2);
                designTabList.addView(tab);
                tab.setLayoutParams(new LinearLayout.LayoutParams(
                        size == 2 ? screenWidth / 2 : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            updateDesignTabSelection();
        } else {
            designTabList.setVisibility(View.GONE);
        }
    }

    /**
     * Marks as selected only the tab whose id equals `currentDesign`; if none matches, no tab is
     * marked.
     */
    public final void updateDesignTabSelection() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        LinearLayout designTabList = rootView.findViewById(LupaGroupResourceIds.designTabs);
        for (int i = 0; i < designTabList.getChildCount(); i++) {
            TabView tab = (TabView) designTabList.getChildAt(i);
            if (TextUtils.equals(tab.getTabId(), currentDesign)) {
                tab.setSelected(true);
            } else {
                tab.setSelected(false);
            }
        }
    }

    /**
     * With no design list, every category is shown; an id that matches no design gives an empty
     * list and an error log.
     */
    public final ArrayList<AlbumThemeCategory> filterCategoriesForDesign(String designIdToFilter) {
        if (designs == null || designs.isEmpty()) {
            return allCategories;
        }

        CatalogResponse.Design filteredDesign = null;
        // No break, so if two designs share an id, the last one wins.
        for (CatalogResponse.Design design : designs) {
            if (TextUtils.equals(design.getId(), designIdToFilter)) {
                filteredDesign = design;
            }
        }
        if (filteredDesign == null) {
            Loggy.error(TAG, "unknown design: " + designIdToFilter);
            return new ArrayList<>();
        }

        // Cover family ids, matched with `hasCoverTheme`. Example: families [f1, f2], category A
        // holding f1 and f2, B holding f2: the stream yields A, A, B and `distinct` leaves [A, B].
        ArrayList<String> themeIdsToAdd = filteredDesign.getCoverFamilies();
        // The result follows the design's cover family order, one category for each first match.
        // distinct drops a category already added for an earlier cover family.
        return themeIdsToAdd.stream().flatMap(themeId -> allCategories.stream().filter(category -> category.hasCoverTheme(themeId))).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Refilters `categories` for the current design, settles `selectedTheme` and `categoryId`,
     * then builds a new pager adapter and the category buttons and moves to the current category's
     * page.
     */
    public final void setupPager() {
        categories = filterCategoriesForDesign(currentDesign);
        //determine selected category and select it
        //we may need to change selection in case
        //album's selected theme and current category do not match
        Pair<AlbumThemeCategory, AlbumTheme> albumCategoryAndTheme = null;
        // Finds the first category in the filtered list that holds the album's current theme; when
        // found, that theme replaces any restored `selectedTheme`.
        if (!TextUtils.isEmpty(params.getThemeId())) {
            albumCategoryAndTheme = categories.stream().map(category -> {
                AlbumTheme theme = category.getCoverThemes().stream().filter(t -> TextUtils.equals(params.getThemeId(), t.getId())).findFirst().orElse(null);
                return theme != null ? Pair.create(category, theme) : null;
            }).filter(Objects::nonNull).findFirst().orElse(null);
        }
        if (albumCategoryAndTheme != null) {
            selectedTheme = albumCategoryAndTheme.second;
        }
        // Order of preference: the category in `categoryId` if it is in the filtered list, then
        // the category of the album's theme, then the first category.
        AlbumThemeCategory selectedCategory = findSelectedCategory();
        if (selectedCategory == null) {
            if (albumCategoryAndTheme != null) {
                //album's category detected, select it
                selectedCategory = albumCategoryAndTheme.first;
            } else {
                //selecting first one
                if (categories.size() > 0) {
                    Loggy.debug(TAG, "processGetCategoriesResponce: neither current category nor album's one - let's use the first category");
                } else {
                    Loggy.debug(TAG, "processGetCategoriesResponce: no categories at all - consider me gone");
                }
                selectedCategory = categories.get(0);
            }
        }

        // The All choice survives even though `findSelectedCategory` never matches it. Example:
        // `categoryId` is "x", which is not in the list, and the album theme sits in "B", so
        // `categoryId` becomes "B".
        if (!TextUtils.equals(categoryId, selectedCategory.getId()) && !TextUtils.equals(categoryId, CATEGORY_ALL)) {
            // adjust category
            Loggy.debug(TAG, "processGetCategoriesResponce: adjust current category \"" + selectedCategory.getId() + "\" was: " + (categoryId != null ? "\"" + categoryId + "\"" : null));
            categoryId = selectedCategory.getId();
        }

        // One aspect ratio for every page, taken from the front rect of the first theme of the
        // first category in the unfiltered list.
        double previewRatio = allCategories.get(0).getCoverThemes().get(0).getPreview().getFrontRect().toSize().getAspectRatio();
        View view = getView();
        final UltraViewPager pager = view.findViewById(LupaGroupResourceIds.themePager);
        pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        pager.setOnPageChangeListener(this);
        AppSettings appSettings = getApp().getSettings();
        // For the HAGGADAH album type, both the Haggadah-specific covers setting and that
        // variant's fallback token are chosen; `getAlbumType` must not be null here.
        boolean isHg = params.getAlbumType().equals("HAGGADAH");
        boolean peltedorTestMode = appSettings.peltedorTestMode.getValue();
        PeltedorParam peltedorParam = (isHg ? appSettings.peltedorThemeCoversHaggadah : appSettings.peltedorThemeCovers).read()
                .withFallbackToken(appSettings.peltedorEnabled.getValue(), isHg
                                ? "YOUR_PELTEDOR_HAGGADAH_TOKEN"
                                : "YOUR_PELTEDOR_TOKEN"
                );
        // The adapter gets this fragment as its theme source, so it reads categories, themes and
        // the selection back through the methods here.
        PageCoverListAdapter coverListPagerAdapter = new PageCoverListAdapter(previewRatio, params.isRtl(), getApp().getSettings().getUserId(), params.getEventToken(), getMainActivity().getPageEditor(), peltedorTestMode, peltedorParam, swipeEnabled, this);
        pager.setAdapter(coverListPagerAdapter);
        // Buttons must be rebuilt before they are styled, and the page index is looked up only
        // after the adapter is set.
        rebuildCategoryButtons();
        updateCategoryButtons(true);
        int selectedIndex = coverListPagerAdapter.getPositionOfCategory(categoryId);
        pager.setCurrentItem(selectedIndex);

        refreshOptionsMenu();
    }

    /**
     * Redraws selection colours and arrows from `categoryId` and `selectedTheme`. It depends on
     * `rebuildCategoryButtons` putting the All button at child 0 and category i at child i + 1.
     */
    public final void updateCategoryButtons(boolean needScroll) {
        View view = getView();
        if (view == null) {
            return;
        }

        ViewGroup container = view.findViewById(LupaGroupResourceIds.categoryContainer);
        boolean isAllTabSelected = TextUtils.equals(categoryId, CATEGORY_ALL);
        View allTabButtonView = container.getChildAt(0); //the first view is always ALL tab
        if (allTabButtonView != null) {
            tintCategoryButton(allTabButtonView, isAllTabSelected);
        } else {
            Loggy.error(TAG, "Not found category button");
            return;
        }

        for (int i = 0; i < categories.size(); i++) {
            View child = container.getChildAt(i + 1);
            AlbumThemeCategory category = categories.get(i);
            // Rebuilds the theme list for each category on every call; the result decides whether
            // this button shows the arrow.
            boolean hasSelectedThumb = getThemesOfCategory(category.getId()).contains(selectedTheme);
            if (categoryId.equals(category.getId())) {
                styleCategoryButton(child, true, hasSelectedThumb);
                if (needScroll) {
                    scrollButtonIntoView(child);
                }
            } else {
                styleCategoryButton(child, false, hasSelectedThumb);
            }
        }
    }

    /**
     * Changes only the background tint and leaves any arrow untouched; the All button relies on
     * this.
     */
    public final void tintCategoryButton(View button, boolean selected) {
        if (button != null) {
            MaterialButton mb = button.findViewById(LupaGroupResourceIds.categoryButton);
            if (selected) {
                mb.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.categorySelected));
            } else {
                mb.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.categoryDefault));
            }
        }
    }

    /**
     * The arrow appears only on a button that is not selected, whose category holds the selected
     * cover, and only while a theme is selected.
     */
    public final void styleCategoryButton(View button, boolean selected, boolean hasSelectedCover) {
        if (button != null) {
            MaterialButton mb = button.findViewById(LupaGroupResourceIds.categoryButton);
            View arrow = button.findViewById(LupaGroupResourceIds.categoryIndicator);
            if (selected) {
                mb.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.categorySelected));
            } else {
                mb.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.categoryDefault));
            }
            if (hasSelectedCover && !selected) {
                arrow.setVisibility(selectedTheme != null ? View.VISIBLE : View.GONE);
            } else {
                arrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Centres the button in the scroll view. Example: left 600, width 200, scroll view width 1000
     * gives 600 + 100 - 500 = 200. The sizes are read inside the posted runnable, not when this is
     * called.
     */
    public final void scrollButtonIntoView(View child) {
        View rootView = getView();
        if (rootView == null || child == null) {
            return;
        }

        HorizontalScrollView scrollView = rootView.findViewById(LupaGroupResourceIds.categoryScrollView);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int offset = child.getLeft() + (child.getWidth() / 2) - scrollView.getWidth() / 2;
                scrollView.smoothScrollTo(offset, 0);
            }
        }, 10);
    }

    /**
     * Replaces all buttons with an All button followed by one per category, and hides the row when
     * there is at most one category. If `categoryId` is still null, nothing is rebuilt and the row
     * is hidden.
     */
    public final void rebuildCategoryButtons() {
        View view = getView();
        if (view == null) {
            return;
        }
        ViewGroup titleScrollWrapper = view.findViewById(LupaGroupResourceIds.categoryScrollView);
        int size;
        if (categoryId != null) {
            ViewGroup container = view.findViewById(LupaGroupResourceIds.categoryContainer);
            //remove all previous buttons
            container.removeAllViews();
            size = categories.size();
            if (size <= 1) {
                //for a single category hide the buttons: there is nothing to select
                titleScrollWrapper.setVisibility(View.GONE);
            } else {
                titleScrollWrapper.setVisibility(View.VISIBLE);
            }

            addAllCategoriesButton(container);

            for (AlbumThemeCategory category : categories) {
                addCategoryButton(container, category);
            }
            // Restyles the new buttons with scrolling, moves the pager to the current category and
            // updates the title.
            refreshViews(true);
        } else { //category not yet selected
            titleScrollWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the themes to show for a category id, or for all categories when the id is
     * `CATEGORY_ALL`.
     */
    @Override
    public ArrayList<AlbumTheme> getThemesOfCategory(String categoryId) {
        ArrayList<AlbumTheme> categoryThumbs = new ArrayList<>();

        ArrayList<String> themeIdsToAdd = null;
        // With a design list, only themes whose cover family is listed by the design matching
        // `currentDesign` are kept; if no design matches, the family list stays empty and nothing
        // is returned.
        if (designs != null) {
            themeIdsToAdd = new ArrayList<>();
            for (CatalogResponse.Design design : designs) {
                if (TextUtils.equals(design.getId(), currentDesign)) {
                    themeIdsToAdd = design.getCoverFamilies();
                }
            }
        }

        if (designs != null) {
            for (int i = 0; i < categories.size(); i++) {
                AlbumThemeCategory category = categories.get(i);
                if (TextUtils.equals(categoryId, CATEGORY_ALL)) {
                    for (AlbumTheme theme : category.getCoverThemes()) {
                        // A family id listed twice adds a matching theme twice. Results run in
                        // category, then theme, then family order.
                        for (String themeId : themeIdsToAdd) {
                            if (TextUtils.equals(theme.getCoverFamily(), themeId)) {
                                categoryThumbs.add(theme);
                            }
                        }
                    }
                } else {
                    if (categoryId.equals(category.getId())) {
                        for (AlbumTheme theme : category.getCoverThemes()) {
                            for (String themeId : themeIdsToAdd) {
                                if (TextUtils.equals(theme.getCoverFamily(), themeId)) {
                                    categoryThumbs.add(theme);
                                }
                            }
                        }
                        // Stops at the first category with this id; the branch without designs
                        // instead collects from every category with that id.
                        break;
                    }
                }
            }
        } else {
            if (TextUtils.equals(categoryId, CATEGORY_ALL)) {
                for (AlbumThemeCategory category : categories) {
                    for (AlbumTheme theme : category.getCoverThemes()) {
                        categoryThumbs.add(theme);
                    }
                }
            } else {
                for (AlbumThemeCategory category : categories) {
                    if (TextUtils.equals(category.getId(), categoryId)) {
                        for (AlbumTheme theme : category.getCoverThemes()) {
                            categoryThumbs.add(theme);
                        }
                    }
                }
            }
        }
        return categoryThumbs;
    }

    /**
     * Clicking sets `CATEGORY_ALL` and refreshes without scrolling the button row; the button
     * starts styled with no arrow.
     */
    public final void addAllCategoriesButton(ViewGroup container) {
        View button = getLayoutInflater().inflate(StyleIds.itemCategoryButton, container, false);
        MaterialButton mb = button.findViewById(LupaGroupResourceIds.categoryButton);
        mb.setText(getResources().getString(StringIds2.allCategories));
        if (TextUtils.equals(categoryId, CATEGORY_ALL)) {
            tintCategoryButton(button, true);
        } else {
            styleCategoryButton(button, false, false);
        }
        mb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryId = CATEGORY_ALL;
                refreshViews(false);
            }
        });
        container.addView(button);
    }

    /**
     * Starts with the arrow hidden; `updateCategoryButtons` sets the real arrow state after all
     * buttons are added. Clicking the current category does nothing.
     */
    public final void addCategoryButton(ViewGroup container, AlbumThemeCategory category) {
        View button = getLayoutInflater().inflate(StyleIds.itemCategoryButton, container, false);
        MaterialButton mb = button.findViewById(LupaGroupResourceIds.categoryButton);
        mb.setText(category.getTitle());
        if (category.getId().equals(this.categoryId)) {
            styleCategoryButton(button, true, false);
        } else {
            styleCategoryButton(button, false, false);
        }
        mb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String categoryId = category.getId();
                if (!categoryId.equals(ThemeDigestCoverListFragment.this.categoryId)) {
                    ThemeDigestCoverListFragment.this.categoryId = categoryId;
                    refreshViews(false);
                }
            }
        });
        container.addView(button);
    }

    //#onPageChangeListener#
    @Override
    public void onPageScrolled(int i, float v, int i1) {
        //do nothing
    }

    /**
     * Tells the adapter which page is shown, scrolls its button into view, and refreshes the
     * selection marks on that page's grid when the adapter has one.
     */
    @Override
    public void onPageSelected(int i) {
        UltraViewPager pager = (UltraViewPager) getView().findViewById(LupaGroupResourceIds.themePager);
        PageCoverListAdapter pagerAdapter = (PageCoverListAdapter) pager.getAdapter();
        pagerAdapter.selectPage(i);
        updateCategoryButtons(true);

        RecyclerView pageView = pagerAdapter.getPageView(i);
        if (pageView != null) {
            pagerAdapter.updateSelectedThemes(pageView);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        //ignore
    }

    /**
     * Returns null for an empty id, for `CATEGORY_ALL`, and for an id not present in the filtered
     * `categories`.
     */
    @Nullable
    public AlbumThemeCategory findSelectedCategory() {
        if (TextUtils.isEmpty(categoryId)) {
            return null;
        }

        if (categories != null && categories.size() > 0) {
            for (AlbumThemeCategory category : categories) {
                if (categoryId.equals(category.getId())) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Titles the toolbar with the category's title, or the All title, or else a zero-width space
     * so the title is never empty.
     */
    @Override
    public void onViewReady() {
        String title;
        AlbumThemeCategory category = findSelectedCategory();
        if (category != null) {
            title = category.getTitle();
        } else {
            title = null;
        }
        if (TextUtils.isEmpty(title)) {
            if (TextUtils.equals(categoryId, CATEGORY_ALL)) {
                title = getResources().getString(StringIds2.allCategoriesTitle);
            } else {
                title = "\u200B";
            }
        }
        setToolbarTitle(title);
    }

    /**
     * Order matters: buttons first, then the pager page for `categoryId`, then the title; the
     * title is set even when there is no view.
     */
    public final void refreshViews(boolean needScroll) {
        if (getView() != null) {
            updateCategoryButtons(needScroll);

            if (categoryId != null) {
                UltraViewPager pager = getView().findViewById(LupaGroupResourceIds.themePager);
                int selectedIndex = ((PageCoverListAdapter) pager.getAdapter())
                        .getPositionOfCategory(categoryId);
                pager.setCurrentItem(selectedIndex);
            }
        }
        onViewReady();
    }

    /**
     * Reads the field once and clears it after disposing, so a second call finds nothing to
     * cancel.
     */
    public final void cancelThemesRequest() {
        Disposable request = themesRequest;
        if (request != null) {
            request.dispose();
            themesRequest = null;
        }
    }
}
