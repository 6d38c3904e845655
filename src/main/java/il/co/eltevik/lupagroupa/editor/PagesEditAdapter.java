/*
 * Lists an album's pages for editing in a RecyclerView with two fixed rows on top: position 0 is a
 * story header kept in storyHolder, position 1 is a title row, and each later position shows one
 * page. Pages, the edit item, drag state and title all come from the PagesEditListener, which also
 * receives clicks on images, texts, footers and the title. bindPage works out a page's neighbours
 * and click behaviour and hands everything to PageEditViewHolder.bind. rebindPages refreshes
 * changed pages either directly on visible holders or through item notifications.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.peltedor.PeltedorViewHolder;

import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class PagesEditAdapter extends BaseRecyclerAdapter<BaseImageViewHolder> implements PeltedorViewHolder.HolderListener {

    public final PageLayoutConstructor pageBinder;
    public final int pageSpan;
    public final int coverLayout;
    public final int pageLayout;
    public final boolean hasFooter;
    public final boolean rightToLeft;
    /**
     * Changed only through setEditable, which rebinds every row.
     */
    public boolean editable;
    public final PagesEditListener listener;
    public LayoutInflater inflater;
    public final boolean showSlots;
    public final boolean showIndex;
    public final boolean isCover;
    /**
     * The most recently created story header holder; it gets this adapter as its listener, so its
     * load result reaches onLoaded.
     */
    public PeltedorViewHolder storyHolder = null;
    public PeltedorParam peltedorParam;
    public String storyGroupKey;

    /*-------------------------------------------------------------------------------------------------*/

    public PagesEditAdapter(PageLayoutConstructor pageBinder,
                            int pageSpan,
                            boolean editable,
                            int coverLayout, int pageLayout,
                            boolean hasFooter,
                            boolean rightToLeft,
                            PagesEditListener listener,
                            boolean showSlots,
                            boolean showIndex,
                            boolean isCover,
                            PeltedorParam peltedorParam,
                            String storyGroupKey) {

        this.pageBinder = pageBinder;
        this.pageSpan = pageSpan;
        this.editable = editable;
        this.coverLayout = coverLayout;
        this.pageLayout = pageLayout;
        this.hasFooter = hasFooter;
        this.rightToLeft = rightToLeft;
        this.listener = listener;
        this.showSlots = showSlots;
        this.showIndex = showIndex;
        this.isCover = isCover;
        this.peltedorParam = peltedorParam;
        this.storyGroupKey = storyGroupKey;
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The inflater is created lazily from the parent's context and reused.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view;
        // View types match getItemViewType: 1 is a page, 2 the title and 3 the story header; any
        // other type yields null.
        switch (viewType) {
            case 1:
                view = inflater.inflate(LayoutIds.pageEditItem, parent, false);
                return new PageEditViewHolder(view, hasFooter);
            case 2:
                view = inflater.inflate(LayoutIds.pageTitleItem, parent, false);
                return new TitleViewHolder(view);
            case 3:
                if (storyHolder != null) {
                    storyHolder = null;
                }
                view = inflater.inflate(LayoutIds.peltedorItem, parent, false);
                // The header reads its token, group id and enabled flag from peltedorParam when it
                // is created.
                storyHolder = new PeltedorViewHolder(view, peltedorParam.mToken, peltedorParam.mGroupId, storyGroupKey, peltedorParam.mEnabled, false, this);
                return storyHolder;

            default:
                return null;
        }
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public void onBindViewHolder(BaseImageViewHolder holder, int position) {

        // Every row goes through bindPage, which only binds page and title rows and does nothing
        // for the header type.
        super.onBindViewHolder(holder, position);
        bindPage(holder, position);
    }

    /*-------------------------------------------------------------------------------------------------*/

    /** Map view item index to page item index */
    public int toPageIndex(int binderIndex) {
        // Page rows start at position 2, so position 2 maps to page 0 and position 7 maps to page
        // 5.
        return binderIndex <= 1 ? binderIndex - 1 : binderIndex - 2;
    }

    /*-------------------------------------------------------------------------------------------------*/

    public boolean dispatchPageAction(int index, boolean done) {
        // Returns false when there is no listener, otherwise the listener's answer.
        return listener== null? false: listener.onPageAction(index, done);
    }

    /*-------------------------------------------------------------------------------------------------*/

    public final void bindPage(BaseImageViewHolder holder, int viewPosition) {

        // Page rows call the listener without a null check, so binding them needs a listener.
        int viewType = getItemViewType(viewPosition);
        if (viewType == 1) {
            PageEditViewHolder viewHolder = (PageEditViewHolder) holder;
            final PageEditCacheItem item = listener.getEditItem();

            ArrayList<FlipPage> pages = item.getTreeData().getPages();
            // The page comes from the edit item's tree, while getItemCount uses
            // listener.getPages(); both must hold the same pages for positions to line up.
            final int pageIndex = toPageIndex(viewPosition);
            FlipPage page = pages.get(pageIndex);
            boolean grouping = item.getAlbumInfo().hasProlog();
            boolean singleText = item.getAlbumInfo().hasEpilog();
            boolean shuffling = item.getAlbumInfo().isEpilogPrologAllowed();
            // Only the final page is last: with 10 pages, that is page index 9.
            boolean isLast = pages.size() - 1 == pageIndex;
            boolean BAR_MITZVAH = item.getTreeData().isLayflatCover();
            PageLayoutConstructor.PageNeighbors neighbors =
                    new PageLayoutConstructor.PageNeighbors(page, pageIndex, pages.size(), grouping, singleText, rightToLeft, false, BAR_MITZVAH);

            // A spread counts as empty here only if its neighbours are empty and the album's
            // cover-editor-on-edit setting is not none. A missing custom settings object becomes
            // null before isNotNone is asked.
            boolean empty = neighbors.isEmpty &&
                    AlbumCustomSettings.isNotNone(Optional.ofNullable(item.getAlbumInfo().getCustomSettings())
                            .map(AlbumCustomSettings::getCoverEditorOnEdit)
                            .orElse(null));

            // Empty spreads get no item click handler. A text item opens title editing unless it
            // is locked; any other item opens its image info when one can be resolved.
            PageLayoutConstructor.ItemClickListener clickListener = null;
            if (!neighbors.isEmpty) {
                clickListener = imageInfo -> {
                    if (imageInfo instanceof FlipPageItemText) {
                        if (!imageInfo.isLocked()) {
                            if (PagesEditAdapter.this.listener!= null) {
                                PagesEditAdapter.this.listener.onTitleEdit(((FlipPageItemText) imageInfo).getContent().getText());
                            }
                        } else {
                            Loggy.warn("PagesEditAdapter", " Click on edit page title, prohibited!");
                        }
                    } else {
                        FlipImageInfo info = FlipTreeUtils.imageInfoOf(imageInfo);
                        if (PagesEditAdapter.this.listener!= null && info != null) {
                            PagesEditAdapter.this.listener.onImageClick(info);
                        }
                    }
                };
            }

            // Spreads with a single page use pageLayout; all others use coverLayout.
            int layout = neighbors.hasSingle ? pageLayout : coverLayout;
            viewHolder.bind(item,
                    pageBinder, page,
                    pageIndex,
                    neighbors.isEmpty,
                    empty,
                    neighbors.hasFullBleed(),
                    neighbors.hasEndMarker(),
                    isLast,
                    rightToLeft,
                    pageSpan,
                    neighbors.hasSingle,
                    neighbors.leftSide.pageNumber,
                    neighbors.rightSide.pageNumber, neighbors.leftSide.regionId, neighbors.rightSide.regionId,
                    editable,
                    layout,
                    listener.getDragState(),
                    clickListener,
                    this.showSlots,
                    shuffling, this.showIndex, isCover);

            // Footer clicks read the holder's position at click time, so they stay correct after
            // rows shift. The left footer reports leftSide true; the right and single footers
            // report false.
            viewHolder.getLeftFooter().setOnClickListener(v -> {
                int index = toPageIndex(viewHolder.getBindingAdapterPosition());
                listener.onFooterAction(index, true, ((PageFooter) v).getMode());
            });
            viewHolder.getRightFooter().setOnClickListener(v -> {
                int index = toPageIndex(viewHolder.getBindingAdapterPosition());
                listener.onFooterAction(index, false, ((PageFooter) v).getMode());
            });
            viewHolder.getSingleFooter().setOnClickListener(v -> {
                int index = toPageIndex(viewHolder.getBindingAdapterPosition());
                listener.onFooterAction(index, false, ((PageFooter) v).getMode());
            });

            // An empty spread opens the cover editor for pageIndex plus one, captured at bind
            // time. A non-empty spread clears the handler so that a recycled holder loses the old
            // one.
            if (neighbors.isEmpty) {
                holder.itemView.setOnClickListener(v -> listener.onFooterAction(pageIndex + 1, false, PageFooter.Mode.EDIT_COVER));
            } else {
                holder.itemView.setOnClickListener(null);
            }

        } else if (viewType == 2) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            // The title row shows the listener's title, and a click on it asks the listener to
            // close.
            titleViewHolder.setTitle(listener.getTitle());
            titleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCloseRequested();
                }
            });
        }
    }

    public boolean rebindIfVisible(RecyclerView view, int position) {

        // Page indexes are offset by the two top rows. A page whose holder is not attached, or is
        // not a page holder, is reported as not visible.
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position + 2);
        if (holder == null) {
            return false;
        }
        if (!(holder instanceof PageEditViewHolder)) {
            return false;
        }
        bindPage((PageEditViewHolder) holder, position + 2);
        return true;
    }

    public void rebindPages(RecyclerView view, Collection<Integer> pages) {

        ArrayList<Integer> notVisible = new ArrayList<>();
        // A null collection is treated as empty. Visible pages are rebound in place; the others
        // are collected and notified at their index plus 2.
        Optional.ofNullable(pages).orElseGet(ArrayList::new).forEach(pageIndex -> {
            if (!rebindIfVisible(view, pageIndex)) {
                notVisible.add(pageIndex);
            }
        });

        // pages that are not visible are refreshed through the adapter
        for (Integer pageIndex: notVisible) {
            notifyItemChanged(pageIndex+2);
        }
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
        // Editability affects every page row, so the whole list is notified.
        notifyDataSetChanged();
    }

    @Override
    public void onLoaded(boolean success, String reason) {
        // A failed story load disables the header; row 0 is refreshed either way.
        if (!success)
            peltedorParam.mEnabled = false;
        notifyItemChanged(0);
    }

    @Override
    public void onActionClicked(String s) {

    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public int getItemCount() {
        // A null page list yields no rows at all, not even the two top rows. Otherwise there are
        // two more rows than pages: 12 pages give 14 rows.
        final ArrayList<FlipPage> pages = listener.getPages();
        if (pages == null) {
            return 0;
        }
        return pages.size() + 2;
    }

    // 0: stories header, 1: title, the rest: pages
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 3;
        } else if (position == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Supplies the data to bind and receives user actions. The footer page number is computed by
     * toPageIndex, or is that index plus one for the empty-spread click.
     */
    public interface PagesEditListener {
        void onCloseRequested();
        void onTitleEdit(String title);
        PageEditCacheItem getEditItem();
        ArrayList<FlipPage> getPages();
        void onImageClick(FlipImageInfo imageInfo);
        void onFooterAction(int pageNumber, boolean leftSide, PageFooter.Mode currentFooter);
        boolean onPageAction(int pageNumber, boolean start);
        DragState getDragState();
        String getTitle();
    }

    /*-------------------------------------------------------------------------------------------------*/

    public class TitleViewHolder extends BaseImageViewHolder {
        public TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            // As an inner class, it reads the adapter's rightToLeft for layout direction. Text
            // direction follows the first strong character and falls back to right-to-left.
            view.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            titleView = view.findViewById(IdRes.titleText);
            titleView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }
}
