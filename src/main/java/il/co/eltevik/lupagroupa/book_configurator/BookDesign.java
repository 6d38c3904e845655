/*
 * Holds one book design's id, title, description and optional custom settings, copied from a
 * protocol BookData message and kept Serializable. The static toDesignType maps a design code
 * string to a DesignCodes constant.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import il.co.eltevik.lupagroupa.DesignCodes;
import il.co.eltevik.protocol.groupa.BookProtocol;

import java.io.Serializable;

public class BookDesign implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    public static final long serialVersionUID = 2;

    public static class CustomSettings implements Serializable {
        public static final long serialVersionUID = 1;

        private boolean mSkipEditCover;

        CustomSettings(BookProtocol.CustomSettingsData data) {
            mSkipEditCover = data.isSkipEditCover();
        }

        public boolean isSkipEditCover() {
            return mSkipEditCover;
        }
    }

    private String mId;
    private String mTitle;
    private String mDescription;
    private CustomSettings mCustomSettings;

    BookDesign(BookProtocol.BookData data) {
        mId = data.getId();
        mTitle = data.getTitle();
        mDescription = data.getDescription();
        // Custom settings stay null when the message carries none, so callers of getCustomSettings
        // must handle null.
        if (null != data.getCustomSettings()) {
            mCustomSettings = new CustomSettings(data.getCustomSettings());
        } else {
            mCustomSettings = null;
        }
    }

    /**
     * Only "coffee_table" maps to COFFEE_TABLE, and the match is case sensitive, so "Coffee_Table"
     * yields REGULAR. A null code throws NullPointerException because a switch on a String
     * dereferences it.
     */
    static public int toDesignType(final String code) {
        switch (code) {
            case "coffee_table":
                return DesignCodes.COFFEE_TABLE;
            default:
                return DesignCodes.REGULAR;
        }
    }

    public CustomSettings getCustomSettings() {
        return mCustomSettings;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

}
