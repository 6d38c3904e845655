/*
 * Shows the theme picker screen. It requests the theme catalog, turns the response into
 * AlbumThemeCategory objects, then shows design tabs and a grid of the categories matching the
 * selected design. requestThemes fills designs, allCategories and aspectRatio before calling
 * buildDesignTabs and filterThemesByDesign, which read them. currentDesignId is shared by the
 * tabs, the filter and selectTheme, and it survives recreation through the saved instance state.
 * Tapping a grid item opens theme customization for that theme.
 */
package il.co.eltevik.lupagroupa.theme;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import app.settings.AppSettings;
import ui.TabView;

import java.util.ArrayList;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Single;

public class ThemeDigestFragment extends BaseFragment {
    /**
     * Read back from the fragment arguments in onCreate, so setParams must run before the fragment
     * is created.
     */
    public AlbumProcessParams params;
    public boolean wasOpenedFromEditor;
    public ArrayList<AlbumThemeCategory> allCategories; // fetched from the server
    /**
     * A non-null value tells onViewCreated that data already exists, so a recreated view is
     * rebuilt without a new request.
     */
    public ArrayList<AlbumThemeCategory> shownCategories;
    /**
     * Values above 1 count as landscape and give a two-column grid; otherwise the grid has three
     * columns.
     */
    public double aspectRatio;
    /**
     * Non-null only while a catalog request is in flight. It is cleared in both result handlers
     * and disposed in onDestroyView.
     */
    public Disposable themesRequest;

    public ArrayList<CatalogResponse.Design> designs;
    public String currentDesignId;

