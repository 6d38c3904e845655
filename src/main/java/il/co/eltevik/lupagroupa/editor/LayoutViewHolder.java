/*
 * Recycler holder for one layout preview. setLayout binds a layout type and its item rectangles to
 * the preview. Both setLayout and setSelected paint the container's background colour and padding
 * from the selection state, so the highlight stays right whether the selection changes or the
 * holder is rebound.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.View;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.view.LayoutPreview;

import java.util.Collection;

import recycler.BaseImageViewHolder;

public class LayoutViewHolder extends BaseImageViewHolder {

    /**
     * Stays 0 until setLayout binds a layout.
     */
    public int layoutType = 0;
    public LayoutPreview layoutPreview;
    public View container;

    public LayoutViewHolder(View v) {
        super(v);

        layoutPreview = (LayoutPreview) v.findViewById(LupaGroupResourceIds.layoutPreview);
        container = v.findViewById(LupaGroupResourceIds.top_container);
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        // Colour and padding both follow the selection here.
        container.setBackgroundColor(itemView.getResources().getColor(isSelected ? ColorIds.layout_preview_selected : ColorIds.layout_preview_background, null));
        // The same padding is applied on all four sides of the container.
        int padding = itemView.getResources().getDimensionPixelOffset(isSelected ? DimenIds.layout_preview_padding_selected : DimenIds.layout_preview_padding);
        container.setPadding(padding, padding, padding, padding);
    }

    public void setLayout(int layoutType, Collection<PageItemPercentRectWithType> layout) {

        this.layoutType = layoutType;
        layoutPreview.setContainers(layout);

        // Reads the selection already held by the base class, so a recycled holder that is rebound
        // to a new layout keeps its current highlight.
        boolean isSelected = isSelected();

        // getColor with a null theme resolves the colour without applying any theme attributes.
        container.setBackgroundColor(itemView.getResources().getColor(isSelected ? ColorIds.layout_preview_selected : ColorIds.layout_preview_background, null));
        int padding = itemView.getResources().getDimensionPixelOffset(isSelected ? DimenIds.layout_preview_padding_selected : DimenIds.layout_preview_padding);
        container.setPadding(padding, padding, padding, padding);
    }

    public int getLayoutType() {
        return layoutType;
    }
}
