/*
 * Pairs a page index with a SnapshotsProcessFragment.BitmapState, serializable through Java and
 * through Gson under the keys "index" and "state". Both values are set only in the constructor,
 * and the index field is final.
 */
package il.co.eltevik.lupagroupa.checkout;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class BitmapPageSeed implements Serializable {
    public static final long serialVersionUID = 1L;
      @SerializedName("index")
    private final int mIndex;
      @SerializedName("state")
    private SnapshotsProcessFragment.BitmapState mState;

    public BitmapPageSeed(int index, SnapshotsProcessFragment.BitmapState state) {
        mIndex = index;
        mState = state;
    }

    public int getIndex() {
        return mIndex;
    }

    public SnapshotsProcessFragment.BitmapState getState() {
        return mState;
    }
}
