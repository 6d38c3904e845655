/*
 * Pages a ViewPager through theme categories. There is one page per category, plus an extra
 * all-categories page keyed by "CATEGORY_ALL" when there are two or more, and the page order is
 * reversed when isRtl is set. instantiateItem builds each page as a two-column grid driven by a
 * ThemeListAdapter and records its RecyclerView in pageViews; destroyItem removes it again.
 * Selection state lives in the AlbumThemeSource: selectPage stores the category of the current
 * page, and selectTheme stores the tapped theme and refreshes highlights on that page. When a page
 * header reports a successful peltedor load, a delayed runnable shows the story once on the
 * current page.
 */
package il.co.eltevik.lupagroupa.theme;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import androidx.viewpager.widget.PagerAdapter;
import app.peltedor.PeltedorViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class PageCoverListAdapter extends PagerAdapter implements ThemeListAdapter.ThemeSelectionListener {

    public final double ratio;
    public final boolean isRtl;
    public final String peltedorLabel;
    public final String imageKeyPrefix;
    /**
     * Index of the page last passed to selectPage; selectTheme, showPeltedorOnPage and
     * showPeltedorRunnable read it to find that page's list.
     */
    public int currentPosition;
    public final PageLayoutConstructor imageLoader;
    public final boolean autoPlay;
    public final AlbumThemeSource themeSource;

    /**
     * Maps a page position to its live list; only pages between instantiateItem and destroyItem
     * are present.
     */
    public HashMap<Integer, RecyclerView> pageViews = new HashMap<>();

    /**
     * The same object is handed to every page's ThemeListAdapter, so a change one page makes to it
     * is seen by all the others.
     */
    public PeltedorParam peltedor;
    /**
     * Cleared by showPeltedorRunnable once a story has been shown, so a later load does not show it
     * again.
     */
    public boolean peltedorReady;

    public PageCoverListAdapter(double ratio, boolean isRtl, String peltedorLabel, String imageKeyPrefix, PageLayoutConstructor imageLoader, boolean autoPlay, PeltedorParam peltedor, boolean peltedorReady, AlbumThemeSource themeSource) {
        this.ratio = ratio;
        this.isRtl = isRtl;
        this.peltedorLabel = peltedorLabel;
        this.imageKeyPrefix = imageKeyPrefix;
        this.imageLoader = imageLoader;
        this.autoPlay = autoPlay;
        this.peltedor = peltedor;
        this.peltedorReady = peltedorReady;
        this.themeSource = themeSource;
    }

    @Override
    public int getCount() {
        // With 3 categories this gives 4 pages, with 1 category 1 page, and with none 0 pages.
        int count = themeSource.getCategories().size();
        if (count > 1) {
            // Extra page for all categories
            count += 1;
        }
        return count;
    }

    /**
     * Maps a page position to a category id; getPositionOfCategory does the reverse.
     */
    public final String getCategoryName(int pos) {
        ArrayList<AlbumThemeCategory> categories = themeSource.getCategories();
        int categoryCount = categories.size();
        if (categoryCount > 1) {
            // In RTL order with 3 categories, pages 0, 1 and 2 show categories 2, 1 and 0, and
            // page 3 is the all page. In LTR order page 0 is the all page and page k shows
            // category k - 1.
            if (isRtl) {
                if (pos == categoryCount) {
                    return "CATEGORY_ALL";
                } else {
                    return categories.get(categoryCount - pos - 1).getId();
                }
            } else {
                if (pos == 0) {
                    return "CATEGORY_ALL";
                } else {
                    return categories.get(pos - 1).getId();
                }
            }

        } else {
            // With a single category every position maps to it; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            return categories.get(0).getId();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) inflater.inflate(
                StyleIds.themePage, container, false);

        String categoryName = getCategoryName(position);
        // For the all page the lookup key is "CATEGORY_ALL", and themeSource decides which themes
        // that returns.
        ArrayList<AlbumTheme> themes = themeSource.getThemesOfCategory(categoryName);

        // Always false on these pages. It is only handed on to the PeltedorViewHolder.
        boolean hasPeltedorHeader = false;
        // isRtl goes into the selectedHighlight slot, so it picks the previewRtl or previewLtr
        // placeholder in each cell; this adapter is the selection listener of every page.
        final ThemeListAdapter themeListAdapter = new ThemeListAdapter(categoryName,
                themes, imageKeyPrefix, ratio, isRtl, autoPlay, peltedor, peltedorLabel, imageLoader, this, hasPeltedorHeader);

        RecyclerView list = view.findViewById(LupaGroupResourceIds.themeList);
        setupGridLayout(list);
        list.setAdapter(themeListAdapter);
        // Registered so selectTheme, getPageView and the peltedor runnable can reach this page's
        // list.
        pageViews.put(position, list);

        container.addView(view);

        return view;
    }

    public RecyclerView getPageView(int itemIndex) {
        return pageViews.get(itemIndex);
    }

    /**
     * With 3 categories in RTL order, the category at index 0 is on page 2; in LTR order it is on
     * page 1. A name that matches no category falls back to the all page's position. With fewer
     * than two categories the answer is always 0.
     */
    public int getPositionOfCategory(String categoryName) {
        ArrayList<AlbumThemeCategory> categories = themeSource.getCategories();
        int categoryCount = categories.size();
        if (categoryCount > 1) {
            int position = 0;
            if (isRtl) {
                // In RTL order the all categories page is the last position
                position = categoryCount;
            }
            if (!TextUtils.equals(categoryName, "CATEGORY_ALL")) {
                for (int index = 0; index < categoryCount; index++) {
                    AlbumThemeCategory category = categories.get(index);
                    if (TextUtils.equals(category.getId(), categoryName)) {
                        if (isRtl) {
                            position = categoryCount - index - 1;
                        } else {
                            position = index + 1;
                        }
                        break;
                    }
                }
            }
            return position;
        }
        return 0;
    }

    /**
     * The grid has 2 columns; ThemeListAdapter adds footer cells so the last row is filled.
     */
    public final void setupGridLayout(RecyclerView list) {
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(list.getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header spans both columns
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });
        list.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        // Removed first so that getPageView and the delayed peltedor runnable see null for a
        // destroyed page.
        pageViews.remove(position);
        View view = (View) obj;
        ((RecyclerView)(view.findViewById(LupaGroupResourceIds.themeList))).setAdapter(null);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so an identity
        // comparison is enough.
        return view == object;
    }

    /**
     * Compares each visible theme cell with the selected theme and flips only the cells whose
     * highlight differs, calling notifyItemChanged for each one. If no theme is selected, nothing
     * changes.
     */
    public void updateSelectedThemes(RecyclerView themeList) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) themeList.getLayoutManager();
        if (gridLayoutManager != null) {
            // Both calls return RecyclerView.NO_POSITION, which is -1, when no item is visible,
            // and toThemeIndex turns that into -2.
            int firstVisibleIndex = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleIndex = gridLayoutManager.findLastVisibleItemPosition();
            ThemeListAdapter adapter = (ThemeListAdapter) themeList.getAdapter();
            if (adapter != null) {
                // Positions 0 and 1 both map to theme index 0, so a visible range of positions 0
                // to 5 checks theme indexes 0 to 4.
                int firstThemeIndex = adapter.toThemeIndex(firstVisibleIndex);
                int lastThemeIndex = adapter.toThemeIndex(lastVisibleIndex);
                AlbumTheme selectedTheme = themeSource.getSelectedTheme();
                if (selectedTheme != null) {
                    // toThemeIndex returns a negative value only for a negative position. In that
                    // case adapter.notifyDataSetChanged() is called instead of updating cells one by one.
                    if (firstThemeIndex < 0 || lastThemeIndex < 0) {
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    String selectedCategory = themeSource.getSelectedCategoryName();
                    // Theme ids are read from the selected category's list through themeSource,
                    // using the same theme index as the adapter's cells.
                    ArrayList<AlbumTheme> categoryThemes = themeSource.getThemesOfCategory(selectedCategory);

                    for (int itemPos = firstThemeIndex; itemPos <= lastThemeIndex; itemPos++) {
                        RecyclerView.ViewHolder holder = themeList.findViewHolderForAdapterPosition(adapter.toItemPosition(itemPos));
                        // Header and footer holders are not ThemeViewHolders, so positions past
                        // the last theme are skipped before any list lookup.
                        if (holder != null && holder instanceof ThemeListAdapter.ThemeViewHolder) {
                            ThemeListAdapter.ThemeViewHolder themeViewHolder = (ThemeListAdapter.ThemeViewHolder) holder;


                            if (categoryThemes.get(itemPos).getId().equals(selectedTheme.getId())) {
                                if (!themeViewHolder.isSelected()) {
                                    themeViewHolder.setSelected(true);
                                    adapter.notifyItemChanged(adapter.toItemPosition(itemPos));
                                }
                            } else {
                                if (themeViewHolder.isSelected()) {
                                    themeViewHolder.setSelected(false);
                                    adapter.notifyItemChanged(adapter.toItemPosition(itemPos));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the page as current and makes its category the selected one in themeSource, which
     * ThemeListAdapter.bindItem compares against.
     */
    public void selectPage(int position) {
        currentPosition = position;
        String categoryName = getCategoryName(currentPosition);
        themeSource.setSelectedCategoryName(categoryName);
    }

    /**
     * Does nothing once peltedorReady is false. Any earlier post is removed before reposting, so
     * repeated calls leave one pending run.
     */
    public final void showPeltedorOnPage() {
        if (peltedorReady) {
            RecyclerView currentRecyclerView = pageViews.get(currentPosition);
            if (currentRecyclerView != null) {
                // Scrolling to the top puts the header at position 0 on screen, so it has a holder
                // when the runnable looks for it 200 ms later.
                currentRecyclerView.scrollToPosition(0);

                currentRecyclerView.removeCallbacks(showPeltedorRunnable);
                currentRecyclerView.postDelayed(showPeltedorRunnable, 200);
            }
        }
    }

    /**
     * currentPosition and pageViews are read at run time. If the page changed meanwhile, the run
     * targets the new page; if the page was destroyed, it does nothing. It rechecks peltedorReady,
     * so the story is shown at most once.
     */
    public final Runnable showPeltedorRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView currentRecyclerView = pageViews.get(currentPosition);
            if (currentRecyclerView != null) {
                RecyclerView.ViewHolder peltedorHolder = currentRecyclerView.findViewHolderForAdapterPosition(0);
                if (peltedorHolder != null) {
                    if (peltedorHolder instanceof PeltedorViewHolder) {
                        // The story is opened with a new PeltedorParam built from the shared group
                        // id and story id.
                        if (peltedorReady) {
                            ((PeltedorViewHolder) peltedorHolder).showStory(new PeltedorParam(peltedor.mGroupId, peltedor.mStoryId));
                            peltedorReady = false;
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onPeltedorEvent(String eventName) {
    }

    /**
     * ThemeListAdapter forwards only successful loads, and only while peltedor is enabled.
     */
    @Override
    public void onPeltedorLoaded(boolean result, String message) {
        if (result) {
            Loggy.info("PageCoverListAdapter", "onPeltedorLoaded successfully");
            showPeltedorOnPage();
        } else {
            Loggy.info("PageCoverListAdapter", "onPeltedorLoaded failed");
        }
    }

    @Override
    public String getSelectedThemeName() {
        // A null return means no theme is selected, and ThemeListAdapter then marks no cell as
        // selected.
        AlbumTheme selectedTheme = themeSource.getSelectedTheme();
        if (selectedTheme != null) {
            return selectedTheme.getId();
        } else {
            return null;
        }
    }

    @Override
    public String getSelectedCategoryName() {
        return themeSource.getSelectedCategoryName();
    }

    /**
     * Looks up the theme by id, within the selected category or, on the all page, across every
     * category, then stores it in themeSource and refreshes highlights on the current page. The
     * selected category name must not be null, because equals is called on it. If no theme
     * matches, the earlier selection stays, but the refresh still runs.
     */
    @Override
    public void selectTheme(String categoryName, String themeName) {
        ArrayList<AlbumThemeCategory> categories = themeSource.getCategories();
        if (categories != null) {
            String selectedCategoryName = themeSource.getSelectedCategoryName();
            if (!selectedCategoryName.equals("CATEGORY_ALL")) {
                AlbumThemeCategory selectedCategory = null;
                for(AlbumThemeCategory category : categories) {
                    if (category.getId().equals(selectedCategoryName)) {
                        selectedCategory = category;
                        break;
                    }
                }
                if (selectedCategory != null) {
                    ArrayList<AlbumTheme> themes = selectedCategory.getCoverThemes();
                    for(AlbumTheme theme : themes) {
                        if (theme.getId().equals(themeName)) {
                            themeSource.setSelectedTheme(theme);
                            break;
                        }
                    }
                }
            } else {
                // The break leaves only the inner loop, so every category is scanned and, if the
                // id occurs in several categories, the last match is the one stored.
                for(AlbumThemeCategory category : categories) {
                    ArrayList<AlbumTheme> themes = category.getCoverThemes();

                    for(AlbumTheme theme : themes) {
                        if (theme.getId().equals(themeName)) {
                            themeSource.setSelectedTheme(theme);
                            break;
                        }
                    }
                }
            }


            // Only the current page is refreshed here; other live pages are not touched.
            RecyclerView currentRecyclerView = pageViews.get(currentPosition);
            if (currentRecyclerView != null) {
                updateSelectedThemes(currentRecyclerView);
            }
        }
    }

    /**
     * Holds the category list and the selection state that every page reads; getThemesOfCategory
     * is also called with "CATEGORY_ALL".
     */
    public interface AlbumThemeSource {
        ArrayList<AlbumThemeCategory> getCategories();
        ArrayList<AlbumTheme> getThemesOfCategory(String category);
        AlbumTheme getSelectedTheme();
        String getSelectedCategoryName();
        void setSelectedCategoryName(String categoryName);
        void setSelectedTheme(AlbumTheme albumTheme);
    }
}
