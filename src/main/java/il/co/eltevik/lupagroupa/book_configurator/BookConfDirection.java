/*
 * Holds a serializable copy of one book direction from the protocol. The id is kept as given, and
 * the title, button title and description are trimmed, with null staying null. Each protocol media
 * entry gets one Media wrapper, kept in the order it arrives.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import androidx.annotation.Nullable;

import il.co.eltevik.protocol.groupa.LupaBookDirection;
import il.co.eltevik.protocol.groupa.LupaMedia;

import java.io.Serializable;
import java.util.ArrayList;

public class BookConfDirection implements Serializable {

    public static String DIRECTION_LTR = "ltr";
    public static String DIRECTION_RTL = "rtl";

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mTitle;
    private String mButtonTitle;
    private String mDescription;

    private ArrayList<Media> mMedia = new ArrayList<>();

    public BookConfDirection(LupaBookDirection bookDirection) {
        mId = bookDirection.getId();
        mTitle = trimOrNull(bookDirection.getTitle());
        mButtonTitle = trimOrNull(bookDirection.getButtonTitle());
        mDescription = trimOrNull(bookDirection.getDescription());

        for (LupaMedia media : bookDirection.getMediaList()) {
            mMedia.add(new Media(media));
        }
    }


    /**
     * Whitespace-only input becomes an empty string rather than null. For example, "  Intro "
     * gives "Intro".
     */
    public static String trimOrNull(@Nullable String input) {
        return input == null ? null : input.trim();
    }

    public String getButtonTitle() {
        return mButtonTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return mId;
    }

    public ArrayList<Media> getMedia() {
        return mMedia;
    }

    public String getTitle() {
        return mTitle;
    }


}
