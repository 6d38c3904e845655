package il.co.eltevik.lupagroupa.peltedor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Story settings: an enabled flag, a token, a group id and a story id. Only mEnabled can change
 * after construction.
 */
public class PeltedorParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("e")
    public boolean mEnabled;
    @SerializedName("t")
    public final String mToken;
    @SerializedName("g")
    public final String mGroupId;
    @SerializedName("s")
    public final String mStoryId;

    /**
     * Create disabled story parameters without a token.
     *
     * @param groupId Group id
     * @param storyId Story id of the story which is gonna loaded
     */
    public PeltedorParam(String groupId, String storyId) {
        this(false, null, groupId, storyId);
    }

    public PeltedorParam() {
        this(false, null, null, null);
    }

    /**
     * Create new param with the given values
     *
     * @param enabled indicates if the feature enabled by the server
     * @param token   token value for fetching the specific content from the server
     * @param storyId story id of the story which is gonna loaded
     */
    public PeltedorParam(Boolean enabled, String token, String groupId, String storyId) {
        // enabled is a boxed Boolean, so passing null throws a NullPointerException on unboxing.
        mEnabled = enabled;
        mToken = token;
        mGroupId = groupId;
        mStoryId = storyId;
    }

    /**
     * Create new story param with the given fallback values.
     * The fallback token is used only if this param has no token.
     * The given enabled value is combined with the current one, both have to be true.
     *
     * @param enabled       fallback enabled value for the story which is gonna load
     * @param fallbackToken fallback token value in order to get specific content from the server
     * @return new {@link PeltedorParam} instance with the given fallback values
     */
    public PeltedorParam withFallbackToken(boolean enabled, String fallbackToken) {
        // An empty token counts as missing, the same as null. For example, a param with enabled
        // true and token "" called with (true, "abc") gives enabled true and token "abc". Called
        // with enabled false, the result is disabled no matter what this param holds.
        return new PeltedorParam(
                this.mEnabled && enabled,
                TextUtils.isEmpty(mToken) ? fallbackToken : mToken,
                mGroupId,
                mStoryId);
    }

    /**
     * Indicates if the story param is valid or in other words if all required fields are present
     *
     * @param requireToken   indicates if the given parameters should have valid token
     * @param requireGroupId indicates if the given parameters should have valid groupId
     * @return returns true if all required fields are valid. if you give a param to the function is set to false,
     * this method assumes that the user of the function does not need corresponding field.
     */
    public boolean isValid(boolean requireToken, boolean requireGroupId) {
        // Null and empty both fail a required check. The story id is never checked.
        if (requireToken && TextUtils.isEmpty(mToken)) {
            return false;
        } else if (requireGroupId && TextUtils.isEmpty(mGroupId)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PeltedorParam)) {
            return false;
        }
        PeltedorParam other = (PeltedorParam) object;
        if (mEnabled != other.mEnabled) {
            return false;
        }
        // TextUtils.equals treats a null token and "" as different, although isValid treats both
        // as missing.
        if (!TextUtils.equals(mToken, other.mToken)) {
            return false;
        }
        if (!TextUtils.equals(mGroupId, other.mGroupId)) {
            return false;
        }
        if (!TextUtils.equals(mStoryId, other.mStoryId)) {
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mEnabled: " + mEnabled + " mToken: " + TextUtil.quote(mToken) + " mGroupId: " + TextUtil.quote(mGroupId) + " mStoryId: " + TextUtil.quote(mStoryId) + "}";
    }
}
