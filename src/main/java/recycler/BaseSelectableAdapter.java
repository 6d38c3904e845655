package recycler;

/**
 * A list of pages of which one is chosen: isPageEnabled tells which bound page shows as chosen; a tap
 * selects a page and unselects the others, and onSelectionChanged tells of it.
 */
public abstract class BaseSelectableAdapter<VH extends BaseImageViewHolder> extends SelectableAdapter<VH> {

    /**
     * Whether the page at position shows as chosen.
     */
    public abstract boolean isPageEnabled(VH pageHolder, int position);

    @Override
    public boolean bindItem(VH holder, int position) {
        return isPageEnabled(holder, position);
    }
}