    /**
     * Adds one tab per design to the container. Tabs are shown only when there are at least two
     * designs.
     */
    private void buildDesignTabs() {
        View screenView = getView();
        if (screenView == null) {
            return;
        }

        LinearLayout container = screenView.findViewById(LupaGroupResourceIds.DESIGNS_CONTAINER_LINEAR_LAYOUT);
        // A null design list counts as zero designs, so the container is hidden.
        final int designsCount = designs != null ? designs.size() : 0;
        if (designsCount > 1) {
            container.setVisibility(View.VISIBLE);

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            for (CatalogResponse.Design design : designs) {
                TabView button = new TabView(getContext());
                button.setTabId(design.getId());
                button.setName(design.getTitle());
                // A tap stores the tab's id, then refreshes the highlight and the grid. Both of
                // those read currentDesignId.
                button.setOnButtonClickListener(view -> {
                    currentDesignId = button.getTabId();
                    updateDesignTabSelection();
                    filterThemesByDesign(currentDesignId);
                });
                // Minimum width is switched on only when there are more than two tabs.
                button.setMinWidth(designs.size() > 2);
                container.addView(button);

                int buttonWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Exactly two designs split the screen width, so a 1080-pixel screen gives each
                // tab 540 pixels. Any other count uses wrap content.
                if (designs.size() == 2) {
                    buttonWidth = screenWidth / 2;
                }
                button.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The selection starts on the first design unless a known design was already chosen.
            if (designs.stream().noneMatch(d -> TextUtils.equals(d.getId(), currentDesignId))) {
                currentDesignId = designs.get(0).getId();
            }
            updateDesignTabSelection();
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights only the tab whose id equals currentDesignId. The cast expects every child of the
     * container to be a TabView.
     */
    private void updateDesignTabSelection() {
        // set correct button selection
        View screenView = getView();
        if (screenView == null) {
            return;
        }

        LinearLayout container = screenView.findViewById(LupaGroupResourceIds.DESIGNS_CONTAINER_LINEAR_LAYOUT);
        for (int i = 0; i < container.getChildCount(); i++) {
            TabView button = (TabView)container.getChildAt(i);
            if (TextUtils.equals(button.getTabId(), currentDesignId)) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * With no designs, every category is shown. An unknown id is logged and the grid is left as it
     * was. The loop does not stop at a match, so the last design with that id is used.
     */
    public final void filterThemesByDesign(String currentDesignId) {
        if (designs == null || designs.isEmpty()) {
            showThemes(allCategories);
            return;
        }

        CatalogResponse.Design currentDesign = null;
        for (CatalogResponse.Design design : designs) {
            if (TextUtils.equals(design.getId(), currentDesignId)) {
                currentDesign = design;
            }
        }
        if (currentDesign == null) {
            Loggy.error("ThemeDigestFragment", "unknown design: " + currentDesignId);
            return;
        }

        // Each of the design's cover families is matched against those of each category's themes.
        // distinct uses identity here, so a category matched by several families appears once.
        final ArrayList<AlbumThemeCategory> categories = currentDesign.getCoverFamilies().stream()
                .flatMap(categoryId -> allCategories.stream()
                        .filter(category -> category.hasCoverTheme(categoryId)))
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));

        showThemes(categories);
    }

    public final void selectTheme(String themeId) {
        // The selected design id goes along with the theme id, so customization knows which design
        // tab was active.
        getScreenManager().openThemeCustomization(
                this, params, themeId, currentDesignId, wasOpenedFromEditor);
    }

    public void setParams(AlbumProcessParams params, boolean wasOpenedFromEditor) {
        // These keys must match the ones read in onCreate.
        Bundle args = new Bundle();
        args.putSerializable("ARG_PARAMS", params);
        args.putBoolean("ARG_WAS_OPEN_FROM_EDITOR", wasOpenedFromEditor);
        setArguments(args);
    }
    /**
     * Requires an attached view, because getView() is dereferenced without a check. A new layout
     * manager and adapter replace the old ones on each call.
     */
    public final void showThemes(ArrayList<AlbumThemeCategory> categoryList) {
        shownCategories = categoryList;

        boolean isLandscape = aspectRatio > 1;
        final int spanCount = isLandscape ? 2 : 3;

        RecyclerView layoutList = getView().findViewById(LupaGroupResourceIds.RECYCLER_VIEW_LAYOUTS);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // the first item spans the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        layoutList.setLayoutManager(layoutManager);

        // The settings are read on every call, so changes made between calls reach the new
        // adapter.
        final AppSettings settings = getApp().getSettings();
        final boolean peltedorEnabled = settings.peltedorEnabled.getValue();
        final boolean peltedorTestMode = settings.peltedorTestMode.getValue();
        final PeltedorParam peltedorParam = settings.peltedorThemeCategories.read();
        final String userId = settings.getUserId();
        layoutList.setAdapter(new CategoryListAdapter(
              categoryList,
              params.getEventToken(),
              aspectRatio,
              params.isRtl(),
              peltedorEnabled,
              peltedorTestMode,
              peltedorParam,
              userId,
              getMainActivity().getPageEditor(),
              getApp().getMediaSource(),
              new CategoryListAdapter.CategoryClickListener() {
            @Override
            public void onCategoryClick(String layoutId) {
                selectTheme(layoutId); // start album customization
            }
        }));
    }

    public final void requestThemes() {
        Loggy.debug("ThemeDigestFragment", "startAlbumThemesRequest()");

        // Every request uses V3, and the same kind is passed to each AlbumThemeCategory so the
        // themes are looked up by id.
        ThemeApiKind themeApiKind = ThemeApiKind.V3;
        Single<CatalogResponse> request = getApp().getProtocol().requestAlbumThemes(
                params.getEventToken(),
                params.getFormatId(),
                params.getDesignType(),
                params.isRtl(),
                params.getLayoutId(),
                wasOpenedFromEditor,
                themeApiKind);
        themesRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, request, null, null)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    themesRequest = null;
                    hideLoader2();

                    CatalogResponse.CatalogData themesMessage = response.getPayload();

                    // When the coffeeTableTestDesigns setting is on, the payload builds its
                    // designs before they are read below.
                    if (getApp().getSettings().coffeeTableTestDesigns.getValue()) {
                        themesMessage.buildDesigns();
                    }
                    designs = themesMessage.getDesigns();

                    ArrayList<CatalogResponse.Theme> themes = themesMessage.getThemes();
                    BookTreeV3 bookTree = themesMessage.getTreeMessage();
                    // Without a book tree no theme can be resolved, so a toast error is shown and
                    // nothing is displayed. designs has already been assigned by this point.
                    if (bookTree == null) {
                        Loggy.debug("ThemeDigestFragment", "startAlbumThemesRequest: m_themesMessage is null");
                        reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
                        return;
                    }

                    // Categories whose themes all lacked a cover folder come out empty and are
                    // dropped.
                    allCategories =
                            themesMessage.getCategories().stream()
                                    .map(category -> new AlbumThemeCategory(
                                            getApp(), category, themes, bookTree, themeApiKind))
                                    .filter(categoryItem -> !categoryItem.getCoverThemes().isEmpty())
                                    .distinct()
                                    .collect(Collectors.toCollection(ArrayList::new));
                    if(allCategories.isEmpty()){
                        Loggy.debug("ThemeDigestFragment", "startAlbumThemesRequest: no category left");
                        reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, null);
                        return;
                    }
                    double responseAspectRatio = themesMessage.getAspectRatio();
                    // A ratio of 0 from the server means "not given," so the first theme's cover
                    // preview supplies it. The filter above guarantees that first category has at
                    // least one theme.
                    aspectRatio = responseAspectRatio != 0 ? responseAspectRatio :
                            allCategories.get(0).getCoverThemes().get(0)
                                    .getPreview()
                                    .getFrontRect().toSize().getAspectRatio();
                    buildDesignTabs();
                    filterThemesByDesign(currentDesignId);
                }, throwable -> {
                    // The error path clears the request handle and the loader just as the success
                    // path does, then shows the generic error.
                    Loggy.errorThrowable("ThemeDigestFragment", "error while getting list of themes ", throwable);
                    themesRequest = null;
                    hideLoader2();
                    showDefaultError();
                });
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.THEME_DIGEST_TITLE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (AlbumProcessParams)getArguments().getSerializable("ARG_PARAMS");
        wasOpenedFromEditor = getArguments().getBoolean("ARG_WAS_OPEN_FROM_EDITOR");
        if (savedInstanceState != null) {
            // Restores the selected design after recreation. On a first start it stays null, so
            // buildDesignTabs falls back to the first design.
            currentDesignId = savedInstanceState.getString("SAVE_CURRENT_DESIGN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.SCREEN_THEME_DIGEST, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposing stops a late response from reaching showThemes, which would dereference a
        // missing view.
        if (themesRequest != null) {
            themesRequest.dispose();
            themesRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().getAnalytics2().trackScreen("Album Theme Digest");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate reads.
        outState.putString("SAVE_CURRENT_DESIGN", currentDesignId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment kept its data while only its view was recreated, so the tabs and grid are
        // rebuilt from the fields.
        if (shownCategories != null) {
            buildDesignTabs();
            filterThemesByDesign(currentDesignId);
        } else {
            requestThemes();
        }
    }
}
