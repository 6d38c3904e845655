/*
 * Holds an album's layout document as a tree of value classes that Gson maps to JSON keys and that
 * also implement Java serialization, with BookTreeV3 pairing a Tree with its TreeResources. The
 * Tree holds album-level settings plus a cover TreeSubTree and a book TreeSubTree, each listing
 * spread folders, placed images, texts and background URLs that carry folder ids. The resource
 * classes have no constructors or setters, so their layouts, containers, fonts, frames,
 * backgrounds and page-format sizes come only from deserialization. Edits go through with*
 * methods, which build new Tree, TreeSubTree or BookTreeV3 objects that share every part they do
 * not replace, while clone methods and copy constructors copy the leaf objects. Geometry helpers
 * turn container fields and page-title strings into PageItemRect values, moving centre-pivoted
 * rectangles so that x and y mark the left and top edges.
 */
package il.co.eltevik.protocol.groupa;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.editor.PageItemRect;
import il.co.eltevik.util.SSize;
import app.util.ListUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class BookTreeV3 implements Serializable {
	private static final long serialVersionUID = 43L;

	/**
	 * Background settings attached to a folder. The processing type is read from the
	 * "m_direction_type_bg" key, the same key BackgroundResources uses for its direction type.
	 */
	public static class Background implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("m_unique_id") private int mUniqueId;

		@SerializedName("m_theme_name") private String mThemeName;

		@SerializedName("m_theme_family")	private String mThemeFamily;

		@SerializedName("m_direction_type_bg") private String mProcessingType;

		@SerializedName("m_color_im_id") private String mColorImId;

		@SerializedName("m_bg_opacity") private float mOpacity;

		public Background(int uniqueId, String themeName, String themeFamily, String processingType, String colorImId, float opacity) {
			mUniqueId = uniqueId;
			mThemeName = themeName;
			mThemeFamily = themeFamily;
			mProcessingType = processingType;
			mColorImId = colorImId;
			mOpacity = opacity;
		}

		/**
		 * Copies field by field. All fields are primitives or immutable Strings, so the copy
		 * shares no mutable state with the source.
		 */
		public Background(Background other) {
			mUniqueId = other.mUniqueId;
			mThemeName = other.mThemeName;
			mThemeFamily = other.mThemeFamily;
			mProcessingType = other.mProcessingType;
			mColorImId = other.mColorImId;
			mOpacity = other.mOpacity;
		}

		public Background clone() {
			return new Background(this);
		}

		public String getColorImId() {
			return mColorImId;
		}

		public float getOpacity() {
			return mOpacity;
		}

		public String getProcessingType() {
			return mProcessingType;
		}

		public String getThemeFamily() {
			return mThemeFamily;
		}

		public String getThemeName() {
			return mThemeName;
		}

		public int getUniqueId() {
			return mUniqueId;
		}
	}

	/**
	 * One node of a spread's folder tree. A folder holds its own pivot, size, rotation,
	 * background, frames and text-box styling, and can nest further folders in mChildFolders.
	 */
	public static class BookTreeFolder implements Serializable {
		private static final long serialVersionUID = 9L;

		@SerializedName("m_folderID") private int mId;

		@SerializedName("m_type") private String mType;

		@SerializedName("m_layoutID") private int mLayoutId;

		@SerializedName("m_isLocked") boolean mIsLocked;

		@SerializedName("m_pivot") private Pivot mPivot;

		/**
		 * Kept as the raw string from JSON. getSize parses it again on every call, and the result
		 * is not cached.
		 */
		@SerializedName("m_size") private String mSize;

		@SerializedName("m_rotation_deg") private float mRotation;

		@SerializedName("m_pivot_pos") private String mPivotPosition;

		@SerializedName("m_background") private Background mBackground;

		@SerializedName("m_textbox_frame") private Border mTextBoxFrame;

		@SerializedName("m_textbox") private TextBox mTextBox;

		@SerializedName("m_folder_frame") private Border mBorder;

		@SerializedName("m_child_folders") private ArrayList<BookTreeFolder> mChildFolders;

		@SerializedName("m_hide_text") private boolean mHideText;

		/**
		 * Stores every argument as given. The child list is kept by reference, so later changes
		 * the caller makes to that list show up in this folder.
		 */
		public BookTreeFolder(int id, String type, int layoutId, boolean isLocked, Pivot pivot, String size, float rotation, String pivotPosition, Background background, Border textBoxFrame, TextBox textBox, Border border, boolean hideText, ArrayList<BookTreeFolder> childFolders) {
			mId = id;
			mType = type;
			mLayoutId = layoutId;
			mIsLocked = isLocked;
			mPivot = pivot;
			mSize = size;
			mRotation = rotation;
			mPivotPosition = pivotPosition;
			mBackground = background;
			mTextBoxFrame = textBoxFrame;
			mTextBox = textBox;
			mBorder = border;
			mChildFolders = childFolders;
			mHideText = hideText;
		}

		/**
		 * Pivot, background, both frames and the text box are cloned when present, so the copy can
		 * change them without touching the source. The child list is copied with ArrayList.clone,
		 * which copies the list but not its elements. Adding or removing children on the copy
		 * leaves the source alone, but the child folder objects themselves are shared.
		 */
		public BookTreeFolder(BookTreeFolder other) {
			this.mId = other.mId;
			this.mIsLocked = other.mIsLocked;
			this.mType = other.mType;
			this.mLayoutId = other.mLayoutId;
			this.mPivot = other.mPivot != null ? other.mPivot.clone() : null;
			this.mSize = other.mSize;
			this.mRotation = other.mRotation;
			this.mPivotPosition = other.mPivotPosition;
			this.mBackground = other.mBackground != null ? other.mBackground.clone() : null;
			this.mTextBoxFrame = other.mTextBoxFrame != null ? other.mTextBoxFrame.clone() : null;
			this.mTextBox = other.mTextBox != null ? other.mTextBox.clone() : null;
			this.mBorder = other.mBorder != null ? other.mBorder.clone() : null;
			this.mChildFolders = other.mChildFolders != null ? (ArrayList<BookTreeFolder>) other.mChildFolders.clone() : null;
			this.mHideText = other.mHideText;
		}

		public BookTreeFolder clone() {
			return new BookTreeFolder(this);
		}

		public Background getBackground() {
			return mBackground;
		}

		public Border getBorder() {
			return mBorder;
		}

		public ArrayList<BookTreeFolder> getChildFolders() {
			return mChildFolders;
		}

		public int getId() {
			return mId;
		}

		public int getLayoutId() {
			return mLayoutId;
		}

		public Pivot getPivot() {
			return mPivot;
		}

		public float getRotation() {
			return mRotation;
		}

		/**
		 * Parses mSize with SSize.parse on each call. Two calls on the same folder give two
		 * separate SSize objects.
		 */
		public SSize getSize() {
			return SSize.parse(mSize);
		}

		public TextBox getTextBox() {
			return mTextBox;
		}

		public Border getTextBoxFrame() {
			return mTextBoxFrame;
		}

		public String getType() {
			return mType;
		}

		public boolean isHideText() {
			return mHideText;
		}

		public boolean isLocked() {
			return mIsLocked;
		}
	}

	/**
	 * Frame style for a folder or its text box: width in pixels, an image-or-colour string, and
	 * separate opacities for the frame and the text frame.
	 */
	public static class Border implements Serializable {
		private static final long serialVersionUID = 3L;

		@SerializedName("m_width_px") private int mBorderWidth;

		@SerializedName("m_image_or_color") private String mBorderColor;

		@SerializedName("m_frame_opacity") private float mBorderOpacity;

		@SerializedName("m_text_frame_opacity") private float mTextBorderOpacity;

		public Border(int borderWidth, String borderColor, float borderOpacity, float textBorderOpacity) {
			mBorderWidth = borderWidth;
			mBorderColor = borderColor;
			mBorderOpacity = borderOpacity;
			mTextBorderOpacity = textBorderOpacity;
		}

		/**
		 * Rebuilds the border through the main constructor. All four fields are primitives or
		 * Strings, so the clone is fully independent.
		 */
		public Border clone() {
			return new Border(mBorderWidth, mBorderColor, mBorderOpacity, mTextBorderOpacity);
		}

		public String getBorderColor() {
			return mBorderColor;
		}

		public float getBorderOpacity() {
			return mBorderOpacity;
		}

		public int getBorderWidth() {
			return mBorderWidth;
		}

		public float getTextBorderOpacity() {
			return mTextBorderOpacity;
		}
	}

	/**
	 * Рамка (прямоугольник)
	 */
	public static class CropRect implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The fields are package-private doubles whose JSON keys are capitalised, unlike the m_
		 * keys used elsewhere in the tree.
		 */
		@SerializedName("X") double mX;
		@SerializedName("Y") double mY;
		@SerializedName("Width") double mWidth;
		@SerializedName("Height") double mHeight;

		public CropRect(double x, double y, double width, double height) {
			mX = x;
			mY = y;
			mWidth = width;
			mHeight = height;
		}

		public CropRect clone() {
			return new CropRect(mX, mY, mWidth, mHeight);
		}

		public double getHeight() {
			return mHeight;
		}

		public double getWidth() {
			return mWidth;
		}

		public double getX() {
			return mX;
		}

		public double getY() {
			return mY;
		}

		/**
		 * Compares the four coordinates with ==. A rect whose field is NaN is therefore never
		 * equal to anything, not even to its own clone, while 0.0 and -0.0 count as equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CropRect))
				return false;

			CropRect other = (CropRect) obj;
			if (mX != other.mX) return false;
			if (mY != other.mY) return false;
			if (mWidth != other.mWidth) return false;
			if (mHeight != other.mHeight) return false;
			return true;
		}
	}

	/**
	 * Text styling for a folder's text box: font colour and opacity, and the colour and opacity of
	 * the area behind the text.
	 */
	public static class TextBox implements Serializable {
		private static final long serialVersionUID = 2L;

		@SerializedName("m_font_color") String mFontColor;

		@SerializedName("m_font_opacity") float mFontOpacity;

		@SerializedName("m_text_bg_color") String mTextBgColor;

		@SerializedName("m_text_bg_opacity") float mTextBgOpacity;

		public TextBox(String fontColor, float fontOpacity, String textBgColor, float textBgOpacity) {
			mFontColor = fontColor;
			mFontOpacity = fontOpacity;
			mTextBgColor = textBgColor;
			mTextBgOpacity = textBgOpacity;
		}

		public TextBox clone() {
			return new TextBox(mFontColor, mFontOpacity, mTextBgColor, mTextBgOpacity);
		}

		public String getFontColor() {
			return mFontColor;
		}

		public float getFontOpacity() {
			return mFontOpacity;
		}

		public String getTextBgColor() {
			return mTextBgColor;
		}

		public float getTextBgOpacity() {
			return mTextBgOpacity;
		}
	}

	/**
	 * Resources delivered with the tree: one Resources set for the album pages, one for the cover,
	 * and the page format read from the "m_treeV5Format" key. Every field stays null unless
	 * deserialization fills it.
	 */
	public static class TreeResources implements Serializable {
		private static final long serialVersionUID = 7L;

		@SerializedName("m_album_resources") private Resources mAlbumResources;

		@SerializedName("m_cover_resources") private Resources mCoverResources;

		@SerializedName("m_treeV5Format") private TreeFormat mTreeFormat;

		public Resources getAlbumResources() {
			return mAlbumResources;
		}

		public Resources getCoverResources() {
			return mCoverResources;
		}

		public TreeFormat getTreeFormat() {
			return mTreeFormat;
		}
	}

	/**
	 * One subtree of the album, such as the cover or the book pages. All fields are final, but the
	 * getters return the stored lists themselves, so callers can still change their contents.
	 */
	public static class TreeSubTree implements Serializable {
		private static final long serialVersionUID = 30L;

		public static String coverSubTreeType = "COVER_SUB_TREE";

		@SerializedName("m_subtree_type") private final String mSubtreeType;

		@SerializedName("m_spread_folders") private final ArrayList<BookTreeFolder> mSpreadFolders;
		@SerializedName("m_tree_tmages") private final ArrayList<BookTreeImage> mTreeImages;
		@SerializedName("m_tree_texts") private final ArrayList<BookTreeText> mTreeTexts;
		/**
		 * withSpreadFolders carries this value over unchanged. It is not recomputed from the
		 * replacement folders.
		 */
		@SerializedName("m_next_folderID") private final int mNextFolderId;
		@SerializedName("m_url_information") private final ArrayList<TreeBackgroundUrl> mTreeBackgroudUrls;

		public TreeSubTree(String subtreeType, ArrayList<BookTreeFolder> spreadFolders, ArrayList<BookTreeImage> treeImages, ArrayList<BookTreeText> treeTexts, ArrayList<TreeBackgroundUrl> treeBackgroudUrls, int nextFolderId) {
			mSubtreeType = subtreeType;
			mSpreadFolders = spreadFolders;
			mTreeImages = treeImages;
			mTreeTexts = treeTexts;
			mNextFolderId = nextFolderId;
			mTreeBackgroudUrls = treeBackgroudUrls;
		}

		/**
		 * Returns a new subtree with only the folder list replaced. The image, text and
		 * background-URL lists are shared with this subtree, not copied.
		 */
		public TreeSubTree withSpreadFolders(ArrayList<BookTreeFolder> spreadFolders) {
			return new TreeSubTree(mSubtreeType, spreadFolders, mTreeImages, mTreeTexts, mTreeBackgroudUrls, mNextFolderId);
		}

		public int getNextFolderId() {
			return mNextFolderId;
		}

		public ArrayList<BookTreeFolder> getSpreadFolders() {
			return mSpreadFolders;
		}

		public String getSubtreeType() {
			return mSubtreeType;
		}

		public ArrayList<TreeBackgroundUrl> getTreeBackgroundUrls() {
			return mTreeBackgroudUrls;
		}

		public ArrayList<BookTreeImage> getTreeImages() {
			return mTreeImages;
		}

		public ArrayList<BookTreeText> getTreeTexts() {
			return mTreeTexts;
		}
	}

	/**
	 * A pivot point. The public constructor always sets mIsEmpty to false, so a true value can
	 * come only from deserialization or from copying a pivot that already has it.
	 */
	public static class Pivot implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("X") double mX;
		@SerializedName("Y") double mY;
		@SerializedName("IsEmpty") boolean mIsEmpty;

		public Pivot(double x, double y) {
			mX = x;
			mY = y;
			mIsEmpty = false;
		}

		public Pivot(Pivot other) {
			mX = other.mX;
			mY = other.mY;
			mIsEmpty = other.mIsEmpty;
		}

		public Pivot clone() {
			return new Pivot(this);
		}

		public double getX() {
			return mX;
		}

		public double getY() {
			return mY;
		}

		/**
		 * Compares only X and Y. Two pivots that differ only in mIsEmpty are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Pivot))
				return false;

			Pivot other = (Pivot) obj;
			if (mX != other.mX) return false;
			if (mY != other.mY) return false;
			return true;
		}
	}

	/**
	 * A page layout made of containers, with its own id, a base id and a family string. No code
	 * here sets these fields, so they come only from deserialization.
	 */
	public static class Layout implements Serializable {
		private static final long serialVersionUID = 3L;

		@SerializedName("m_baseID") private int mBaseId;

		@SerializedName("m_containers") private ArrayList<Container> mContainers;

		@SerializedName("m_family") private String mFamily;

		@SerializedName("m_ID") private int mId;

		public int getBaseId() {
			return mBaseId;
		}

		public ArrayList<Container> getContainers() {
			return mContainers;
		}

		public String getFamily() {
			return mFamily;
		}

		public int getId() {
			return mId;
		}
	}

	/**
	 * Ресурсы
	 */
	public static class Resources implements Serializable {
		private static final long serialVersionUID = 14L;

		@SerializedName("m_bg_resources") private ArrayList<BackgroundResources> mBackgroundResources;

		@SerializedName("m_fonts_resources") private ArrayList<FontsResources> mFontsResources;

		@SerializedName("m_frames_resources") private ArrayList<FrameResources> mFrameResources;

		/**
		 * A second layout list, read from the "m_layouts_for_album_Set2" key and returned by
		 * getLayflatLayouts. getLayouts returns the main list.
		 */
		@SerializedName("m_layouts_for_album_Set2") private ArrayList<Layout> mLayflatLayouts;

		/**
		 * Stored as its own value from JSON. Nothing here checks it against the sizes of the
		 * layout lists.
		 */
		@SerializedName("m_layout_count") private int mLayoutCount;

		@SerializedName("m_layouts_for_album") private ArrayList<Layout> mLayouts;

		public ArrayList<BackgroundResources> getBackgroundResources() {
			return mBackgroundResources;
		}

		public ArrayList<FontsResources> getFontsResources() {
			return mFontsResources;
		}

		public ArrayList<FrameResources> getFrameResources() {
			return mFrameResources;
		}

		public ArrayList<Layout> getLayflatLayouts() {
			return mLayflatLayouts;
		}

		public int getLayoutCount() {
			return mLayoutCount;
		}

		public ArrayList<Layout> getLayouts() {
			return mLayouts;
		}
	}

	/**
	 * A named frame style for one theme family. It gives colours, opacities and pixel widths for
	 * container frames, region frames and text frames, plus font and font-background colours.
	 */
	public static class FrameResources implements Serializable {
		private static final long serialVersionUID = 3L;

		@SerializedName("m_font_bg_image_or_color") private String mBackgroundColor;

		@SerializedName("m_font_bg_opacity") private float mBackgroundOpacity;

		@SerializedName("m_container_frame_image_or_color") private String mContainerFrameColor;

		@SerializedName("m_container_frame_opacity") private float mContainerFrameOpacity;

		@SerializedName("m_container_frame_width_px") private int mContainerFrameWidth;

		@SerializedName("m_font_color") private String mFontColor;

		@SerializedName("m_font_opacity") private float mFontOpacity;

		@SerializedName("m_frame_name") private String mFrameName;

		@SerializedName("m_region_image_or_color") private String mRegionFrameColor;

		@SerializedName("m_region_frame_opacity") private float mRegionFrameOpacity;

		@SerializedName("m_region_width_px") private int mRegionFrameWidth;

		@SerializedName("m_text_frame_opacity") private float mTextFrameOpacity;

		@SerializedName("m_theme_family") private String mThemeFamily;

		public String getBackgroundColor() {
			return mBackgroundColor;
		}

		public float getBackgroundOpacity() {
			return mBackgroundOpacity;
		}

		public String getContainerFrameColor() {
			return mContainerFrameColor;
		}

		public float getContainerFrameOpacity() {
			return mContainerFrameOpacity;
		}

		public int getContainerFrameWidth() {
			return mContainerFrameWidth;
		}

		public String getFontColor() {
			return mFontColor;
		}

		public float getFontOpacity() {
			return mFontOpacity;
		}

		public String getFrameName() {
			return mFrameName;
		}

		public String getRegionFrameColor() {
			return mRegionFrameColor;
		}

		public float getRegionFrameOpacity() {
			return mRegionFrameOpacity;
		}

		public int getRegionFrameWidth() {
			return mRegionFrameWidth;
		}

		public float getTextFrameOpacity() {
			return mTextFrameOpacity;
		}

		public String getThemeFamily() {
			return mThemeFamily;
		}
	}

	/**
	 * A font set for one theme family and category. It names separate Font entries for base,
	 * Arabic and Cyrillic text, along with a style integer.
	 */
	public static class FontsResources implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("m_arabic") private BookTreeText.Font mArabicFont;

		@SerializedName("m_base") private BookTreeText.Font mBaseFont;

		@SerializedName("m_cirilic") private BookTreeText.Font mCirilicFont;

		@SerializedName("m_font_category") private String mFontCategory;

		@SerializedName("m_font_name") private String mFontName;

		@SerializedName("m_style") private int mStyle;

		@SerializedName("m_theme_family") private String mThemeFamily;

		public BookTreeText.Font getArabicFont() {
			return mArabicFont;
		}

		public BookTreeText.Font getBaseFont() {
			return mBaseFont;
		}

		public BookTreeText.Font getCirilicFont() {
			return mCirilicFont;
		}

		public String getFontCategory() {
			return mFontCategory;
		}

		public String getFontName() {
			return mFontName;
		}

		public int getStyle() {
			return mStyle;
		}

		public String getThemeFamily() {
			return mThemeFamily;
		}
	}

	/**
	 * A background entry for a theme. It holds its unique and local ids, category, direction type,
	 * opacity, the names of the image and text frames it offers, and integer references to child
	 * backgrounds.
	 */
	public static class BackgroundResources implements Serializable {
		private static final long serialVersionUID = 5L;

		@SerializedName("m_bg_opacity") private double mBackgroundOpacity;

		@SerializedName("m_bg_category") private String mBgCategory;

		@SerializedName("m_bg_childs_arr") private int[] mBgChildrenRefs;

		@SerializedName("m_direction_type_bg") private String mBgDirectionType;

		@SerializedName("m_theme_family") private String mBgThemeFamily;

		@SerializedName("m_theme_name") private String mBgThemeName;

		@SerializedName("m_color_im_id") private String mColorImId;

		@SerializedName("m_image_frames_names") private ArrayList<String> mImageFramesNames;

		@SerializedName("m_local_index") private int mLocalId;

		@SerializedName("m_page_text_frames_names") private ArrayList<String> mTextFramesNames;

		@SerializedName("m_unique_id") private int mUniqueId;

		public double getBackgroundOpacity() {
			return mBackgroundOpacity;
		}

		public String getBgCategory() {
			return mBgCategory;
		}

		/**
		 * Returns the stored array itself, so writing into it changes this resource.
		 */
		public int[] getBgChildrenRefs() {
			return mBgChildrenRefs;
		}

		public String getBgDirectionType() {
			return mBgDirectionType;
		}

		public String getBgThemeFamily() {
			return mBgThemeFamily;
		}

		public String getBgThemeName() {
			return mBgThemeName;
		}

		public String getColorImId() {
			return mColorImId;
		}

		public ArrayList<String> getImageFramesNames() {
			return mImageFramesNames;
		}

		public int getLocalId() {
			return mLocalId;
		}

		public ArrayList<String> getTextFramesNames() {
			return mTextFramesNames;
		}

		public int getUniqueId() {
			return mUniqueId;
		}
	}

	/**
	 * A text item placed in a folder, identified by the same "m_folderID" key that folders use.
	 * The public constructor always sets mIsLocked to false, so a locked text can come only from
	 * deserialization or from copying one.
	 */
	public static class BookTreeText implements Serializable {
		private static final long serialVersionUID = 6L;

		@SerializedName("m_folderID") private final int mId;

		@SerializedName("m_text") private final Text mText;

		@SerializedName("m_textbox_horizontal_alignment") private final String mTextHorizontalAlignment;

	    @SerializedName("m_textbox_vertical_alignment") private final String mTextVerticalAlignment;

		@SerializedName("m_isLocked") private final boolean mIsLocked;

		public BookTreeText(int id, Text text, String textHorizontalAlignment, String textVerticalAlignment) {
			mId = id;
			mText = text;
			mTextHorizontalAlignment = textHorizontalAlignment;
			mTextVerticalAlignment = textVerticalAlignment;
			mIsLocked = false;
		}

		/**
		 * Deep-copies the Text through its clone. other.mText must not be null here, or this
		 * throws NullPointerException.
		 */
		public BookTreeText(BookTreeText other) {
			mId = other.mId;
			mText = other.mText.clone();
			mTextHorizontalAlignment = other.mTextHorizontalAlignment;
			mTextVerticalAlignment = other.mTextVerticalAlignment;
			mIsLocked = other.mIsLocked;
		}

		public BookTreeText clone() {
			return new BookTreeText(this);
		}

		public int getId() {
			return mId;
		}

		public Text getText() {
			return mText;
		}

		public String getTextHorizontalAlignment() {
			return mTextHorizontalAlignment;
		}

		public String getTextVerticalAlignment() {
			return mTextVerticalAlignment;
		}

		/**
		 * The content and geometry of a text. It holds position and size, the raw string, a style
		 * integer, rotation, direction and alignment, and a default font plus separate base,
		 * Arabic and Cyrillic fonts.
		 */
		public static class Text implements Serializable {
			private static final long serialVersionUID = 5L;

			@SerializedName("m_X") private float mX;
			@SerializedName("m_Y") private float mY;
			@SerializedName("m_default_font") private Font mDefaultFont;
			@SerializedName("m_base") private Font mBaseFont;
			@SerializedName("m_arabic") private Font mArabicFont;
			@SerializedName("m_cirilic") private Font mCirilicFont;
			@SerializedName("m_direction") private String mDirection;
			@SerializedName("m_text_left_X") private int mLeftX;
			@SerializedName("m_text_top_Y") private int mTopY;
			@SerializedName("m_width") private float mWidth;
			@SerializedName("m_height") private float mHeight;
			@SerializedName("m_text_str") private String mTextString;
			@SerializedName("m_int_style") private int mStyle;
			@SerializedName("m_text_rotation") private double mRotation;
			@SerializedName("m_horizontal_alignment") private String mAlignHorz;
			@SerializedName("m_vertcal_alignment") private String mAlignVert;

			/**
			 * Clones all four fonts, so the Text owns its Font objects and every font argument
			 * must be non-null. The textMode argument becomes the horizontal alignment and
			 * verticalMode becomes the vertical alignment.
			 */
			public Text(float x, float y, Font defaultFont, Font baseFont, Font arabicFont, Font cirilicFont, String direction, int leftX, int topY, float width, float height, String textString, int style, double rotation, String textMode, String verticalMode) {
				mX = x;
				mY = y;
				mDefaultFont = defaultFont.clone();
				mBaseFont = baseFont.clone();
				mArabicFont = arabicFont.clone();
				mCirilicFont = cirilicFont.clone();
				mDirection = direction;
				mLeftX = leftX;
				mTopY = topY;
				mWidth = width;
				mHeight = height;
				mTextString = textString;
				mStyle = style;
				mRotation = rotation;
				mAlignHorz = textMode;
				mAlignVert = verticalMode;
			}

			/**
			 * Passes clones of the fonts, and the constructor clones them again. Either way, the
			 * new Text never shares a Font object with this one.
			 */
			public Text clone() {
				return new Text(mX, mY, mDefaultFont.clone(), mBaseFont.clone(), mArabicFont.clone(), mCirilicFont.clone(), mDirection, mLeftX, mTopY, mWidth, mHeight, mTextString, mStyle, mRotation, mAlignHorz, mAlignVert);
			}

			public String getAlignHorz() {
				return mAlignHorz;
			}

			public String getAlignVert() {
				return mAlignVert;
			}

			public Font getArabicFont() {
				return mArabicFont;
			}

			public Font getBaseFont() {
				return mBaseFont;
			}

			/**
			 * Checks position, size, text, style, rotation, direction, both alignments and the
			 * default font. It ignores the base, Arabic and Cyrillic fonts, so texts that differ
			 * only in those fonts are equal. Float and double fields are compared with ==, and
			 * this Text's mDefaultFont must be non-null.
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;

				if (!(obj instanceof Text))
					return false;

				Text other = (Text) obj;

				if (mX != other.mX) return false;
				if (mY != other.mY) return false;
				if (!mDefaultFont.equals(other.mDefaultFont)) return false;
				if (!TextUtils.equals(mDirection, other.mDirection)) return false;
				if (mLeftX != other.mLeftX) return false;
				if (mTopY != other.mTopY) return false;
				if (mWidth != other.mWidth) return false;
				if (mHeight != other.mHeight) return false;
				if (!TextUtils.equals(mTextString, other.mTextString)) return false;
				if (mStyle != other.mStyle) return false;
				if (mRotation != other.mRotation) return false;
				if (!TextUtils.equals(mAlignHorz, other.mAlignHorz)) return false;
				if (!TextUtils.equals(mAlignVert, other.mAlignVert)) return false;
				return true;
			}

			public Font getCirilicFont() {
				return mCirilicFont;
			}

			public Font getDefaultFont() {
				return mDefaultFont;
			}

			public String getDirection() {
				return mDirection;
			}

			public float getHeight() {
				return mHeight;
			}

			public int getLeftX() {
				return mLeftX;
			}

			public double getRotation() {
				return mRotation;
			}

			public int getStyle() {
				return mStyle;
			}

			public String getTextString() {
				return mTextString;
			}

			public int getTopY() {
				return mTopY;
			}

			public float getWidth() {
				return mWidth;
			}

			public float getX() {
				return mX;
			}

			public float getY() {
				return mY;
			}
		}

		/**
		 * A font family name with a size in pixels. Both fields are immutable values, so clone
		 * gives a fully independent copy.
		 */
		public static class Font implements Serializable {
			private static final long serialVersionUID = 1L;

			@SerializedName("m_family") private String mFontName;

			@SerializedName("m_font_size_px") private int mFontSize;

			public Font(String fontName, int fontSize) {
				mFontName = fontName;
				mFontSize = fontSize;
			}

			public Font clone() {
				return new Font(mFontName, mFontSize);
			}

			public String getFontName() {
				return mFontName;
			}

			public int getFontSize() {
				return mFontSize;
			}

			/**
			 * Calls equals on this font's name, so that name must be non-null. A null name on the
			 * other font only makes the result false.
			 */
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof Font))
					return false;

				Font other = (Font) obj;
				if (!mFontName.equals(other.mFontName)) return false;
				if (mFontSize != other.mFontSize) return false;
				return true;
			}
		}
	}

	/**
	 * An image placed in a folder. It records the image's unique id and name, its medium-size
	 * pixel dimensions, a crop rect, orientation, alignment, opacity, lock state, an optional
	 * caption Text and optional face rects.
	 */
	public static class BookTreeImage implements Serializable {
		private static final long serialVersionUID = 12L;

		@SerializedName("m_unique_id") final int mUniqueId;

		@SerializedName("m_folderID") final int mId;

		@SerializedName("m_medium_width_px") final int mMediumWidth;

		@SerializedName("m_medium_height_px") final int mMediumHeight;

		@SerializedName("m_crop_rect") final CropRect mCropRect;

		@SerializedName("m_orientation") private final String mOrientation;

		@SerializedName("m_alignment") private final float mAlign;

		@SerializedName("m_text") final BookTreeText.Text mText;

		@SerializedName("m_image_opacity") final float mOpacity;

		@SerializedName("m_isLocked") final boolean mIsLocked;

		@SerializedName("m_image_name") private final String mImageName;

		@SerializedName("m_status") private final String mStatus;

		@SerializedName("m_faceRects") private final ArrayList<BookFaceRect> mFaceRects;

		/**
		 * Takes mediumHeight before mediumWidth, the reverse of the field order, so callers must
		 * pass height first. The status is always set to "NORMAL_STAT", whatever the caller wants.
		 */
		public BookTreeImage(int uniqueId, int id, String imageName, int mediumHeight, int mediumWidth, CropRect cropRect, String orientation, float align, BookTreeText.Text text, float opacity, boolean isLocked, ArrayList<BookFaceRect> faceRects) {
			mUniqueId = uniqueId;
			mId = id;
			mMediumWidth = mediumWidth;
			mMediumHeight = mediumHeight;
			mCropRect = cropRect;
			mOrientation = orientation;
			mAlign = align;
			mText = text;
			mOpacity = opacity;
			mIsLocked = isLocked;
			mImageName = imageName;
			mStatus = "NORMAL_STAT";
			mFaceRects = faceRects;
		}

		/**
		 * Same as the main constructor, but with null face rects.
		 */
		public BookTreeImage(int uniqueId, int id, String imageName, int mediumHeight, int mediumWidth, CropRect cropRect, String orientation, float align, BookTreeText.Text text, float opacity, boolean isLocked) {
			this(uniqueId, id, imageName, mediumHeight, mediumWidth, cropRect, orientation, align, text, opacity, isLocked, null);
		}

		/**
		 * The crop rect and text are cloned when present, and each face rect is passed through
		 * BookFaceRect's copy constructor by ListUtil.mapList. Unlike the main constructor, this
		 * keeps the source's status instead of resetting it.
		 */
		public BookTreeImage(BookTreeImage other) {
			mUniqueId = other.mUniqueId;
			mId = other.mId;
			mMediumWidth = other.mMediumWidth;
			mMediumHeight = other.mMediumHeight;
			mCropRect = other.mCropRect != null ? other.mCropRect.clone() : null;
			mOrientation = other.mOrientation;
			mAlign = other.mAlign;
			mText = other.mText != null ? other.mText.clone() : null;
			mOpacity = other.mOpacity;
			mIsLocked = other.mIsLocked;
			mImageName = other.mImageName;
			mStatus = other.mStatus;
			mFaceRects = ListUtil.mapList(other.mFaceRects, false, BookFaceRect::new);
		}

		public BookTreeImage clone() {
			return new BookTreeImage(this);
		}

		public float getAlign() {
			return mAlign;
		}

		public CropRect getCropRect() {
			return mCropRect;
		}

		public int getId() {
			return mId;
		}

		public String getImageName() {
			return mImageName;
		}

		/**
		 * Compares every field except mStatus, so images that differ only in status are equal.
		 * mImageName must be non-null on this side. Face rects are compared through
		 * ListUtil.listsEqual.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BookTreeImage))
				return false;

			BookTreeImage other = (BookTreeImage) obj;

			if (mUniqueId != other.mUniqueId) return false;
			if (mId != other.mId) return false;
			if (mMediumWidth != other.mMediumWidth) return false;
			if (mMediumHeight != other.mMediumHeight) return false;
			if (!Objects.equals(mCropRect, other.mCropRect)) return false;
			if (!TextUtils.equals(mOrientation, other.mOrientation)) return false;
			if (mAlign != other.mAlign) return false;
			// Text is compared on both sides, so a null mText matches only a null text. The
			// identity check skips the full comparison when both refer to the same Text.
			if (!Objects.equals(mText, other.mText)) return false;
			if (mOpacity != other.mOpacity) return false;
			if (mIsLocked != other.mIsLocked) return false;
			if (!mImageName.equals(other.mImageName)) return false;
			if (!ListUtil.listsEqual(mFaceRects, other.mFaceRects)) return false;
			return true;
		}

		public int getUniqueId() {
			return mUniqueId;
		}

		public int getMediumHeight() {
			return mMediumHeight;
		}

		public int getMediumWidth() {
			return mMediumWidth;
		}

		public float getOpacity() {
			return mOpacity;
		}

		public String getOrientation() {
			return mOrientation;
		}

		public BookTreeText.Text getText() {
			return mText;
		}

		public boolean isLocked() {
			return mIsLocked;
		}
	}

	/**
	 * A rectangle around a detected face in an image. Its only constructor copies another
	 * instance, so new values come only from deserialization.
	 */
	public static class BookFaceRect implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("m_X") private final double mX;
		@SerializedName("m_Y") private final double mY;
		@SerializedName("m_Width") private final double mWidth;
		@SerializedName("m_Height") private final double mHeight;

		public BookFaceRect(BookFaceRect original) {
			mX = original.mX;
			mY = original.mY;
			mWidth = original.mWidth;
			mHeight = original.mHeight;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof BookFaceRect))
				return false;

			BookFaceRect other = (BookFaceRect) obj;
			if (this.mX != other.mX) return false;
			if (this.mY != other.mY) return false;
			if (this.mWidth != other.mWidth) return false;
			if (this.mHeight != other.mHeight) return false;
			return true;
		}
	}

	/**
	 * An image entry that pairs a unique id and an image name with a caption wrapped in its own
	 * Text type.
	 */
	public static class StackImage implements Serializable {
		private static final long serialVersionUID = 3L;

		@SerializedName("m_unique_id") private final int mUniqueId;

		@SerializedName("m_image_name") private final String mImageName;

		@SerializedName("m_text") private final Text mText;

		public StackImage(int uniqueId, String imageName, String textString) {
			mUniqueId = uniqueId;
			mImageName = imageName;
			mText = new Text(textString);
		}

		public int getUniqueId() {
			return mUniqueId;
		}

		public static class Text implements Serializable {
			private static final long serialVersionUID = 1L;

			@SerializedName("m_text_str") private final String mTextString;

			/**
			 * A null caption becomes an empty string, so the stored string is never null and the
			 * "m_text_str" key always has a value when Gson writes it.
			 */
			public Text(String textString) {
				mTextString = textString != null ? textString : "";
			}
		}
	}

	/**
	 * Links a folder id to a string of URL parameters for that folder's background.
	 */
	public static class TreeBackgroundUrl implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("m_folderID") private int mId;

		@SerializedName("m_urlInfo") private String mUrlParameters;

		public TreeBackgroundUrl(int id, String urlParameters) {
			mId = id;
			mUrlParameters = urlParameters;
		}

		public TreeBackgroundUrl clone() {
			return new TreeBackgroundUrl(mId, mUrlParameters);
		}

		public int getId() {
			return mId;
		}

		public String getUrlParameters() {
			return mUrlParameters;
		}
	}

	/**
	 * One slot in a Layout. The coordinates are boxed Doubles read from unprefixed keys, and the
	 * pivot name is read from "m_origin".
	 */
	public static class Container implements Serializable {
		private static final long serialVersionUID = 2L;

		@SerializedName("family") private String mFamily;
		@SerializedName("ID") private int mId;
		@SerializedName("m_origin") private String mPivot;
		@SerializedName("width") private Double mWidth;
		@SerializedName("height") private Double mHeight;
		@SerializedName("x") private Double mX;
		@SerializedName("y") private Double mY;

		public String getFamily() {
			return mFamily;
		}

		public int getId() {
			return mId;
		}

		/**
		 * Builds a rect straight from the stored x, y, width and height, then lets applyPivot move
		 * it according to the container's pivot name.
		 */
		public PageItemRect toPageItemRect() {
			return applyPivot(
				new PageItemRect(mX, mY, mWidth, mHeight),
				mPivot);
		}
	}

	/**
	 * Only "CENTER_PVT" changes the rect: x and y are read as the centre and moved back by half
	 * the size. For example, x 100, y 50, width 40 and height 20 become x 80 and y 40, with the
	 * same size.
	 */
	public static PageItemRect applyPivot(PageItemRect source, String pivot) {
		// A null pivot becomes the empty string, because switching on a null String throws
		// NullPointerException.
		switch (Optional.ofNullable(pivot).orElse("")) {
			case "CENTER_PVT":
				return new PageItemRect(
					source.getX() - source.getWidth() / 2.0,
					source.getY() - source.getHeight() / 2.0,
					source.getWidth(), source.getHeight());
			// Any other pivot name, including an empty or unknown one, returns the same source
			// object unchanged.
			default:
				return source;
		}
	}

	/**
	 * Pixel sizes for the cover, pages, spread and spine, plus page-title limits and text padding.
	 * Several getters replace a zero or missing value with a derived or fixed default.
	 */
	public static class TreeFormat implements Serializable {
		private static final long serialVersionUID = 6L;

		@SerializedName("m_cover_height_bleed_PX") private int mCoverBleedHeight;
		@SerializedName("m_cover_width_bleed_PX") private int mCoverBleedWidth;
		@SerializedName("m_cover_height_PX") private int mCoverHeight;
		@SerializedName("m_cover_width_PX") private int mCoverWidth;
		@SerializedName("m_page_height_bleed_PX") private int mPageBleedHeight;
		@SerializedName("m_page_width_bleed_PX") private int mPageBleedWidth;
		@SerializedName("m_page_height_PX") private int mPageHeight;
		@SerializedName("m_page_title_len_max") private int mPageTitleLenMax;
		@SerializedName("m_page_title_len_lf_max") private int mPageTitleLenMaxLayflat;
		@SerializedName("m_textContainers") private ArrayList<String> mPageTitleRects;
		@SerializedName("m_textContainers_layflat") private ArrayList<String> mPageTitleRectsLayflat;
		@SerializedName("m_page_width_PX") private int mPageWidth;
		@SerializedName("m_spread_width_PX") private int mSpreadWidth;
		@SerializedName("m_spine_min_width_PX") private int mSpineMinWidth;
		@SerializedName("m_spine_max_width_PX") private int mSpineMaxWidth;
		@SerializedName("m_image_text_center_threshold") private double mTextCenterThreshold;
		@SerializedName("m_precent_padd_left_right") private double mTextPaddingHorz;
		@SerializedName("m_precent_padd_solid_left_right") private double mTextPaddingHorzSolid;
		@SerializedName("m_percent_padd_bg_rect_height") private double mTextPaddingVert;

		public int getCoverBleedHeight() {
			return mCoverBleedHeight;
		}

		public int getCoverBleedWidth() {
			return mCoverBleedWidth;
		}

		public int getCoverHeight() {
			return mCoverHeight;
		}

		public int getCoverWidth() {
			return mCoverWidth;
		}

		/**
		 * Uses the stored spread width when it is positive. Otherwise it is twice the page width
		 * minus bleed: page width 1200 with bleed 50 gives (1200 - 50) * 2 = 2300. Its fallback
		 * differs from getFullSpreadWidth, which does not subtract bleed.
		 */
		public int getSpreadWidth() {
			return (mSpreadWidth > 0) ? mSpreadWidth : (mPageWidth - mPageBleedWidth) * 2;
		}

		public int getPageBleedHeight() {
			return mPageBleedHeight;
		}

		public int getPageBleedWidth() {
			return mPageBleedWidth;
		}

		public int getPageHeight() {
			return mPageHeight;
		}

		public int getPageTitleLenMax() {
			return mPageTitleLenMax;
		}

		public int getPageTitleLenMaxLayflat() {
			return mPageTitleLenMaxLayflat;
		}

		/**
		 * Parses each "x, y, width, height" string from the layflat or regular list into a
		 * PageItemRect. For example, "10, 20, 300, 40" becomes x 10, y 20, width 300 and height
		 * 40. A missing list gives an empty result.
		 */
		public ArrayList<PageItemRect> getPageTitleRects(boolean layflat) {
			return Optional.ofNullable(layflat ? mPageTitleRectsLayflat : mPageTitleRects)
				.orElseGet(ArrayList::new).stream()
				.map(coords -> {
					// Each entry is split on commas and each part is trimmed before parsing, so
					// spaces around the numbers are allowed.
					try {
						ArrayList<Double> numbers = Arrays.stream(coords.split(",")) //
							.map(String::trim) //
							.map(Double::valueOf) //
							.collect(Collectors.toCollection(ArrayList::new));

						// An entry with more or fewer than four numbers is rejected through the
						// same path as a number that will not parse.
						if (numbers.size() != 4)
							throw new Exception("not found 4 coordinates in \"" + coords + "\"");

						return new PageItemRect(
							numbers.get(0).doubleValue(),
							numbers.get(1).doubleValue(),
							numbers.get(2).doubleValue(),
							numbers.get(3).doubleValue());
					}
					catch (Exception e) {
						// Any failure, including a null entry or a bad number, is logged. The
						// entry becomes null and is then filtered out, so one bad string drops
						// only itself and the rest still come back.
						Loggy.debugThrowable("TreeFormat", "getPageTitleRects: [l:" + layflat + "] failed with exception", e);
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(ArrayList::new));
		}

		/**
		 * Uses half the stored spread width, rounded half up, when that width is positive: 2301
		 * gives 1150.5, which rounds to 1151. Otherwise it falls back to one page width.
		 */
		public int getHalfSpreadWidth() {
			return (mSpreadWidth > 0) ? (int) Math.round((double) mSpreadWidth / 2.0) : mPageWidth;
		}

		public int getSpineMaxWidth() {
			return mSpineMaxWidth;
		}

		public int getSpineMinWidth() {
			return mSpineMinWidth;
		}

		/**
		 * Uses the stored spread width when it is positive. Otherwise it is two page widths with
		 * bleed left in: page width 1200 gives 2400.
		 */
		public int getFullSpreadWidth() {
			return (mSpreadWidth > 0) ? mSpreadWidth : mPageWidth * 2;
		}

		/**
		 * A stored value of zero or less falls back to 70.0. The three padding getters below
		 * follow the same rule with defaults of 20.0, 60.0 and 20.0.
		 */
		public double getTextCenterThreshold() {
			return (mTextCenterThreshold > 0.0) ? mTextCenterThreshold : 70.0;
		}

		public double getTextPaddingHorz() {
			return (mTextPaddingHorz > 0.0) ? mTextPaddingHorz : 20.0;
		}

		public double getTextPaddingHorzSolid() {
			return (mTextPaddingHorzSolid > 0.0) ? mTextPaddingHorzSolid : 60.0;
		}

		public double getTextPaddingVert() {
			return (mTextPaddingVert > 0.0) ? mTextPaddingVert : 20.0;
		}
	}

	/**
	 * The album document itself: version, cover and book types, ids, name, DPI settings,
	 * direction, themes, format, the two subtrees, info positions and creation time. All fields
	 * are final, and changes are made through the with* copies.
	 */
	public static class Tree implements Serializable {
		private static final long serialVersionUID = 34L;

		@SerializedName("M_VERSION") private final int mVersion;

		@SerializedName("m_cover_type") private final String mCoverType;

		@SerializedName("m_master_id") private final int mMasterId;

		@SerializedName("m_album_token") private final String mAlbumToken;

		@SerializedName("m_album_name") private final String mAlbumName;

		@SerializedName("m_book_type")	private final String mBookType;

		@SerializedName("m_minimalDPI") private final int mMinDPI;

		@SerializedName("m_DPI") private final int mDPI;

		@SerializedName("m_album_direction") private final String mAlbumDirection;

		@SerializedName("m_cover_theme") private final String mCoverTheme;

		@SerializedName("m_cover_family") private final String mCoverFamily;

		@SerializedName("m_album_theme") private final String mAlbumTheme;

		@SerializedName("m_format") private final int mFormat;

		@SerializedName("m_cover_subtree") private final TreeSubTree mCoverSubTree;
		@SerializedName("m_book_subtree") private final TreeSubTree mBookSubTree;
		@SerializedName("m_infoCoverPosition") private final String mInfoCoverPosition;
		@SerializedName("m_infoStringPosition") private final String mInfoStringPosition;
		@SerializedName("m_creationTime") private final String mCreationTime;

		public Tree(int version, String coverType, int masterId, String albumToken, String albumName, String bookType, int minDPI, int dpi, String albumDirection, String coverTheme, String coverFamily, String albumTheme, int format, TreeSubTree coverSubTree, TreeSubTree bookSubTree, String infoCoverPosition, String infoStringPosition, String creationTime) {
			mVersion = version;
			mCoverType = coverType;
			mMasterId = masterId;
			mAlbumToken = albumToken;
			mAlbumName = albumName;
			mBookType = bookType;
			mMinDPI = minDPI;
			mDPI = dpi;
			mAlbumDirection = albumDirection;
			mCoverTheme = coverTheme;
			mCoverFamily = coverFamily;
			mAlbumTheme = albumTheme;
			mFormat = format;
			mCoverSubTree = coverSubTree;
			mBookSubTree = bookSubTree;
			mInfoCoverPosition = infoCoverPosition;
			mInfoStringPosition = infoStringPosition;
			mCreationTime = creationTime;
		}

		/**
		 * Parses the version string with Integer.parseInt, which throws NumberFormatException on
		 * non-numeric text. It turns the direction flag into "RTL" or "LTR", the strings isRtl
		 * checks.
		 */
		public Tree(String version, String coverType, int masterId, String albumToken, String albumName, String bookType, int minDPI, int dpi, boolean directionRtl, String coverTheme, String coverFamily, String albumTheme, int format, TreeSubTree coverSubTree, TreeSubTree bookSubTree, String infoCoverPosition, String infoStringPosition, String creationTime) {
			this(Integer.parseInt(version), coverType, masterId, albumToken, albumName, bookType, minDPI, dpi, (directionRtl) ? "RTL" : "LTR", coverTheme, coverFamily, albumTheme, format, coverSubTree, bookSubTree, infoCoverPosition, infoStringPosition, creationTime);
		}

		/**
		 * Returns a new Tree with only the book subtree replaced. Every other field, including the
		 * cover subtree object, is shared with this one.
		 */
		public Tree withBookSubTree(TreeSubTree bookSubTree) {
			return new Tree(mVersion, mCoverType, mMasterId, mAlbumToken, mAlbumName, mBookType, mMinDPI, mDPI, mAlbumDirection, mCoverTheme, mCoverFamily, mAlbumTheme, mFormat, mCoverSubTree, bookSubTree, mInfoCoverPosition, mInfoStringPosition, mCreationTime);
		}

		/**
		 * Returns a new Tree with only the cover subtree replaced. The book subtree object and
		 * every other field are shared with this one.
		 */
		public Tree withCoverSubTree(TreeSubTree coverSubTree) {
			return new Tree(mVersion, mCoverType, mMasterId, mAlbumToken, mAlbumName, mBookType, mMinDPI, mDPI, mAlbumDirection, mCoverTheme, mCoverFamily, mAlbumTheme, mFormat, coverSubTree, mBookSubTree, mInfoCoverPosition, mInfoStringPosition, mCreationTime);
		}

		/**
		 * Returns this same instance when the time is unchanged, including when both are null, so
		 * callers can compare by reference to tell whether anything changed.
		 */
		public Tree withCreationTime(String creationTime) {
			if (TextUtils.equals(creationTime, mCreationTime))
				return this;

			return new Tree(mVersion, mCoverType, mMasterId, mAlbumToken, mAlbumName, mBookType, mMinDPI, mDPI, mAlbumDirection, mCoverTheme, mCoverFamily, mAlbumTheme, mFormat, mCoverSubTree, mBookSubTree, mInfoCoverPosition, mInfoStringPosition, creationTime);
		}

		public String getAlbumName() {
			return mAlbumName;
		}

		public String getAlbumTheme() {
			return mAlbumTheme;
		}

		public String getAlbumToken() {
			return mAlbumToken;
		}

		public TreeSubTree getBookSubTree() {
			return mBookSubTree;
		}

		public String getBookType() {
			return mBookType;
		}

		public String getCoverFamily() {
			return mCoverFamily;
		}

		public TreeSubTree getCoverSubTree() {
			return mCoverSubTree;
		}

		public String getCoverTheme() {
			return mCoverTheme;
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

		/**
		 * Divides the effective minimum DPI by the DPI: a stored minimum of 0 with a DPI of 300
		 * gives 150 / 300 = 0.5. A DPI of 0 gives positive infinity, because this is double
		 * division.
		 */
		public double getDpiRatio() {
			return (double) getMinDPI() / mDPI;
		}

		public int getFormat() {
			return mFormat;
		}

		public String getInfoCoverPosition() {
			return mInfoCoverPosition;
		}

		public String getInfoStringPosition() {
			return mInfoStringPosition;
		}

		public int getMasterId() {
			return mMasterId;
		}

		/**
		 * A stored minimum of 0, which is also the value when the JSON omits the field, is read as
		 * 150.
		 */
		public int getMinDPI() {
			return (mMinDPI == 0) ? 150 : mMinDPI;
		}

		/**
		 * Gives the integer version back as text, the form the string-version constructor accepts.
		 */
		public String getVersionString() {
			return String.valueOf(mVersion);
		}

		/**
		 * Only the exact string "RTL" counts as right-to-left. Null, "LTR" or any other value
		 * gives false.
		 */
		public boolean isRtl() {
			return TextUtils.equals("RTL", mAlbumDirection);
		}
	}

	/**
	 * Read from the "m_treeV5" key. The resources next to it come from "m_treeV5Resources".
	 */
	@SerializedName("m_treeV5")
	private final Tree mTree;

	@SerializedName("m_treeV5Resources")
	private final TreeResources mTreeResources;

	/**
	 * Stores both parts by reference without copying.
	 */
	public BookTreeV3(Tree tree, TreeResources treeResources) {
		mTree = tree;
		mTreeResources = treeResources;
	}

	/**
	 * Swaps in a new Tree and keeps the same TreeResources object. Together with the Tree and
	 * TreeSubTree with* methods, this lets an edit rebuild only the path from the changed subtree
	 * up to the root.
	 */
	public BookTreeV3 withTree(Tree tree) {
		return new BookTreeV3(tree, mTreeResources);
	}

	public Tree getTree() {
		return mTree;
	}

	public TreeResources getTreeResources() {
		return mTreeResources;
	}
}
