/*
 * Keeps an editable, serializable copy of a photo book's layout tree: format metadata, a list of
 * spread pages whose first entry is the cover, folder-id counters and a stack of image resources.
 * One constructor builds it from a BookTreeV3 download, turning the cover subtree's first spread
 * folder and every book-subtree spread into FlipPage objects. Another deep-copies an existing tree
 * and backs clone. During editing, new folder ids come from the shared mBookNextFolderId counter
 * through allocateBookFolderId, nextBookFolderId or bookFolderIdSupplier. toBookTree reverses the
 * conversion, splitting page 0 back into the cover subtree and merging the remaining pages into
 * the book subtree.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.theme.ThemeInfo;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.BookTreeV3.BookTreeFolder;
import il.co.eltevik.protocol.groupa.BookTreeV3.BookTreeImage;
import il.co.eltevik.protocol.groupa.BookTreeV3.BookTreeText;
import il.co.eltevik.protocol.groupa.BookTreeV3.Tree;
import il.co.eltevik.protocol.groupa.BookTreeV3.TreeBackgroundUrl;
import il.co.eltevik.protocol.groupa.BookTreeV3.TreeSubTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import com.google.gson.annotations.SerializedName;

public class FlipBookTree implements Serializable {

    private static final long serialVersionUID = 28L;

    // 圖書格式
    // 書 tree 格式資訊
    @SerializedName(value = "tree_sormat")
    private final FlipBookFormat mTreeFormat;

    // 書 tree 格式資訊
    @SerializedName(value = "M_VERSION")
    private String mVersion;

    // 書 tree 格式資訊
    @SerializedName(value = "m_cover_type")
    private String mCoverType;

    // 書 tree 格式資訊
    @SerializedName(value = "m_master_id")
    private int mMasterId;

    @SerializedName(value = "m_album_token")
    private String mAlbumToken;

    @SerializedName(value = "m_album_name")
    private String mAlbumName;

    @SerializedName(value = "m_book_type")
    private String mBookType;

    // 書 tree 格式資訊
    @SerializedName(value = "m_DPI")
    private int mDPI;

    /**
     * Zero is read as unset: getMinDPI then reports 150, and getDpiRatio uses that value.
     */
    @SerializedName(value = "m_minimalDPI")
    private int mMinDPI;

    @SerializedName(value = "m_format")
    private int mFormat;

    @SerializedName(value = "is_rtl")
    private boolean mIsRtl;

    // 書 tree 格式資訊
    @SerializedName(value = "cover_theme")
    private String mCoverTheme;

    // 書 tree 格式資訊
    @SerializedName(value = "m_cover_family")
    private String mCoverFamily;

    // 書 tree 格式資訊
    @SerializedName(value = "page_theme")
    private String mPageTheme;

    // 封面資訊位置
    @SerializedName(value = "m_infoCoverPosition")
    private final String mInfoCoverPosition;

    // 資訊文字位置
    @SerializedName(value = "m_infoStringPosition")
    private final String mInfoStringPosition;

    // tree 資料的建立時間
    @SerializedName(value = "creation_time")
    private final String mCreationTime;

    // 封面資料
    // 封面 subtree 類型
    @SerializedName(value = "cover_subtree_type")
    private String mCoverSubtreeType;

    // 書 subtree 類型
    @SerializedName(value = "book_subtree_type")
    private String mBookSubtreeType;

    // 圖書資料
    // 頁面 資料 (含封面)
    @SerializedName(value = "pages")
    private ArrayList<FlipPage> mPages;

    // 書頁下一個可用的 folderId
    @SerializedName(value = "bookNextFolderId")
    private int mBookNextFolderId;

    // 封面下一個可用的 folderId
    @SerializedName(value = "coverNextFolderId")
    private int mCoverNextFolderId;

    // 儲存圖資源的 list
    @SerializedName(value = "images_stack")
    private ArrayList<FlipImageInfo> mImagesStack;

    /**
     * Pages and image infos are copied through their own copy constructors, so edits to the copy's
     * pages leave the source alone. mTreeFormat is shared by reference, and the other fields are
     * strings or primitives.
     */
    public FlipBookTree(FlipBookTree bookTree) {

        mTreeFormat = bookTree.mTreeFormat;

        mVersion = bookTree.mVersion;
        mCoverType = bookTree.mCoverType;
        mMasterId = bookTree.mMasterId;
        mAlbumToken = bookTree.mAlbumToken;
        mAlbumName = bookTree.mAlbumName;
        mBookType = bookTree.mBookType;
        mDPI = bookTree.mDPI;
        mMinDPI = bookTree.mMinDPI;
        mInfoCoverPosition = bookTree.mInfoCoverPosition;
        mInfoStringPosition = bookTree.mInfoStringPosition;
        mFormat = bookTree.mFormat;
        mCoverSubtreeType = bookTree.mCoverSubtreeType;
        mBookSubtreeType = bookTree.mBookSubtreeType;
        mIsRtl = bookTree.mIsRtl;

        mPages = bookTree.mPages.stream().map(FlipPage::new).collect(Collectors.toCollection(ArrayList::new));
        mImagesStack = bookTree.mImagesStack.stream().map(FlipImageInfo::new).collect(Collectors.toCollection(ArrayList::new));
        mCoverNextFolderId = bookTree.mCoverNextFolderId;
        mBookNextFolderId = bookTree.mBookNextFolderId;
        mCoverTheme = bookTree.mCoverTheme;
        mPageTheme = bookTree.mPageTheme;
        mCoverFamily = bookTree.mCoverFamily;
        mCreationTime = bookTree.mCreationTime;
        mPaperTypeId = bookTree.mPaperTypeId;
        mPrice = bookTree.mPrice;
    }

    /**
     * The cover subtree must hold at least one spread folder, since get(0) reads its first one and
     * the rest are not used.
     */
    public FlipBookTree(LupaApplication application, BookTreeV3 bookTree, ArrayList<AlbumImage> images) {
        Tree tree = bookTree.getTree();

        // 書 tree 格式資訊
        mTreeFormat = new FlipBookFormat(bookTree);

        // 書 tree 格式資訊
        mVersion = tree.getVersionString();
        mCoverType = tree.getCoverType();
        mMasterId = tree.getMasterId();
        mAlbumToken = tree.getAlbumToken();
        mAlbumName = tree.getAlbumName();
        mBookType = tree.getBookType();
        mDPI = tree.getDPI();
        mMinDPI = tree.getMinDPI();
        mFormat = tree.getFormat();
        mIsRtl = tree.isRtl();
        mCoverTheme = tree.getCoverTheme();
        mCoverFamily = tree.getCoverFamily();
        mPageTheme = tree.getAlbumTheme();
        mInfoCoverPosition = tree.getInfoCoverPosition();
        mInfoStringPosition = tree.getInfoStringPosition();
        mCreationTime = tree.getCreationTime();

        TreeSubTree coverSubTree = tree.getCoverSubTree();
        TreeSubTree pagesSubTree = tree.getBookSubTree();


        // 封面資料
        // 封面 subtree 類型
        mCoverSubtreeType = coverSubTree.getSubtreeType();

        // 書 subtree 類型
        mBookSubtreeType = pagesSubTree.getSubtreeType();

        // 圖書資料
        // 頁面 資料 (含封面)
        ArrayList<BookTreeFolder> coverSpreadFolders = coverSubTree.getSpreadFolders();

        // 封面取第一個 folder
        FlipPage cover = new FlipPage(coverSpreadFolders.get(0), EditorBookData.create(application, coverSubTree, bookTree));

        // EditorBookData.create runs once per spread, so each page gets its own instance built
        // from the book subtree.
        ArrayList<FlipPage> pages = pagesSubTree.getSpreadFolders()
            .stream()
            .map(spreadPage -> new FlipPage(spreadPage, EditorBookData.create(application, pagesSubTree, bookTree)))
            .collect(Collectors.toCollection(ArrayList::new));

        // The cover goes in first; toBookTree, getThemeInfo, countBookPages and getPagesSkipCover
        // all treat index 0 as the cover.
        mPages = new ArrayList<>();
        mPages.add(cover);
        mPages.addAll(pages);

        // A single-element array lets the lambda below update the running maximum.
        int[] maxId = new int[1];

        // 找出圖書資料內最大的 folderId, 作為編輯要產生的 group 的基底
        FlipTreeUtils.traceHolders(pages, (holder) -> {
            try {
                // Ids that are not decimal integers throw and are skipped, so they never raise the
                // maximum. Only the book pages are traced here, not the cover.
                int id = Integer.valueOf(holder.item.getId());
                if (id > maxId[0]) {
                    maxId[0] = id;
                }
            } catch (Throwable ignored) {
            }

            return false;
        }, null);

        // Example: folder ids 3, 7 and a non-numeric one give a maximum of 7 and a next id of 8;
        // with no numeric id at all the counter starts at 1.
        mBookNextFolderId = maxId[0] + 1;
        // 封面使用 tree 資料內的 nextFolderId
        mCoverNextFolderId = coverSubTree.getNextFolderId();

        // The image stack starts empty; setImagesStack can replace it later.
        mImagesStack = new ArrayList<>();
    }

    // 可以使用 的 page 數
    public int getAvailablePageCount(Album album) {
        // Example: a book counting 24 pages, whose album has both a prolog and an epilog, leaves
        // 22. A null album subtracts nothing.
        int stackSize = countBookPages();
        int prologSize = 0;
        int epilogSize = 0;

        if (album != null) {
            prologSize = album.hasProlog() ? 1 : 0;
            epilogSize = album.hasEpilog() ? 1 : 0;
        }

        return stackSize - prologSize - epilogSize;
    }

    public int nextBookFolderId() {
        return allocateBookFolderId(false);
    }

    // 配置新的 folderId
    public int allocateBookFolderId(boolean isCover) {
        // For a non-cover call the current counter value is returned and the counter moves on by
        // one; for example 8 is returned and the counter becomes 9.
        int id = mBookNextFolderId;

        if (isCover) {
            id++;
            mBookNextFolderId = id;
        } else {
            mBookNextFolderId = id + 1;
        }

        return id;
    }

    public boolean isLayflatCover() {
        // Exact, case-sensitive match against the cover type taken from the tree.
        return mCoverType.equals("LAYFLAT_COVER");
    }

    public boolean isRtl() { // 右至左 編排
        return mIsRtl;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public void setImagesStack(ArrayList<FlipImageInfo> imagesStack) {
        mImagesStack = imagesStack;
    }

    @Override
    public FlipBookTree clone() {
        return new FlipBookTree(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the metadata, both subtree types, the two folder counters and the page and
        // image lists. mTreeFormat, the two info positions, the paper type and the price are not
        // part of the comparison.
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FlipBookTree)) {
            return false;
        }

        FlipBookTree bookTree = ((FlipBookTree) obj);

        if (!Objects.equals(this.mCoverSubtreeType, bookTree.mCoverSubtreeType)) {
            return false;
        }

        if (!Objects.equals(this.mBookSubtreeType, bookTree.mBookSubtreeType)) {
            return false;
        }

        if (this.mIsRtl != bookTree.mIsRtl) {
            return false;
        }

        // For two ArrayLists deepEquals falls back to list equals, so pages are matched in order
        // by FlipPage.equals.
        if (!Objects.deepEquals(this.mPages, bookTree.mPages)) {
            return false;
        }

        if (!Objects.deepEquals(this.mImagesStack, bookTree.mImagesStack)) {
            return false;
        }

        if (!Objects.equals(this.mCoverTheme, bookTree.mCoverTheme)) {
            return false;
        }

        if (!Objects.equals(this.mPageTheme, bookTree.mPageTheme)) {
            return false;
        }

        if (this.mFormat != bookTree.mFormat) {
            return false;
        }

        if (!Objects.equals(this.mCoverFamily, bookTree.mCoverFamily)) {
            return false;
        }

        if (!Objects.equals(this.mVersion, bookTree.mVersion)) {
            return false;
        }

        if (!Objects.equals(this.mCoverType, bookTree.mCoverType)) {
            return false;
        }

        if (this.mMasterId != bookTree.mMasterId) {
            return false;
        }

        if (!Objects.equals(this.mAlbumToken, bookTree.mAlbumToken)) {
            return false;
        }

        if (!Objects.equals(this.mAlbumName, bookTree.mAlbumName)) {
            return false;
        }

        if (!Objects.equals(this.mBookType, bookTree.mBookType)) {
            return false;
        }

        if (this.mDPI != bookTree.mDPI) {
            return false;
        }

        if (this.mMinDPI != bookTree.mMinDPI) {
            return false;
        }

        if (this.mBookNextFolderId != bookTree.mBookNextFolderId) {
            return false;
        }

        if (this.mCoverNextFolderId != bookTree.mCoverNextFolderId) {
            return false;
        }

        if (!Objects.equals(this.mCreationTime, bookTree.mCreationTime)) {
            return false;
        }

        return true;
    }

    public Tree toBookTree() {
        // Index 0 is read as the cover, matching how the constructors fill mPages.
        FlipPage cover = mPages.get(0);
        // 封面底圖
        ArrayList<TreeBackgroundUrl> coverBgUrl = mTreeFormat.getBgUrls(true).toSortedList();

        // 封面的 pages
        TreeSubTree coverSubTree = buildSubTree(
            mCoverSubtreeType,
            cover.getFolders(),
            cover.getImages(),
            cover.getTexts(),
            coverBgUrl,
            mCoverNextFolderId);


        // ------------------------------------------------------------------------

        ArrayList<BookTreeImage> pageImages = new ArrayList<>();
        ArrayList<BookTreeFolder> folders = new ArrayList<>();

        // Stays null if no page has texts; buildSubTree then turns it into an empty list.
        ArrayList<BookTreeText> pageTexts = null;

        for (int i = 1; i < mPages.size(); ++i) {
            FlipPage page = mPages.get(i);

            // Folders, images and texts are concatenated in page order, so spread 1's items come
            // before spread 2's. buildSubTree later reorders only the images and texts, by id.
            folders.addAll(page.getFolders());

            ArrayList<BookTreeImage> pageImg = page.getImages();
            if (pageImg != null) {
                pageImages.addAll(pageImg);
            }

            ArrayList<BookTreeText> texts = page.getTexts();
            if (texts != null) {
                if (pageTexts == null) {
                    pageTexts = new ArrayList<>();
                }
                pageTexts.addAll(texts);
            }
        }

        // 頁面底圖
        ArrayList<TreeBackgroundUrl> pageBgUrl = mTreeFormat.getBgUrls(false).toSortedList();

        // 內頁的 pages
        TreeSubTree pagesSubTree = buildSubTree(
            mBookSubtreeType,
            folders,
            pageImages,
            pageTexts,
            pageBgUrl,
            mBookNextFolderId);

        // ------------------------------------------------------------------------

        String coverPos = TextUtils.isEmpty(mInfoCoverPosition) ? "BOTTOM_MARGIN" : mInfoCoverPosition;
        // A null or empty position falls back to BOTTOM_MARGIN, for both the cover position and
        // the string position.
        String strPos = TextUtils.isEmpty(mInfoStringPosition) ? "BOTTOM_MARGIN" : mInfoStringPosition;

        return new Tree(
            mVersion,
            mCoverType,
            mMasterId,
            mAlbumToken,
            mAlbumName,
            mBookType,
            mMinDPI,
            mDPI,
            mIsRtl,
            mCoverTheme,
            mCoverFamily,
            mPageTheme,
            mFormat,
            coverSubTree,
            pagesSubTree,
            coverPos,
            strPos,
            mCreationTime);
    }

    public final TreeSubTree buildSubTree(
        String subtreeType,
        ArrayList<BookTreeFolder> folders,
        ArrayList<BookTreeImage> images,
        ArrayList<BookTreeText> texts,
        ArrayList<TreeBackgroundUrl> BgUrl,
        int nextFolderId) {

        // A null list becomes empty. Items are sorted by getId ascending, and the sort is
        // stable, so equal ids keep page order. Folders and background URLs pass through
        // unsorted.
        ArrayList<BookTreeImage> newImages = Optional.ofNullable(images)
            .orElseGet(ArrayList::new)
            .stream()
            .sorted((a, b) -> a.getId() - b.getId())
            .collect(Collectors.toCollection(ArrayList::new));

        ArrayList<BookTreeText> newTexts = Optional.ofNullable(texts)
            .orElseGet(ArrayList::new)
            .stream()
            .sorted((a, b) -> a.getId() - b.getId())
            .collect(Collectors.toCollection(ArrayList::new));

        // The folder list and background URLs go in as given, without sorting.
        return new TreeSubTree(subtreeType, folders, newImages, newTexts, BgUrl, nextFolderId);
    }

    public IntSupplier bookFolderIdSupplier() {
        // Each getAsInt call on the returned supplier advances the shared counter, just like a
        // direct call to nextBookFolderId.
        return this::nextBookFolderId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getPageTheme() {
        return mPageTheme;
    }

    public String getAlbumToken() {
        return mAlbumToken;
    }

    public String getBookType() {
        return mBookType;
    }

    public String getCoverType() {
        return mCoverType;
    }

    public String getCreationTime() {
        return mCreationTime;
    }

    public int getDPI() {
        return mDPI;
    }

    // 最小 dpi 與 dpi 的比值
    public double getDpiRatio() {
        // Example: a min DPI of 150 and a DPI of 300 give 0.5; when mMinDPI is 0 the 150 default
        // is used.
        return 1.0 * getMinDPI() / mDPI;
    }

    public int getFormat() {
        return mFormat;
    }

    public String getPanoramicType() {
        // A constant: no field affects the result.
        return "panoramic_normal";
    }

    public ArrayList<FlipImageInfo> getImagesStack() {
        return mImagesStack;
    }

    public int getMinDPI() {
        return mMinDPI == 0 ? 150 : mMinDPI;
    }

    public ArrayList<FlipPage> getPages() {
        return getPagesSkipCover(false);
    }

    public ArrayList<FlipPage> getPagesSkipCover(boolean withoutCover) {
        if (!withoutCover) {
            // With false the live list is returned, so a caller that changes it changes this tree.
            return mPages;
        }

        // With true a new list is built without the cover; an empty tree yields an empty list.
        ArrayList<FlipPage> pages = new ArrayList<>(mPages);
        if (pages.size() > 0) {
            pages.remove(0);
        }
        return pages;
    }

    public ThemeInfo getThemeInfo() {
        String coverTheme = mCoverTheme;
        // Drops the family prefix: family A with theme A_B gives B, and a theme without that
        // prefix is kept whole.
        if (coverTheme.startsWith(mCoverFamily + "_")) {
            coverTheme = mCoverTheme.replace(mCoverFamily + "_", "");
        }

        int layoutId = 0;
        // Reads the cover's items, so at least the cover page must exist.
        ArrayList<FlipPageItem> items = mPages.get(0).getPageItems();
        // If several cover items are cover spreads, the last one wins; 0 when none is.
        for (FlipPageItem item : items) {
            if (item.isCoverSpread()) {
                layoutId = item.getLayoutId();
            }
        }

        return new ThemeInfo(coverTheme, mPageTheme, layoutId);
    }

    // 由原始 tree 建立的格式資訊
    public FlipBookFormat getTreeFormat() {
        return mTreeFormat;
    }

    public int countBookPages() {
        // Example: a cover plus four spreads, whose first and last spreads have 1 sub-item each,
        // gives 1 + 1 + (5 - 3) * 2 = 6 pages.
        int size = mPages.size();

        // 沒有 頁 資料
        if (size <= 1) {
            return 0;
        }

        // 封面外只有一頁
        if (size == 2) {
            // With one spread, its sub-item count alone is the page count.
            return mPages.get(1).getSubItemCount();
        }

        // 第一頁與最後一頁的頁數 + 其餘每頁各佔兩頁
        size = mPages.get(1).getSubItemCount() + mPages.get(size - 1).getSubItemCount() + (size - 3) * 2;
        return size;
    }

    // The book's paper type, sent with the basket order; null when the cached tree has none.
    @SerializedName(value = "m_paper_type_id")
    private String mPaperTypeId;

    // The book's price as the add-to-basket analytics report it; null when the cached tree has none.
    @SerializedName(value = "m_price")
    private String mPrice;

    public String getPaperTypeId() {
        return mPaperTypeId;
    }

    public String getPrice() {
        return mPrice;
    }
}
