/*
 * A serializable holder for a cover theme name, a page theme name and a layout id. All three are
 * set once in the constructor and exposed only through getters.
 */
package il.co.eltevik.lupagroupa.theme;

import java.io.Serializable;

public class ThemeInfo implements Serializable {
    private static final long serialVersionUID = 2;

    private String mCoverTheme, mPageTheme;
    private int mLayoutId;

    public ThemeInfo(String coverTheme, String pageTheme, int layoutId) {
        mCoverTheme = coverTheme;
        mPageTheme = pageTheme;
        mLayoutId = layoutId;
    }

    public String getCoverTheme() {
        return mCoverTheme;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public String getPageTheme() {
        return mPageTheme;
    }
}
