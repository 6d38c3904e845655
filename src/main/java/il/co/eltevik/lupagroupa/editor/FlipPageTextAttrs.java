/*
 * Holds the text styling of a flip page text item as an immutable, Gson-serializable value: size,
 * bold/italic/underline flags, line spacing, horizontal and vertical alignment, plus an Extras
 * block of fonts, rectangle, offset, direction and rotation. Static factories build it from a font
 * resource, an album TextItem or a BookTreeV3 protocol text, and toTextItem, toProtocolText and
 * toBookTreeText convert it back. Alignment is stored as lowercase strings, and each conversion
 * maps between those strings, the TextAlign/VertAlign enums and the uppercase protocol names, so
 * unrecognised values end up read as center. Style flags travel as bits 1, 2 and 4 of the Extras
 * style integer.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.BookTreeV3.BookTreeText;
import il.co.eltevik.protocol.groupa.BookTreeV3.BookTreeText.Text;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.gson.annotations.SerializedName;

/**
 * Every field is final, so the with- methods build new instances instead of changing this one.
 */
public class FlipPageTextAttrs implements Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * Size 0, no style flags, no line spacing, centered both ways, and the empty Extras block.
	 */
	public static final FlipPageTextAttrs DEFAULT = new FlipPageTextAttrs(
		0.0,
		false, false, false,
		0.0,
		textAlignName(TextAlign.CENTER), vertAlignName(VertAlign.CENTER),
		Extras.DEFAULT
	);

	@SerializedName("text_size")
	private final double mTextSize;
	@SerializedName("is_bold")
	private final boolean mIsBold;
	@SerializedName("is_italic")
	private final boolean mIsItalic;
	@SerializedName("is_underline")
	private final boolean mIsUnderline;
	@SerializedName("line_space_factor")
	private final double mLineSpaceFactor;
	@SerializedName("text_align")
	private final String mTextAlign;
	@SerializedName("align_vert")
	private final String mVertAlign;
	@SerializedName("extras")
	private final Extras mExtras;

	/**
	 * Null alignment strings are stored as "" so that the string switches in the getters and
	 * toProtocolText never switch on null. Extras is stored as given and may be null;
	 * toProtocolText falls back to Extras.DEFAULT in that case.
	 */
	public FlipPageTextAttrs(double textSize, boolean isBold, boolean isItalic, boolean isUnderline, double lineSpaceFactor, String textAlign, String vertAlign, Extras extras) {
		Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
		mTextSize = textSize;
		mIsBold = isBold;
		mIsItalic = isItalic;
		mIsUnderline = isUnderline;
		mLineSpaceFactor = lineSpaceFactor;
		mTextAlign = stringOrEmpty.apply(textAlign);
		mVertAlign = stringOrEmpty.apply(vertAlign);
		mExtras = extras;
	}
	public double getTextSize() {
		return mTextSize;
	}
	public boolean isBold() {
		return mIsBold;
	}
	public boolean isItalic() { return mIsItalic; }
	public boolean isUnderline() { return mIsUnderline; }
	public double getLineSpaceFactor() {
		return mLineSpaceFactor;
	}
	/**
	 * Any stored string other than the three listed reads as CENTER, including "" and
	 * "center_full_width". fromProtocolText can store "center_full_width", and toProtocolText
	 * still writes it back as MIDDLE_FULL_WIDTH.
	 */
	public TextAlign getTextAlign() {
		switch (mTextAlign) {
		case "center":
			return TextAlign.CENTER;
		case "left":
			return TextAlign.LEFT;
		case "right":
			return TextAlign.RIGHT;
		default:
			return TextAlign.CENTER;
		}
	}
	/**
	 * An empty or unknown name reads as CENTER, as happens for attributes built by fromTextItem,
	 * which passes no vertical alignment.
	 */
	public VertAlign getVertAlign() {
		switch (mVertAlign) {
		case "center":
			return VertAlign.CENTER;
		case "top":
			return VertAlign.TOP;
		case "bottom":
			return VertAlign.BOTTOM;
		case "above":
			return VertAlign.ABOVE;
		case "below":
			return VertAlign.BELOW;
		default:
			return VertAlign.CENTER;
		}
	}

	/**
	 * Returns RIGHT when TextUtil.isRtl reports the direction as right-to-left, and LEFT for
	 * anything else.
	 */
	public static TextAlign textAlignForDirection(String direction) {
		if(TextUtil.isRtl(direction)) {
			return TextAlign.RIGHT;
		} else {
			return TextAlign.LEFT;
		}
	}

	/**
	 * A null argument is treated as CENTER, so the result is never null.
	 */
	public static String textAlignName(TextAlign textAlign) {
		switch(Optional.ofNullable(textAlign).orElse(TextAlign.CENTER)) {
		case CENTER:
			return "center";
		case LEFT:
			return "left";
		case RIGHT:
			return "right";
		default:
			return "center";
		}
	}

	/**
	 * Like textAlignName, a null argument gives "center".
	 */
	public static String vertAlignName(VertAlign vertAlign) {
		switch(Optional.ofNullable(vertAlign).orElse(VertAlign.CENTER)) {
		case CENTER:
			return "center";
		case TOP:
			return "top";
		case BOTTOM:
			return "bottom";
		case ABOVE:
			return "above";
		case BELOW:
			return "below";
		default:
			return "center";
		}
	}

	/**
	 * Returns null for a null resource. The resource's base font fills both the base and default
	 * slots, and the rectangle and offset start at zero. Text size comes from the first non-null
	 * font found by findFirstFont, or 0 when all are null. Bold, italic and underline are read
	 * from the resource style bits, e.g. style 5 gives bold and underline but not italic.
	 */
	public static FlipPageTextAttrs fromFontResource(FlipPageFontResource fontAttrs, TextAlign textAlign, VertAlign vertAlign) {
		if(fontAttrs == null) return null;
		Extras extras = new Extras(
			fontAttrs.getStyle(),
			Extras.Font.fromResource(fontAttrs.getBaseFont()),
			Extras.Font.fromResource(fontAttrs.getArabicFont()),
			Extras.Font.fromResource(fontAttrs.getCirilicFont()),
			Extras.Font.fromResource(fontAttrs.getBaseFont()),
			PageItemRect.ZERO,
			PageItemOffset.ZERO,
			null,
			0.0
		);
		// style bits: 1 - bold, 2 - italic, 4 - underline
		return new FlipPageTextAttrs(
			extras.findFirstFont().orElse(Extras.Font.EMPTY).getSize(),
			(extras.getStyle() & 1) != 0,
			(extras.getStyle() & 2) != 0,
			(extras.getStyle() & 4) != 0,
			0.0,
			textAlignName(textAlign),
			vertAlignName(vertAlign),
			extras
		);
	}

	/**
	 * Returns null if either argument is null. Fonts and size come from the default resource,
	 * while the style flags and horizontal alignment come from the TextItem. Any alignment but
	 * "left" or "right" becomes "center". No vertical alignment is passed, so it reads as center.
	 */
	public static FlipPageTextAttrs fromTextItem(TextItem textItem, FlipPageFontResource defaultFontAttrs) {
		Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
		if(textItem == null) return null;
		if(defaultFontAttrs == null) return null;
		Function<String, String> textAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "left":
				return "left";
			case "right":
				return "right";
			default:
				return "center";
			}
		};
		Extras extras = new Extras(
			defaultFontAttrs.getStyle(),
			Extras.Font.fromResource(defaultFontAttrs.getBaseFont()),
			Extras.Font.fromResource(defaultFontAttrs.getArabicFont()),
			Extras.Font.fromResource(defaultFontAttrs.getCirilicFont()),
			Extras.Font.fromResource(defaultFontAttrs.getBaseFont()),
			PageItemRect.ZERO,
			PageItemOffset.ZERO,
			null,
			0.0
		);
		return new FlipPageTextAttrs(
			extras.findFirstFont().orElse(Extras.Font.EMPTY).getSize(),
			textItem.isBold(),
			textItem.isItalic(),
			textItem.isUnderline(),
			0.0,
			textAlignName.apply(textItem.getFontAlign()),
			null,
			extras
		);
	}

	/**
	 * Passes the parent's horizontal and vertical alignment, or null when there is no parent, on
	 * to fromProtocolText, where a non-empty parent value wins over the text's own.
	 */
	public static FlipPageTextAttrs fromBookTreeText(Text protocolText, BookTreeText parentProtocolText) {
		return fromProtocolText(
			protocolText,
			Optional.ofNullable(parentProtocolText).map(BookTreeText::getTextHorizontalAlignment).orElse(null),
			Optional.ofNullable(parentProtocolText).map(BookTreeText::getTextVerticalAlignment).orElse(null)
		);
	}

	/**
	 * Returns null for a null text. Unlike the resource factories, this one keeps the protocol's
	 * own default font, position, offset, direction and rotation in Extras.
	 */
	public static FlipPageTextAttrs fromProtocolText(Text protocolText, String protocolTextHorizAlign, String protocolTextVertAlign) {
		if(protocolText == null) return null;
		Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
		Function<String, String> textAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "LEFT":
				return "left";
			case "RIGHT":
				return "right";
			case "MIDDLE_FULL_WIDTH":
				return "center_full_width";
			case "MIDDLE":
				return "center";
			default:
				return null;
			}
		};
		Function<String, String> vertAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "TOP":
				return "top";
			case "MIDDLE":
				return "center";
			case "CENTER":
				return "center";
			case "BOTTOM":
				return "bottom";
			case "ABOVE":
				return "above";
			case "BELOW":
				return "below";
			default:
				return null;
			}
		};
		Extras extras = new Extras(
			protocolText.getStyle(),
			Extras.Font.fromProtocol(protocolText.getBaseFont()),
			Extras.Font.fromProtocol(protocolText.getArabicFont()),
			Extras.Font.fromProtocol(protocolText.getCirilicFont()),
			Extras.Font.fromProtocol(protocolText.getDefaultFont()),
			new PageItemRect(
				protocolText.getX(),
				protocolText.getY(),
				protocolText.getWidth(),
				protocolText.getHeight()
			),
			new PageItemOffset(
				protocolText.getLeftX(),
				protocolText.getTopY()
			),
			protocolText.getDirection(),
			protocolText.getRotation()
		);
		// A non-empty caller alignment beats the text's own. For example, horizontal "RIGHT" with
		// getAlignHorz "LEFT" stores "right". Unknown names map to null, which the constructor
		// turns into "" and the getters read as center. Size, bold, italic and underline are taken
		// from Extras as in fromFontResource.
		return new FlipPageTextAttrs(
			extras.findFirstFont().orElse(Extras.Font.EMPTY).getSize(),
			(extras.getStyle() & 1) != 0,
			(extras.getStyle() & 2) != 0,
			(extras.getStyle() & 4) != 0,
			0.0,
			textAlignName.apply(!TextUtils.isEmpty(protocolTextHorizAlign) ? protocolTextHorizAlign : protocolText.getAlignHorz()),
			vertAlignName.apply(!TextUtils.isEmpty(protocolTextVertAlign) ? protocolTextVertAlign : protocolText.getAlignVert()),
			extras
		);
	}

	/**
	 * Only the style flags and horizontal alignment carry over; "center_full_width" and unknown
	 * values become "center". The first TextItem argument is passed as null.
	 */
	public TextItem toTextItem() {
		Function<String, String> textAlignName = (align) -> {
			switch(align) {
			case "left":
				return "left";
			case "right":
				return "right";
			default:
				return "center";
			}
		};
		return new TextItem(
			null,
			TextItem.buildFontStyle(mIsBold, mIsItalic, mIsUnderline),
			textAlignName.apply(mTextAlign)
		);
	}

	/**
	 * The BookTreeText's own horizontal and vertical alignment are copied from the built text, so
	 * both levels carry the same values.
	 */
	public BookTreeText toBookTreeText(String direction, int padding) {
		Text text = toProtocolText(direction);
		return new BookTreeV3.BookTreeText(
			padding,
			text,
			text.getAlignHorz(),
			text.getAlignVert()
		);
	}

	/**
	 * Writes the direction argument rather than the direction kept in Extras. Unknown alignment
	 * strings fall back to MIDDLE and CENTER.
	 */
	public Text toProtocolText(String direction) {
		Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
		Function<String, String> textAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "left":
				return "LEFT";
			case "right":
				return "RIGHT";
			case "center_full_width":
				return "MIDDLE_FULL_WIDTH";
			case "center":
				return "MIDDLE";
			default:
				return "MIDDLE";
			}
		};
		Function<String, String> vertAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "top":
				return "TOP";
			case "center":
				return "CENTER";
			case "bottom":
				return "BOTTOM";
			case "above":
				return "ABOVE";
			case "below":
				return "BELOW";
			default:
				return "CENTER";
			}
		};
		// Null Extras, rect or offset are replaced by the defaults, so the getters below are never
		// called on null.
		Extras extras = Optional.ofNullable(mExtras).orElse(Extras.DEFAULT);
		PageItemRect rect = Optional.ofNullable(extras.getRect()).orElse(PageItemRect.ZERO);
		PageItemOffset offset = Optional.ofNullable(extras.getOffset()).orElse(PageItemOffset.ZERO);
		// Rect values are narrowed to float and offsets rounded to int by Math.round, so 2.5 gives
		// 3 and -2.5 gives -2. For the style, a stored value of 13 (8|4|1) with only italic set
		// gives (13 & ~7) | 2 = 10. Null fonts pass through toProtocolFont as null.
		return new Text(
			(float)rect.getX(),
			(float)rect.getY(),
			Extras.Font.toProtocolFont(extras.getFont(Extras.FontKind.DEFAULT)),
			Extras.Font.toProtocolFont(extras.getFont(Extras.FontKind.BASE)),
			Extras.Font.toProtocolFont(extras.getFont(Extras.FontKind.ARABIC)),
			Extras.Font.toProtocolFont(extras.getFont(Extras.FontKind.CYRRILIC)),
			TextUtil.isRtl(direction) ? "RTL" : "LTR",
			(int)Math.round(offset.getX()),
			(int)Math.round(offset.getY()),
			(float)rect.getWidth(),
			(float)rect.getHeight(),
			direction,
			// keep the other style bits, replace bold (1), italic (2) and underline (4)
			(extras.getStyle() & ~7) |
			(isBold() ? 1 : 0) |
			(isItalic() ? 2 : 0) |
			(isUnderline() ? 4 : 0),
			extras.getRotation(),
			textAlignName.apply(mTextAlign),
			vertAlignName.apply(mVertAlign)
		);
	}

	/**
	 * Doubles are compared with !=, so 0.0 equals -0.0 but NaN never equals itself. Extras is
	 * compared with its own equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof FlipPageTextAttrs)) return false;
		FlipPageTextAttrs other = (FlipPageTextAttrs)obj;
		if(mTextSize != other.mTextSize) return false;
		if(mIsBold != other.mIsBold) return false;
		if(mIsItalic != other.mIsItalic) return false;
		if(mIsUnderline != other.mIsUnderline) return false;
		if(mLineSpaceFactor != other.mLineSpaceFactor) return false;
		if(!TextUtils.equals(mTextAlign, other.mTextAlign)) return false;
		if(!TextUtils.equals(mVertAlign, other.mVertAlign)) return false;
		if(!Objects.equals(mExtras, other.mExtras)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// mExtras is left out of the hash; equal instances still hash alike. Zero sizes are
		// normalized because equals treats 0.0 and -0.0 as equal.
		return Objects.hash(
			mTextSize == 0.0 ? 0.0 : mTextSize,
			mIsBold,
			mIsItalic,
			mIsUnderline,
			mLineSpaceFactor == 0.0 ? 0.0 : mLineSpaceFactor,
			mTextAlign,
			mVertAlign
		);
	}

	/**
	 * Returns this for a null item. Otherwise the style flags and horizontal alignment come from
	 * the item, while size, line spacing, vertical alignment and Extras are kept.
	 */
	public FlipPageTextAttrs withTextItem(TextItem textItem) {
		Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
		if(textItem == null)
			return this;
		Function<String, String> textAlignName = (align) -> {
			switch(stringOrEmpty.apply(align)) {
			case "left":
				return "left";
			case "right":
				return "right";
			default:
				return "center";
			}
		};
		return new FlipPageTextAttrs(
			mTextSize,
			textItem.isBold(),
			textItem.isItalic(),
			textItem.isUnderline(),
			mLineSpaceFactor,
			textAlignName.apply(textItem.getFontAlign()),
			mVertAlign,
			mExtras
		);
	}

	/**
	 * A null argument means "center". The same instance comes back when the name already matches,
	 * so callers can compare by reference to detect a change.
	 */
	public FlipPageTextAttrs withVertAlign(VertAlign vertAlign) {
		String vertAlignName = vertAlignName(vertAlign);
		if(TextUtils.equals(vertAlignName, mVertAlign))
			return this;
		return new FlipPageTextAttrs(
			mTextSize,
			mIsBold,
			mIsItalic,
			mIsUnderline,
			mLineSpaceFactor,
			mTextAlign,
			vertAlignName,
			mExtras
		);
	}

	@Override
	@NonNull
	public String toString() {
		return
			"{ " +
			"mTextSize: " + mTextSize +
			" mIsBold: " + mIsBold +
			" mIsItalic: " + mIsItalic +
			" mIsUnderline: " + mIsUnderline +
			" mLineSpaceFactor: " + mLineSpaceFactor +
			" mTextAlign:" + TextUtil.quote(mTextAlign) +
			" mVertAlign:" + TextUtil.quote(mVertAlign) +
			" mExtras: " + mExtras +
			" }";
	}

	/**
	 * all() builds a new array on each call, so callers may modify it freely.
	 */
	public enum TextAlign {
		CENTER,
		RIGHT,
		LEFT;
		public static TextAlign[] all() {
			return new TextAlign[]{
				CENTER,
				RIGHT,
				LEFT,
			};
		};
	};

	/**
	 * all() returns a fresh array in the same order as the constants.
	 */
	public enum VertAlign {
		ABOVE,
		BELOW,
		BOTTOM,
		CENTER,
		TOP;
		public static VertAlign[] all() {
			return new VertAlign[]{
				ABOVE,
				BELOW,
				BOTTOM,
				CENTER,
				TOP,
			};
		};
	};

	/**
	 * The fonts, rect and offset may be null, since the Font factories return null for missing
	 * sources. The readers below therefore check for null before use.
	 */
	public static class Extras implements Serializable {
		public static final Extras DEFAULT = new Extras(
			0,
			Font.EMPTY,
			Font.EMPTY,
			Font.EMPTY,
			Font.EMPTY,
			PageItemRect.ZERO,
			PageItemOffset.ZERO,
			null,
			0
		);

		private static final long serialVersionUID = 2L;

		@SerializedName("style")
		private final int mStyle;
		@SerializedName("font_base")
		private final Font mFontBase;
		@SerializedName("font_arabic")
		private final Font mFontArabic;
		@SerializedName("font_cyrillic")
		private final Font mFontCyrillic;
		@SerializedName("font_default")
		private final Font mFontDefault;
		@SerializedName("rect")
		private final PageItemRect mRect;
		@SerializedName("ofs")
		private final PageItemOffset mOffset;
		@SerializedName("direction")
		private final String mDirection;
		@SerializedName("rotation")
		private final double mRotation;

		/**
		 * A null direction is stored as "".
		 */
		public Extras(int style, Font fontBase, Font fontArabic, Font fontCyrillic, Font fontDefault, PageItemRect rect, PageItemOffset offset, String direction, double rotation) {
			Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
			mStyle = style;
			mFontBase = fontBase;
			mFontArabic = fontArabic;
			mFontCyrillic = fontCyrillic;
			mFontDefault = fontDefault;
			mRect = rect;
			mOffset = offset;
			mDirection = stringOrEmpty.apply(direction);
			mRotation = rotation;
		}

		public enum FontKind {
			BASE,
			ARABIC,
			CYRRILIC,
			DEFAULT;
			public static FontKind[] all() {
				return new FontKind[]{
					BASE,
					ARABIC,
					CYRRILIC,
					DEFAULT,
				};
			}
		}

		/**
		 * A null kind gives null, and so may any of the four font slots.
		 */
		public Font getFont(FontKind kind) {
			if(kind == null) return null;
			switch(kind) {
			case BASE: return mFontBase;
			case ARABIC: return mFontArabic;
			case CYRRILIC: return mFontCyrillic;
			case DEFAULT: return mFontDefault;
			default: return null;
			}
		}
		public PageItemOffset getOffset() {
			return mOffset;
		}
		public PageItemRect getRect() {
			return mRect;
		}
		public double getRotation() {
			return mRotation;
		}
		/**
		 * Has no matching hashCode override, which is why the outer hashCode leaves Extras out.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(!(obj instanceof Extras)) return false;
			Extras other = (Extras)obj;
			if(mStyle != other.mStyle) return false;
			if(!Objects.equals(mFontBase, other.mFontBase)) return false;
			if(!Objects.equals(mFontArabic, other.mFontArabic)) return false;
			if(!Objects.equals(mFontCyrillic, other.mFontCyrillic)) return false;
			if(!Objects.equals(mFontDefault, other.mFontDefault)) return false;
			if(!Objects.equals(mRect, other.mRect)) return false;
			if(!Objects.equals(mOffset, other.mOffset)) return false;
			if(!TextUtils.equals(mDirection, other.mDirection)) return false;
			if(mRotation != other.mRotation) return false;
			return true;
		}
		public int getStyle() {
			return mStyle;
		}
		/**
		 * Tries BASE, then DEFAULT, then every kind in declaration order (BASE, ARABIC, CYRRILIC,
		 * DEFAULT), returning the first non-null font. The repeats do no harm, since findFirst
		 * stops at the first hit. When all four are null the Optional is empty, and callers then
		 * use Font.EMPTY's size of 0.
		 */
		public Optional<Font> findFirstFont() {
			List<Stream<FontKind>> fontKindStreams;
			fontKindStreams = new ArrayList<>();
			// base and default fonts take precedence over the rest
			fontKindStreams.add(Stream.of(FontKind.BASE, FontKind.DEFAULT));
			fontKindStreams.add(Stream.of(FontKind.values()));
			return fontKindStreams
				.stream()
				.flatMap(Function.identity())
				.map(this::getFont)
				.filter(Objects::nonNull)
				.findFirst();
		}
		@Override
		@NonNull
		public String toString() {
			return
				"{ " +
				"mStyle:" + Integer.toString(mStyle, 16) +
				" mFontBase:" + mFontBase +
				" mFontArabic:" + mFontArabic +
				" mFontCyrillic:" + mFontCyrillic +
				" mFontDefault:" + mFontDefault +
				" mRect:" + mRect +
				" mOffset:" + mOffset +
				" mDirection:" + TextUtil.quote(mDirection) +
				" mRotation:" + mRotation +
				" }";
		}
		/**
		 * A font family name and a size kept as a double. A null family is stored as "".
		 */
		public static class Font implements Serializable {
			public static final Font EMPTY = new Font(
				null,
				0
			);

			private static final long serialVersionUID = 1L;

			@SerializedName("family")
			private final String mFamily;
			@SerializedName("size")
			private final double mSize;

			public Font(String family, double size) {
				Function<String, String> stringOrEmpty = (s) -> s != null ? s : "";
				mFamily = stringOrEmpty.apply(family);
				mSize = size;
			}

			/**
			 * A null resource font gives a null Font rather than EMPTY, and that leaves a null
			 * slot in Extras.
			 */
			public static Font fromResource(FlipPageFontResource.Font font) {
				if(font == null) return null;
				return new Font(
					font.getFontName(),
					font.getFontSize()
				);
			}

			/**
			 * Like fromResource, a null protocol font gives null.
			 */
			public static Font fromProtocol(BookTreeText.Font font) {
				if(font == null) return null;
				return new Font(
					font.getFontName(),
					font.getFontSize()
				);
			}

			/**
			 * Null-safe wrapper around toProtocol, used because Extras font slots can be null.
			 */
			public static BookTreeText.Font toProtocolFont(Font font) {
				if(font == null) return null;
				return font.toProtocol();
			}

			public double getSize() {
				return mSize;
			}
			/**
			 * The size is rounded to int for the protocol, so 11.5 becomes 12 and 11.4 becomes 11.
			 */
			public BookTreeText.Font toProtocol() {
				return new BookTreeText.Font(mFamily, (int)Math.round(mSize));
			}
			/**
			 * Family is compared as text and size with !=, so 0.0 and -0.0 sizes are equal.
			 */
			@Override
			public boolean equals(Object obj) {
				if(this == obj) return true;
				if(!(obj instanceof Font)) return false;
				Font other = (Font)obj;
				if(!TextUtils.equals(mFamily, other.mFamily)) return false;
				if(mSize != other.mSize) return false;
				return true;
			}
			@Override
			@NonNull
			public String toString() {
				return "{ mFamily:" + TextUtil.quote(mFamily) + " mSize:" + mSize + " }";
			}
		}
	}
}
