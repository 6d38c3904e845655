/*
 * Holds the views of one album row, looked up once by id in the constructor, and shows or hides
 * the check mark as the row's selection changes.
 */
package app.checkout;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import recycler.BaseImageViewHolder;

public class AlbumViewHolder extends BaseImageViewHolder {

    public TextView title;

    public PercentFrameLayoutExt coverFrame;

    public ImageView checkMark;

    public RatioRelativeLayout coverLayout;

    public ImageView statusIcon;

    public AlbumViewHolder(View itemView) {
        super(itemView);

        // Each cast assumes the inflated layout holds a view of that type under that id.
        title = (TextView) itemView.findViewById(R.id.title);

        coverFrame = (PercentFrameLayoutExt) itemView.findViewById(R.id.cover_frame);

        checkMark = (ImageView) itemView.findViewById(R.id.check_icon);

        coverLayout = (RatioRelativeLayout) itemView.findViewById(R.id.cover);

        statusIcon = (ImageView) itemView.findViewById(R.id.status);
    }

    @Override
    public void setSelected(boolean isChecked) {
        super.setSelected(isChecked);

        if (isChecked) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the check mark's space, so the row layout does not shift when
            // selection toggles.
            checkMark.setVisibility(View.INVISIBLE);
        }
    }

    public PercentFrameLayoutExt getCoverFrame() {
        return coverFrame;
    }

    public RatioRelativeLayout getCoverLayout() {
        return coverLayout;
    }

    public TextView getTitleView() {
        return title;
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }
}
