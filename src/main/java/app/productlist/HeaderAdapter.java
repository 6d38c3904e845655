/*
 * Supplies a single header cell for a RecyclerView: a centered, all-caps TextView sized from
 * componentHeight and styled with the config's interactive typeface. The title field is copied
 * into the label only when the cell is bound, so callers set title and then notify the adapter.
 * componentHeight is read only when the view is created, so it must be set first; at zero, both
 * the text size and the height are zero.
 */
package app.productlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentavio.peltedor.config.STRConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HeaderAdapter extends RecyclerView.Adapter {
    @NotNull
    public final STRConfig config;
    public int componentHeight;
    @NotNull
    public String title;

    public HeaderAdapter(@NotNull STRConfig config) {
        this.config = config;
        this.title = "";
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void z(RecyclerView.ViewHolder viewHolder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        String value = this.title;
        value.getClass();
        TextView textView = holder.label;
        if (textView == null) {
            return;
        }
        textView.setText(value);
    }

    @Override
    public RecyclerView.ViewHolder B(ViewGroup parent, int viewType) {
        try {
            parent.getClass();
            TextView labelView = new TextView(parent.getContext());
            // Pixel size is 35% of the height, so a height of 100 gives 35.
            labelView.setTextSize(0, (float) (this.componentHeight * 0.35d));
            labelView.setGravity(17);
            labelView.setAllCaps(true);
            labelView.setTypeface(this.config.getStory$peltedor_release().getInteractiveTypeface$peltedor_release());
            // Width wraps content and height is componentHeight; checked exceptions from the
            // reflective constructor land in the catch below.
            labelView.setLayoutParams(ViewGroup.LayoutParams.class.getConstructor(Integer.TYPE, Integer.TYPE).newInstance(-2, Integer.valueOf(this.componentHeight)));
            return new HeaderViewHolder(labelView);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows the reflective call's checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable leaves unwrapped even when it is checked.
        throw (T) thrown;
    }

    public final static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        public final TextView label;

        public HeaderViewHolder(@NotNull View labelView) {
            super(labelView);
            labelView.getClass();
            this.label = (TextView) labelView;
        }
    }
}
