/*
 * Immutable value read from JSON by Gson and also Java-serializable, made of a blockOldIfNoAlbum
 * flag and a RequireSignupFor set of three flags. Both classes compare and hash all their fields,
 * return this from their with* methods when nothing changes, and offer a DEFAULT instance.
 */
package il.co.eltevik.lupagroupa;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

public class AnonymousRole implements Serializable {

    private static final long serialVersionUID = 2L;


    /**
     * Flag false, with RequireSignupFor.DEFAULT.
     */
    public static final AnonymousRole DEFAULT = new AnonymousRole(false, RequireSignupFor.DEFAULT);
    @SerializedName("block_old_if_no_album")
    public final boolean blockOldIfNoAlbum;
    @SerializedName("require_signup_for")
    public final RequireSignupFor requireSignupFor;

    public AnonymousRole(boolean blockOldIfNoAlbum, RequireSignupFor requireSignupFor) {
        this.blockOldIfNoAlbum = blockOldIfNoAlbum;
        // A null argument becomes RequireSignupFor.DEFAULT. Gson does not run this constructor
        // when it deserializes, because the class has no no-argument constructor, so JSON without
        // require_signup_for leaves the field null.
        this.requireSignupFor = (RequireSignupFor) Optional.ofNullable(requireSignupFor).orElse(RequireSignupFor.DEFAULT);
    }

    public AnonymousRole withBlockOldIfNoAlbum(boolean blockOldIfNoAlbum) {
        return this.blockOldIfNoAlbum == blockOldIfNoAlbum ? this : new AnonymousRole(blockOldIfNoAlbum, this.requireSignupFor);
    }

    public AnonymousRole withRequireSignupFor(RequireSignupFor requireSignupFor) {
        // With a non-null current value, passing null makes a copy whose field the constructor
        // then sets to DEFAULT.
        return Objects.equals(this.requireSignupFor, requireSignupFor) ? this : new AnonymousRole(this.blockOldIfNoAlbum, requireSignupFor);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnonymousRole)) {
            return false;
        }
        AnonymousRole other = (AnonymousRole)obj;
        if (this.blockOldIfNoAlbum != other.blockOldIfNoAlbum) {
            return false;
        }
        if (!Objects.equals(this.requireSignupFor, other.requireSignupFor)) {
            return false;
        }
        return true;
    }



    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(this.blockOldIfNoAlbum, this.requireSignupFor);
    }

    @NonNull
    @Override
    public String toString() {
        // DEFAULT prints as { requireSignupFor: { bookEditor themes } }; the block flag name
        // appears only when it is true.
        StringBuilder ret = new StringBuilder().append("{");
        ret.append(this.blockOldIfNoAlbum ? " blockOldIfNoAlbum" : "");
        ret.append(" requireSignupFor: ").append(this.requireSignupFor);
        ret.append(" }");
        return ret.toString();
    }

    public static class RequireSignupFor implements Serializable {

        private static final long serialVersionUID = 1L;


        /**
         * Sign-up is required for the book editor and themes but not for the create album next
         * button.
         */
        public static final RequireSignupFor DEFAULT = new RequireSignupFor(true, false, true);
        @SerializedName("book_editor")
        public final boolean bookEditor;
        @SerializedName("create_album_btn_next")
        public final boolean createAlbumBtnNext;
        @SerializedName("themes")
        public final boolean themes;

        public RequireSignupFor(boolean bookEditor, boolean createAlbumBtnNext, boolean themes) {
            this.bookEditor = bookEditor;
            this.createAlbumBtnNext = createAlbumBtnNext;
            this.themes = themes;
        }

        public RequireSignupFor withCreateAlbumBtnNext(boolean createAlbumBtnNext) {
            return this.createAlbumBtnNext == createAlbumBtnNext ? this : new RequireSignupFor(this.bookEditor, createAlbumBtnNext, this.themes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RequireSignupFor)) {
                return false;
            }
            RequireSignupFor other = (RequireSignupFor)obj;
            if (this.bookEditor != other.bookEditor) {
                return false;
            }
            if (this.createAlbumBtnNext != other.createAlbumBtnNext) {
                return false;
            }
            if (this.themes != other.themes) {
                return false;
            }
            return true;
        }



        @Override
        public int hashCode() {
            return Objects.hash(this.bookEditor, this.createAlbumBtnNext, this.themes);
        }

        @NonNull
        @Override
        public String toString() {
            // Names only the flags that are true, so all false prints { }.
            StringBuilder ret = new StringBuilder().append("{");
            ret.append(this.bookEditor ? " bookEditor" : "");
            ret.append(this.createAlbumBtnNext ? " createAlbumBtnNext" : "");
            ret.append(this.themes ? " themes" : "");
            ret.append(" }");
            return ret.toString();
        }
    }
}
