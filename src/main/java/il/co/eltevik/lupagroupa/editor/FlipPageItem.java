/*
 * Models one editable page item and its child items as a tree, and converts between the protocol's
 * BookTreeFolder tree and Gson-serializable editor objects. Reading starts in createItem, which
 * picks a subclass by folder type and looks up text and image records in the document; the folder
 * constructor then recurses into the child folders. Writing goes back through toBookTreeFolder and
 * toBookTreeFolders, turning stored percent positions into absolute rects and center pivots.
 * Positions are stored relative to the parent's size, so applyLayout and both conversions need the
 * parent rect or size from the caller. A Gson deserializer chooses the concrete subclass from the
 * JSON "type" field.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.SSize;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import com.google.gson.annotations.SerializedName;

public class FlipPageItem
    implements Serializable, PageItemSource {

  /**
   * Protocol type name such as "IMAGE_TYPE"; it drives createItem's dispatch, the is* type checks
   * and the JSON subclass choice.
   */
  @SerializedName("type")
  private String mType;
  @SerializedName("id")
  private String mId;
  @SerializedName("isLocked")
  boolean mIsLocked;

  /**
   * Position as fractions of the parent's size; the width and height below are absolute and are
   * not scaled by it.
   */
  @SerializedName("percent_rect")
  private PageItemPercentRect mPercentRect;
  @SerializedName("width")
  private double mWidth;
  @SerializedName("height")
  private double mHeight;
  @SerializedName("minimum_width")
  protected double mMinimumWidth;
  @SerializedName("padding_left")
  protected double mPaddingLeft;
  @SerializedName("padding_right")
  protected double mPaddingRight;
  /**
   * Read by applyLayout; only exact lowercase keywords take effect, and null or any other value
   * keeps the stored position.
   */
  @SerializedName("align_horizontal")
  private String  mAlignHorizontal;
  @SerializedName("align_vertical")
  private String  mAlignVertical;

  @SerializedName("background")
  protected FlipPageBackground mBackground;
  @SerializedName("border")
  protected FlipPageBorder mBorder;
  @SerializedName("rotation")
  private float mRotation;
  @SerializedName("items")
  private ArrayList<FlipPageItem> mItems;
  @SerializedName("layout_id")
  private int mLayoutId;
  @SerializedName("is_rtl")
  private boolean mIsRtl;
  @SerializedName("hide_text")
  private boolean mHideText;
  @SerializedName("is_left")
  private boolean mIsLeft;

  protected static final long serialVersionUID = 9L;

  /**
   * Percent rect starts as UNIT_RECT and the background comes from the resource; the id, size and
   * children stay unset until set later.
   */
  public FlipPageItem(String type, FlipPageResource resource) {
    mType = type;
    mPercentRect = PageItemPercentRect.UNIT_RECT;

    mBackground = resource.getBackground();
  }

  public FlipPageItem() {
    mPercentRect = PageItemPercentRect.UNIT_RECT;
  }

  /**
   * Children are cloned one by one through copyItems, while the percent rect, background and
   * border references are shared with the source.
   */
  public FlipPageItem(FlipPageItem v) {
    mType = v.mType;
    mId = v.mId;
    mIsLocked = v.mIsLocked;

    mPercentRect = v.mPercentRect;
    mWidth = v.mWidth;
    mHeight = v.mHeight;
    mMinimumWidth = v.mMinimumWidth;
    mPaddingLeft = v.mPaddingLeft;
    mPaddingRight = v.mPaddingRight;
    mAlignHorizontal = v.mAlignHorizontal;
    mAlignVertical = v.mAlignVertical;

    mBackground = v.mBackground;
    mBorder = v.mBorder;
    mRotation = v.mRotation;
    mItems = copyItems(v.mItems);
    mLayoutId = v.mLayoutId;

    mIsRtl = v.mIsRtl;
    mHideText = v.mHideText;
    mIsLeft = v.mIsLeft;
  }

  /**
   * Builds the item from a protocol folder at the given nesting depth; parentRect supplies the
   * size that the percent rect is measured against.
   */
  public FlipPageItem(BookTreeV3.BookTreeFolder e, EditorBookData doc,
      PageItemRect parentRect, boolean isLeft, int depth) {
    mType = e.getType();
    mIsLocked = e.isLocked();
    // Same depth-based renaming as createItem: LAYFLAT_TYPE at depth 1 is stored as
    // LAYFLAT_REGION_TYPE, and TITLE_TYPE at depth 2 or more as TEXT_SPINE_TYPE, while TITLE_TYPE
    // at depth 1 keeps its type.
    if (depth > 0 && mType.equals("LAYFLAT_TYPE")) {
      mType = "LAYFLAT_REGION_TYPE";
    } else if (depth >= 2 && mType.equals("TITLE_TYPE")) {
      mType = "TEXT_SPINE_TYPE";
    }
    mId = Integer.toString(e.getId());
    mIsRtl = doc.isRtl();
    mHideText = e.isHideText();

    mRotation = e.getRotation();

    SSize size = e.getSize();
    mWidth = size.getWidth();
    mHeight = size.getHeight();

    // The protocol gives the center, so the top-left is the pivot minus half the size: pivot (100,
    // 50) with size 40x20 gives a rect at (80, 40).
    BookTreeV3.Pivot pivot = e.getPivot();
    PageItemRect rect = new PageItemRect(
        pivot.getX() - (mWidth / 2),
        pivot.getY() - (mHeight / 2),
        mWidth,
        mHeight
    );
    mPercentRect = PageItemPercentRect.fromRect(rect, parentRect.toSize());

    mBorder = FlipPageBorder.fromProtocol(e.getBorder());
    mBackground = FlipPageBackground.fromBackground(e.getBackground());
    mIsLeft = isLeft;
    mLayoutId = e.getLayoutId();

    // Children use this item's rect as their parent and depth + 1; null folders and folders
    // createItem cannot map are dropped, and a missing child list leaves mItems null.
    Optional.ofNullable(e.getChildFolders())
        .orElseGet(ArrayList::new)
        .stream()
        .filter(Objects::nonNull)
        .map(v -> createItem(v, doc, rect, isLeft, depth + 1))
        .filter(Objects::nonNull)
        .forEach(this::addItem);
  }

  /**
   * Returns null for null input; otherwise a new list of clones that shares no item objects with
   * b. Elements must be non-null, since each one is cloned.
   */
  public static ArrayList<FlipPageItem> copyItems(ArrayList<FlipPageItem> b) {
    ArrayList<FlipPageItem> items = null;
    if (b != null) {
      items = new ArrayList<>(b.size());
      for (FlipPageItem flipPageItem : b) {
        items.add(flipPageItem.clone());
      }
    }
    return items;
  }

  public enum CheckValidOption {
    DBG_KEY,
    TAG,
    TEST;

    public static CheckValidOption[] allOptions() {
      return new CheckValidOption[] {
          DBG_KEY,
          TAG,
          TEST,
      };
    }

    /**
     * Returns "" unless v is a String; "abc" with before false and after true becomes "[abc] ".
     */
    public static String format(Object v, boolean before, boolean after) {
      if (!(v instanceof String)) {
        return "";
      }
      return (before ? " " : "") +
          "[" + v + "]" +
          (after ? " " : "");
    }

    /**
     * Falls back to def when the value is missing or not a String, including when the map is null.
     */
    public String getStringOr(Map<CheckValidOption, Object> m, String def) {
      Object v = getValue(m);
      if (!(v instanceof String)) {
        return def;
      }
      return (String) v;
    }

    /**
     * A null map yields Boolean.FALSE rather than null; a key absent from a non-null map yields
     * null.
     */
    public Object getValue(Map<CheckValidOption, Object> m) {
      if (m == null) {
        return Boolean.FALSE;
      }
      return m.get(this);
    }

    /**
     * Returns false for a null map, a missing key or a non-Boolean value.
     */
    public boolean getBoolean(Map<CheckValidOption, Object> m) {
      Object v = getValue(m);
      if (!(v instanceof Boolean)) return false;
      return ((Boolean) v).booleanValue();
    }

    public String describe(Map<CheckValidOption, Object> m) {
      return describe(m, true);
    }

    /**
     * Never adds a leading space; a non-String value describes as "".
     */
    public String describe(Map<CheckValidOption, Object> m, boolean after) {
      Object v = getValue(m);
      return format(v, false, after);
    }

    /**
     * Builds the options map for checkValid().
     * <pre>
     *   item.checkValid(CheckValidOption.CheckValidOptionBuilder.create()
     *     .with(CheckValidOption.DBG_KEY, "my-dbg-key")
     *     .build()
     *   );
     * </pre>
     */
    static public class CheckValidOptionBuilder {
      final public Map<CheckValidOption, Object> values =
          new HashMap<>();

      public static CheckValidOptionBuilder  create() {
        return new CheckValidOptionBuilder();
      }

      /**
       * Returns the builder's own map rather than a copy, so later with() calls also change maps
       * already built.
       */
      public   Map<CheckValidOption, Object> build() {
        return values;
      }

      public CheckValidOptionBuilder  with(CheckValidOption opt, Object value) {
        values.put(opt, value);
        return this;
      }
    };
  }

  /**
   * Compares every serialized field, and compares children element by element through their own
   * equals; doubles and floats use ==, so a NaN width never matches.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FlipPageItem)) return false;
    FlipPageItem that = (FlipPageItem) o;
    if (!Objects.equals(mType, that.mType)) return false;
    if (!Objects.equals(mId, that.mId)) return false;
    if (mIsLocked != that.mIsLocked) return false;
    if (!Objects.equals(mPercentRect, that.mPercentRect)) {
      return false;
    }
    if (!(mWidth == that.mWidth)) return false;
    if (!(mHeight == that.mHeight)) return false;
    if (!(mMinimumWidth == that.mMinimumWidth)) return false;
    if (!(mPaddingLeft == that.mPaddingLeft)) return false;
    if (!(mPaddingRight == that.mPaddingRight)) return false;
    if (!Objects.equals(mAlignHorizontal, that.mAlignHorizontal)) return false;
    if (!Objects.equals(mAlignVertical, that.mAlignVertical)) return false;
    if (!Objects.equals(mBackground, that.mBackground)) return false;
    if (!Objects.equals(mBorder, that.mBorder)) return false;
    if (!(mRotation == that.mRotation)) return false;
    if (!Objects.deepEquals(mItems, that.mItems)) return false;
    if (!(mIsLeft == that.mIsLeft)) return false;
    if (!(mLayoutId == that.mLayoutId)) return false;
    if (!(mIsRtl == that.mIsRtl)) return false;
    return mHideText == that.mHideText;
  }

  /**
   * Deep copy through the copy constructor; subclasses override it so that clones keep their
   * runtime class.
   */
  @Override
  public FlipPageItem clone() {
    return new FlipPageItem(this);
  }

  /**
   * Converts this item to a rect inside parentRect and passes that rect down as the parent of the
   * children. The id must parse as an int, so a null or non-numeric id throws
   * NumberFormatException.
   */
  public BookTreeV3.BookTreeFolder toBookTreeFolder(
      PageItemRect parentRect,
      boolean onlyChildrenNeedAbsolutePositions, int depth) {

    PageItemRect rect = toAbsoluteRect(parentRect);

    BookTreeV3.BookTreeFolder e = new BookTreeV3.BookTreeFolder(
        Integer.parseInt(getId()),
        mType,
        getLayoutId(),
        mIsLocked,
        toPivot(rect),
        getSizeString(),
        getRotation(),
        getPivotType(),
        FlipPageBackground.toBookTreeBackground(mBackground),
        null,
        null,
        FlipPageBorder.toProtocol(mBorder),
        mHideText,
        toBookTreeFolders(
            rect,
            mItems,
            onlyChildrenNeedAbsolutePositions,
            depth)
        );
    return e;
  }

  /**
   * Returns the absolute rect of this item within the parent rect.
   */
  public PageItemRect toAbsoluteRect(PageItemRect parentRect) {
    return new PageItemRect(
        parentRect.getWidth() * mPercentRect.getX(),
        parentRect.getHeight() * mPercentRect.getY(),
        mWidth,
        mHeight);
  }

  public FlipPageBackground getBackground() {
    return mBackground;
  }

  public FlipPageBorder getBorder() {
    return mBorder;
  }

  public double getHeight() {
    return mHeight;
  }

  public String getId() {
    return mId;
  }

  public int getLayoutId() {
    return mLayoutId;
  }

  public PageItemPercentRect getPercentRect() {
    return mPercentRect;
  }

  /**
   * Turns a top-left rect back into a center pivot: a rect at (80, 40) with size 40x20 gives (100,
   * 50), matching the CENTER_PVT pivot type written with it.
   */
  public BookTreeV3.Pivot toPivot(PageItemRect parentRectAbs) {
    return new BookTreeV3.Pivot(
        parentRectAbs.getX() + (mWidth / 2),
        parentRectAbs.getY() + (mHeight / 2));
  }

  public String getPivotType() {
    return "CENTER_PVT";
  }

  public float getRotation() {
    return mRotation;
  }

  public PageItemSize getSize() {
    return new PageItemSize(mWidth, mHeight);
  }

  public String getType() {
    return mType;
  }

  /**
   * The int cast truncates the size to whole numbers, so 40.7 x 20.2 becomes 40 x 20 before SSize
   * formats it.
   */
  public final String getSizeString() {
    SSize size = new SSize((int) mWidth, (int) mHeight);
    return size.toString();
  }

  public double getWidth() {
    return mWidth;
  }

  /**
   * The alignment checks below compare exact lowercase keywords, so "Center" or null counts as no
   * alignment.
   */
  public boolean hasAlignHorizontal() {
    return mAlignHorizontal != null;
  }

  public boolean isHorizontalCenter() {
    return "center".equals(mAlignHorizontal);
  }

  public boolean isHorizontalLeft() {
    return "left".equals(mAlignHorizontal);
  }

  public boolean isHorizontalRight() {
    return "right".equals(mAlignHorizontal);
  }

  public boolean hasAlignVertical() {
    return mAlignVertical != null;
  }

  public boolean isVerticalBottom() {
    return "bottom".equals(mAlignVertical);
  }

  public boolean isVerticalCenter() {
    return "center".equals(mAlignVertical);
  }

  public boolean isVerticalTop() {
    return "top".equals(mAlignVertical);
  }

  public boolean isCoverSpread() {
    return mType.equals("COVER_SPREAD_TYPE");
  }

  public boolean isHideText() { return mHideText; }

  public boolean isTextInLayout() { return true; }

  public boolean isLocked() {
    return mIsLocked;
  }

  public boolean isLayFlat() {
    return mType.equals("LAYFLAT_REGION_TYPE");
  }

  /**
   * An item without an id reports left, whatever mIsLeft holds.
   */
  public boolean isLeft() {
    if (mId != null) {
      return mIsLeft;
    } else {
      return true;
    }
  }

  public boolean isRtl() {
    return mIsRtl;
  }

  /**
   * Maps each child to a folder at depth + 1, and null items give null. A lone left or right
   * region is padded with a null folder so that it sits in its own side's slot of a two-slot list.
   */
  public static ArrayList<BookTreeV3.BookTreeFolder> toBookTreeFolders(
      PageItemRect rect, ArrayList<FlipPageItem> items,
                                                        boolean isChildrenAbsoluteTopLevel,
                                                        int depth) {
    if (items == null) {
      return null;
    }
    boolean addLeftNullFolder = false;
    boolean addRightNullFolder = false;
      // Example: in LTR a lone LEFT_REGION_TYPE child gives [left, null] and a lone
      // RIGHT_REGION_TYPE child gives [null, right]; RTL swaps the sides. Two or more children are
      // never padded.
      if (items.size() == 1) {
        FlipPageItem child = items.get(0);
        String childType = child.getType();
        boolean isRtlItem = child.isRtl();
        if (childType.equals("LEFT_REGION_TYPE")) {
          if (isRtlItem) {
            addLeftNullFolder = true;
          } else {
            addRightNullFolder = true;
          }
        }
        if (childType.equals("RIGHT_REGION_TYPE")) {
          if (isRtlItem) {
            addRightNullFolder = true;
          } else {
            addLeftNullFolder = true;
          }
        }
      }

    ArrayList<BookTreeV3.BookTreeFolder> folders =
        new ArrayList<>();

    if (addLeftNullFolder) {
      folders.add(null);
    }

    for (FlipPageItem item : items) {
      BookTreeV3.BookTreeFolder e = item.toBookTreeFolder(rect, isChildrenAbsoluteTopLevel, depth + 1);
      folders.add(e);
    }

    if (addRightNullFolder) {
      folders.add(null);
    }

    return folders;
  }

  /**
   * Picks the subclass by the renamed type, and returns null for unknown types or for text folders
   * that have no matching text record.
   */
  public static FlipPageItem createItem(BookTreeV3.BookTreeFolder e, EditorBookData doc,
      PageItemRect parentRect, boolean isLeft, int depth) {

    String type = e.getType();
    int objId = e.getId();

    // Nested layflat and title folders are read as other types.
    if (depth > 0 && "LAYFLAT_TYPE".equals(type)) {
      type = "LAYFLAT_REGION_TYPE";
    } else if (depth >= 2 && "TITLE_TYPE".equals(type)) {
      type = "TEXT_SPINE_TYPE";
    }

    switch (type) {
      case "TITLE_TYPE":
      case "TEXT_TYPE":
      case "TEXT_IN_LAYOUT_TYPE":
      case "TEXT_SPINE_TYPE": {
        // Scans the document texts linearly by id; the first match wins, and no match falls
        // through to return null.
        ArrayList<BookTreeV3.BookTreeText> texts = doc.getTexts();
        for (BookTreeV3.BookTreeText t : texts) {
          if (t.getId() == objId) {
            return new FlipPageItemText(e, doc, t, parentRect, isLeft, depth);
          }
        }
        break;
      }
      // An image folder with no image record of its id becomes an empty container instead of being
      // dropped.
      case "IMAGE_TYPE": case "EMPTY_CONTAINER": {
        ArrayList<BookTreeV3.BookTreeImage> images = doc.getImages();
        BookTreeV3.BookTreeImage i = null;
        for (BookTreeV3.BookTreeImage bookTreeImage : images) {
          if (bookTreeImage.getId() == objId) {
            i = bookTreeImage;
            break;
          }
        }

        if (i != null) {
          return new FlipPageItemImage(e, doc, i, parentRect, isLeft, depth);
        } else {
          return new FlipPageItemEmptyContainer(e, doc, parentRect, isLeft, depth);
        }
      }
      case "REGION_TYPE":
      case "LEFT_REGION_TYPE":
      case "RIGHT_REGION_TYPE":
      case "LAYFLAT_REGION_TYPE":
        // Regions do not use the caller's isLeft: only LEFT_REGION_TYPE is marked left, so a
        // right, plain or layflat region gets false.
        boolean isLeftRegion = type.equals("LEFT_REGION_TYPE");
      return new FlipPageItemRegion(e, doc, parentRect, isLeftRegion, depth);
      case "SPINE_REGION_TYPE":
        return new FlipPageItemSpine(e, doc, parentRect, isLeft, depth);
      case "COVER_SPREAD_TYPE":
      case "COVER_RIGHT_REGION_TYPE":
      case "COVER_LEFT_REGION_TYPE":
      case "SPREAD_TYPE":
      case "LAYFLAT_TYPE":
        // Spread and cover folders use the base class, which recurses into their children.
        return new FlipPageItem(e, doc, parentRect, isLeft, depth);
      default:
        break;
    }
    return null;
  }

  /**
   * List.remove matches by equals, so it removes the first equal child, which need not be this
   * instance; any FlipPageItemEmptyContainer matches another.
   */
  public boolean removeItem(FlipPageItem item) {
    if (mItems == null) {
      return false;
    }
    return mItems.remove(item);
  }

  /**
   * Unlike removeItem, this matches by identity and replaces only the first slot holding oldItem;
   * returns false when there are no children or oldItem is absent.
   */
  public boolean replaceItem(FlipPageItem newItem, FlipPageItem oldItem) {
    if (mItems == null) {
      return false;
    }
    int i = IntStream.range(0, mItems.size())
        .filter(v -> mItems.get(v)  == oldItem)
        .findFirst()
        .orElse(-1);
    if (i < 0) {
      return false;
    }
    mItems.set(i, newItem);
    return true;
  }

  public void setBackground(FlipPageBackground background) {
    mBackground = background;
  }

  public void setBorder(FlipPageBorder border) {
    mBorder = border;
  }

  public void setHeight(double height) {
    mHeight = height;
  }

  public void setId(String id) {
    this.mId = id;
  }

  public void setLeft(boolean left) {
    mIsLeft = left;
  }

  /**
   * Stores the list itself, and getPageItems returns that same live list, so callers change the
   * children directly.
   */
  public void setItems(ArrayList<FlipPageItem> items) {
    mItems = items;
  }

  public void setLayoutId(int layoutId) {
    mLayoutId = layoutId;
  }

  public void setPercentRect(PageItemPercentRect percentRect) {
    mPercentRect = percentRect;
  }

  public void setRtl(boolean rtl) {
    mIsRtl = rtl;
  }

  public void setSize(PageItemSize size) {
    mWidth = size.getWidth();
    mHeight = size.getHeight();
  }

  @Override
  public ArrayList<FlipPageItem> getPageItems() {
    return mItems;
  }

  public void setType(String type) {
    mType = type;
  }

  public void setWidth(double width) {
    mWidth = width;
  }

  /**
   * Example: "IMAGE_TYPE#12(locked)"; a null or empty type and id give "<untyped>#<no-id>".
   */
  public String toDebugString() {
    String type = TextUtils.isEmpty(mType) ? "<untyped>" : mType;
    String id = TextUtils.isEmpty(mId) ? "<no-id>" : mId;
    String lbl = isLocked() ? "(locked)" : "";
    return "" + type
        + "#" + id
        + lbl;

  }

  /**
   * Creates the child list on first use, so an item built with no children keeps a null list until
   * something is added.
   */
  public void addItem(FlipPageItem e) {
    if (mItems == null) {
      mItems = new ArrayList<>();
    }
    mItems.add(e);
  }

  /**
   * Repositions the child items according to their alignment and applies the layout to them
   * recursively.
   *
   * @param pageFonts page fonts to apply for fonts.
   */
  public void applyLayout(ArrayList<FlipPageFontResource> pageFonts) {
    // Returns at once for a leaf; children are laid out against this item's current size, and
    // pageFonts passes down unchanged.
    if (mItems == null || mItems.isEmpty()){
      return;
    }
    PageItemSize size = getSize();
    for (FlipPageItem pageItem : mItems) {
      // Any vertical alignment also stretches the child to this item's full width before x is
      // worked out, so a child that is also centered horizontally gets x = (W - W) / 2 = 0.
      if (pageItem.isVerticalTop() || pageItem.isVerticalCenter() || pageItem.isVerticalBottom()) {
        pageItem.setWidth(mWidth);
      }

      PageItemRect itemRect = pageItem.getPercentRect().toRect(size);
      // For parent height 100 and child height 30, top gives 0, center 35 and bottom 70; with no
      // vertical keyword the y from the old percent rect is kept.
      double y = pageItem.isVerticalTop() ? 0 :
          pageItem.isVerticalCenter() ? ( mHeight - pageItem.getHeight()) / 2 :
              pageItem.isVerticalBottom() ? mHeight - pageItem.getHeight() : itemRect.getY();
      double x = pageItem.isHorizontalLeft() ? 0 :
          pageItem.isHorizontalCenter() ? (mWidth - pageItem.getWidth()) / 2 :
              pageItem.isHorizontalRight() ? mWidth - pageItem.getWidth() : itemRect.getX();

      // Stored back as fractions of this item's size, after which the child lays out its own
      // children against its new size.
      pageItem.setPercentRect(PageItemPercentRect.fromRect(
          new PageItemRect(x, y, pageItem.getWidth(), pageItem.getHeight()), size));

      pageItem.applyLayout(pageFonts);
    }
  }

  /**
   * Only logs: a width or height of zero or less adds a line such as "\n - warn - 0 >= width -
   * 0.0", and the result is true in every case.
   */
  public boolean checkValid(Map<CheckValidOption, Object> options) {
    StringBuilder b = new StringBuilder();
    if (0 >= mWidth) {
      b.append("\n - warn - 0 >= width - ");
      b.append(mWidth);
    }
    if (0 >= mHeight) {
      b.append("\n - warn - 0 >= height - ");
      b.append(mHeight);
    }

    if (b.length() > 0) {
      // The TAG option replaces the class tag only if it is a String; DBG_KEY "k" prints as "[k]
      // ", and any other value prints nothing.
      String tag = CheckValidOption.TAG.getStringOr(options, TAG);
      String dbg = CheckValidOption.DBG_KEY.describe(options);
      Loggy.error(tag, "checkValid: " + dbg + "id: " + getId() + b);
    }

    return true;
  }

  /**
   * Gson hook that reads the "type" field and hands the same JSON to the matching concrete
   * subclass.
   */
  public static class FlipPageItemDeserializer implements JsonDeserializer<FlipPageItem> {

    @Override
    public FlipPageItem deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      JsonObject jObj = json.getAsJsonObject();
      JsonElement typeElem = jObj.get("type");

      // With no "type" field the object is logged and null is returned; an unrecognized type
      // returns null without logging.
      if (typeElem != null) {

        String type = typeElem.getAsString();
        if ("region".equals(type)) {
          return context.deserialize(json, FlipPageItemRegion.class);
        } else if ("image".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("text".equals(type)) {
          return context.deserialize(json, FlipPageItemText.class);
        } else if ("COVER_SPREAD_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("LAYFLAT_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("SPREAD_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("COVER_LEFT_REGION_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("COVER_RIGHT_REGION_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("LEFT_REGION_TYPE".equals(type)
            || "RIGHT_REGION_TYPE".equals(type)
            || "REGION_TYPE".equals(type)
            || "LAYFLAT_REGION_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemRegion.class);
        } else if ("SPINE_REGION_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemSpine.class);
        } else if ("TEXT_TYPE".equals(type)
            || "TEXT_IN_LAYOUT_TYPE".equals(type)
            || "TITLE_TYPE".equals(type)
            || "TEXT_SPINE_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemText.class);
        } else if ("IMAGE_TYPE".equals(type)) {
          return context.deserialize(json, FlipPageItemImage.class);
        } else if ("EMPTY_CONTAINER".equals(type)) {
          return context.deserialize(json, FlipPageItemEmptyContainer.class);
        } else {
          return null;
        }
      }
      Loggy.info("FlipPageItem", "Unknown jsonObject: " + jObj);
      return null;
    }
  }

  /**
   * Default log tag for checkValid when the options carry no String TAG.
   */
  private static final String TAG = "FlipPageItem";
}
