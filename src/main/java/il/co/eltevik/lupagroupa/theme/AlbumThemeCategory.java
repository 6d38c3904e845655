/*
 * Groups the cover themes of one catalog category and resolves each theme against the cover
 * folders of the book tree. The constructor indexes the spread folders of the cover sub-tree by
 * folder id and the theme messages by theme id. It then picks the category's themes, either inline
 * or by id lookup, and wraps each theme that has a matching folder in an AlbumTheme. hasCoverTheme
 * lets callers ask whether a cover family occurs among the kept themes.
 */
package il.co.eltevik.lupagroupa.theme;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.editor.EditorBookData;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AlbumThemeCategory implements Serializable {
    private static final long serialVersionUID = 4;

    private final String mId, mTitle, mDescription, mImageUrl;
    private final ArrayList<AlbumTheme> mCoverThemes;

    /**
     * The categories, theme messages and book tree must all be non-null, because each is streamed
     * or dereferenced directly.
     */
    public AlbumThemeCategory(LupaApplication app,
                              CatalogResponse.Category category,
                              List<CatalogResponse.Theme> themeMessages,
                              BookTreeV3 bookTree3, ThemeApiKind themeApiKind) {
        mId = category.getId();
        mTitle = category.getTitle();
        mDescription = category.getDescription();
        mImageUrl = category.getImageUrl();

        BookTreeV3.TreeSubTree subTree = bookTree3.getTree().getCoverSubTree();
        // When two folders share an id, the later one replaces the earlier one. Without the merge
        // function, toMap would throw IllegalStateException on the duplicate.
        HashMap<Integer, BookTreeV3.BookTreeFolder> coverFolders = subTree.getSpreadFolders().stream()
                .collect(Collectors.toMap(BookTreeV3.BookTreeFolder::getId,
                                          Function.identity(),
                                          (prev, replacement) -> replacement,
                                          HashMap::new));

        // Theme messages are indexed the same way: on a duplicate id the later message wins. This
        // map is only read on the non-V5 path.
        HashMap<String, CatalogResponse.Theme> themesMessagesMap = themeMessages.stream()
                .collect(Collectors.toMap(CatalogResponse.Theme::getId,
                                          Function.identity(),
                                          (prev, replacement) -> replacement,
                                          HashMap::new));

        // V5 categories carry their themes; older ones list theme ids to look up
        mCoverThemes = (themeApiKind == ThemeApiKind.V5 ?
                            category.getThemes().stream() :
                            category.getCoverIds()
                                    .stream()
                                    .map(themesMessagesMap::get)
                                    .filter(Objects::nonNull))
                .map(theme -> {
                    // A theme whose folder id is not among the cover spread folders is turned into
                    // null and removed by the filter below.
                    BookTreeV3.BookTreeFolder coverFolder = coverFolders.get(theme.getFolderId());
                    if (coverFolder == null) {
                        return null;
                    }

                    // Every kept theme gets its own EditorBookData. For example, a category with
                    // four themes, one of them pointing at an unknown folder, creates three
                    // instances and yields a list of three themes.
                    EditorBookData editorBookData = EditorBookData.create(app, subTree, bookTree3);
                    // TODO: optimize: create the EditorBookData only once
                    return new AlbumTheme(theme, coverFolder, editorBookData);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns the stored list itself, in the category's own theme order.
     */
    public ArrayList<AlbumTheme> getCoverThemes() {
        return mCoverThemes;
    }

    public String getId() {
        return mId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasCoverTheme(String coverFamily) {
        // TextUtils.equals is null-safe, so a null family matches any theme whose cover family is
        // also null.
        return mCoverThemes.stream()
                .anyMatch(theme -> TextUtils.equals(theme.getCoverFamily(), coverFamily));
    }

    @NonNull
    @Override
    public String toString() {
        // The description is printed only when non-empty, and every theme is printed through its
        // own toString.
        return "{ mId: " + TextUtil.quote(mId) +
               " mTitle: " + TextUtil.quote(mTitle) +
               (!TextUtils.isEmpty(mDescription) ? " mDescription: " + TextUtil.quote(mDescription) : "") +
               " mImageUrl: " + TextUtil.quote(mImageUrl) +
               " mCoverThemes: " + mCoverThemes +
               " }";
    }
}
