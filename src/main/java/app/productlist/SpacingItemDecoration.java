package app.productlist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

// Puts spacing to the right of every item and to the left of the first one.
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NotNull Rect outRect, @NotNull View view, @NotNull RecyclerView parent, @NotNull RecyclerView.State state) {
        // These calls throw NullPointerException on a null argument.
        outRect.getClass();
        view.getClass();
        parent.getClass();
        state.getClass();
        // Adjacent items end up one spacing apart, and the first also gets spacing on its left.
        outRect.right = this.spacing;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = this.spacing;
        }
    }
}
