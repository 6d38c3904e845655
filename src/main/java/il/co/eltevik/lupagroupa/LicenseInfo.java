/*
 * Holds license metadata: a version, a template string and the terms and privacy documents, each
 * an Item with a uri and a title. Gson maps the fields from short JSON keys, and the class is
 * Serializable with a fixed serialVersionUID. EMPTY is the all-null instance, for which hasVersion
 * is false and getItem returns null.
 */
package il.co.eltevik.lupagroupa;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class LicenseInfo implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Each kind pairs a code, a template token such as {terms} and a menu icon; getItem maps a
     * kind to its document.
     */
    public enum ItemKind {
        TERMS("terms", "{terms}", DrawableIds2.ic_license),
        PRIVACY("privacy", "{privacy}", DrawableIds2.ic_license),
        ;
        public final String code;
        public final String fmt;
        public final int menuIcon;

        ItemKind(String code, String fmt, int menuIcon) {
            this.code = code;
            this.fmt = fmt;
            this.menuIcon = menuIcon;
        }

        public static ItemKind[] all() {
            return new ItemKind[]{ TERMS, PRIVACY, };
        }

    }

    public static class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The key t is also used by LicenseInfo.terms, which does not clash because Item is a
         * separate JSON object.
         */
        @SerializedName("u")
        final public String uri;

        @SerializedName("t")
        final public String title;

        public Item(String uri, String title) {
            this.uri = uri;
            this.title = title;
        }

        @NonNull
        @Override
        public String toString() {
            return "{ uri: " + TextUtil.quote(uri) + " title: " + TextUtil.quote(title) + " }";
        }
    }

    public static final LicenseInfo EMPTY = new LicenseInfo(null, null, null, null);

    @SerializedName("v")
    final public String version;

    @SerializedName("fmt")
    final public String template;

    @SerializedName("t")
    final public Item terms;

    @SerializedName("p")
    final public Item privacy;

    public LicenseInfo(String version, String fmt, Item terms, Item privacy) {
        this.version = version;
        this.template = fmt;
        this.terms = terms;
        this.privacy = privacy;
    }

    /**
     * Returns null both for a null kind and for a document that is not set.
     */
    public Item getItem(ItemKind kind) {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case TERMS: return terms;
            case PRIVACY: return privacy;
        }
        return null;
    }

    public boolean hasVersion() {
        return version != null;
    }

    @NonNull
    @Override
    public String toString() {
        // Strings are wrapped by TextUtil.quote; the Items use their own toString, and a missing
        // one prints as null through string concatenation.
        return "{ version: " + TextUtil.quote(version) + " template: " + TextUtil.quote(template) + " terms: " + terms + " privacy: " + privacy + " }";
    }
}
