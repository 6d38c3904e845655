/*
 * Holds one selectable cover theme: its identifiers and display texts from a catalog theme
 * message, a tag set, and a preview page built from the matching cover folder of the book tree.
 * All values are set once in the constructor and then only read. Equality and hashing use the id,
 * the texts, the folder id and the tags, but not the preview. So two instances built from equal
 * messages compare equal even though each holds its own preview object.
 */
package il.co.eltevik.lupagroupa.theme;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.editor.EditorBookData;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class AlbumTheme implements Serializable {
    /**
     * Pins the serialized form, so instances written by one build can be read back by another with
     * the same value.
     */
    private static final long serialVersionUID = 4;

    private final String mId;
    private final FlipPage mPreview;
    private final String mCoverFamily, mDisplayName, mCoverFolderId;
    private final HashSet<String> mTags; // never null
    private final String mDisabledText;

    public AlbumTheme(CatalogResponse.Theme theme,
                      BookTreeV3.BookTreeFolder coverFolder,
                      EditorBookData editorBookData) {
        mId = theme.getId();

        mCoverFamily = theme.getCoverFamily();
        mDisplayName = theme.getDisplayName();
        mDisabledText = theme.getDisabledText();
        // The folder's numeric id is kept as text, so a folder id of 17 is stored as "17".
        mCoverFolderId = String.valueOf(coverFolder.getId());

        // The preview page is built from the cover folder and the editor data passed in by the
        // caller.
        mPreview = new FlipPage(coverFolder, editorBookData);

        // A null tag list counts as empty, null or empty tags are dropped, and repeats collapse,
        // so ["a", "", "a", null] becomes {"a"}.
        mTags = Optional.ofNullable(theme.getTags())
                .orElseGet(ArrayList::new)
                .stream()
                .filter(tag -> !TextUtils.isEmpty(tag))
                .collect(Collectors.toCollection(HashSet::new));
    }

    public String getCoverFamily() {
        return mCoverFamily;
    }

    public String getCoverFolderId() {
        return mCoverFolderId;
    }

    public String getDisabledText() {
        return mDisabledText;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlbumTheme)) return false;
        AlbumTheme that = (AlbumTheme)o;
        if (!TextUtils.equals(mId, that.mId)) return false;
        if (!TextUtils.equals(mCoverFamily, that.mCoverFamily)) return false;
        if (!TextUtils.equals(mDisplayName, that.mDisplayName)) return false;
        if (!TextUtils.equals(mDisabledText, that.mDisabledText)) return false;
        if (!TextUtils.equals(mCoverFolderId, that.mCoverFolderId)) return false;
        return Objects.equals(mTags, that.mTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mCoverFamily, mDisplayName, mDisabledText, mCoverFolderId, mTags);
    }

    public String getId() {
        return mId;
    }

    public FlipPage getPreview() {
        return mPreview;
    }

    public HashSet<String> getTags() {
        return mTags;
    }

    public boolean hasNoDisabledText() {
        // Unlike toString, this calls isEmpty on the field directly, so the disabled text must be
        // non-null here.
        return mDisabledText.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        // The id is printed unquoted while the other strings are quoted, and the disabled text
        // appears only when it is non-empty.
        return "{ mId: " + mId +
               " mCoverFamily: " + TextUtil.quote(mCoverFamily) +
               " mDisplayName: " + TextUtil.quote(mDisplayName) +
               (!TextUtils.isEmpty(mDisabledText) ? " mDisabledText: " + TextUtil.quote(mDisabledText) : "") +
               " mCoverFolderId: " + TextUtil.quote(mCoverFolderId) +
               " mTags: " + mTags +
               " }";
    }
}
