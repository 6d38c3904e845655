/*
 * Holds a section title row in the gallery list, looking up its TextView once when the holder is
 * created.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.view.View;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.LupaGroupResourceIds;

import recycler.BaseImageViewHolder;

public class TitleViewHolder extends BaseImageViewHolder {

    public TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(LupaGroupResourceIds.e7);
    }
}
