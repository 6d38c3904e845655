package app.sharing;

import android.view.View;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.R;

import recycler.BaseImageViewHolder;

/**
 * A friend row: the friend's name, and under it, while the row is open, the description and the
 * action buttons.
 */
public class FriendViewHolder extends BaseImageViewHolder {

    public final TextView nameView;
    public final View actionsView;
    public final TextView descriptionView;
    public final View primaryButton;
    public final View secondaryButton;

    public FriendViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.friend_name);
        actionsView = itemView.findViewById(R.id.friend_actions);
        descriptionView = itemView.findViewById(R.id.friend_description);
        primaryButton = itemView.findViewById(R.id.friend_primary_button);
        secondaryButton = itemView.findViewById(R.id.friend_secondary_button);
    }

    /** A row bound to another friend starts closed: its description was the last friend's. */
    public void bind(FriendItem item) {
        nameView.setText(item.friend.getName());
        collapse();
    }

    public boolean isCollapsed() {
        return actionsView.getVisibility() != View.VISIBLE;
    }

    public void collapse() {
        actionsView.setVisibility(View.GONE);
    }

    public void toggle() {
        actionsView.setVisibility(isCollapsed() ? View.VISIBLE : View.GONE);
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public View getPrimaryButton() {
        return primaryButton;
    }

    public View getSecondaryButton() {
        return secondaryButton;
    }
}
