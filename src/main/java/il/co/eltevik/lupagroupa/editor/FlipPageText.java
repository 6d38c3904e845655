/*
 * A mutable text value that pairs a string with its formatting attributes and is serializable for
 * Gson. Factories build it from plain strings, editor text items or protocol book-tree text, and
 * the conversion methods turn it back into those forms. Wherever the attributes are null, the
 * conversions fall back to FlipPageTextAttrs.DEFAULT, so a partly filled instance can still be
 * exported.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

public class FlipPageText implements Serializable {
    private static final long serialVersionUID = 1;
    @SerializedName(value="text") private String mText;
    @SerializedName(value="attrs") private FlipPageTextAttrs mAttrs;

    public FlipPageText(String text, FlipPageTextAttrs attrs) {
        mText = text;
        mAttrs = attrs;
    }

    /**
     * Leaves both fields null, which the conversion methods tolerate through DEFAULT.
     */
    public FlipPageText() {

    }

    /**
     * Shares the same attrs object with the source, so mutating the attrs affects both instances.
     */
    public FlipPageText(FlipPageText text) {
        mText = text.mText;
        mAttrs = text.mAttrs;
    }

    /**
     * Returns null for empty text or a missing font. The horizontal alignment is derived from the
     * text itself through textAlignForDirection.
     */
    public static FlipPageText create(String text, FlipPageFontResource font, FlipPageTextAttrs.VertAlign valign) {
        if (TextUtils.isEmpty(text)) return null;
        if (font == null) return null;

        return new FlipPageText(
                text,
                FlipPageTextAttrs.fromFontResource(font, FlipPageTextAttrs.textAlignForDirection(text), valign)
        );
    }

    public static FlipPageText fromTextItem(TextItem textItem, FlipPageFontResource font) {
        if (textItem == null || TextUtils.isEmpty(textItem.getText())) return null;
        if (font == null) return null;

        return new FlipPageText(textItem.getText(), FlipPageTextAttrs.fromTextItem(textItem, font));
    }

    /**
     * The text string becomes null when the protocol text is absent. The attributes are still
     * built from that possibly null Text and from the outer book-tree text.
     */
    public static FlipPageText fromBookTreeText(BookTreeV3.BookTreeText bookTreeText) {
        if (bookTreeText == null) return null;
        return new FlipPageText(
                Optional.ofNullable(bookTreeText.getText()).map(BookTreeV3.BookTreeText.Text::getTextString).orElse(null),
                FlipPageTextAttrs.fromBookTreeText(bookTreeText.getText(), bookTreeText));
    }

    public static FlipPageText fromProtoText(BookTreeV3.BookTreeText.Text text) {
        if (text == null) return null;
        return new FlipPageText(text.getTextString(), FlipPageTextAttrs.fromProtocolText(text, null, null));
    }

    public static BookTreeV3.BookTreeText.Text extractProtoText(FlipPageText pageText) {
        if (pageText == null) return null;
        return pageText.toProtoText();
    }

    /**
     * Returns a new instance and leaves this one unchanged. It requires non-null attrs, because
     * mAttrs is dereferenced without a fallback.
     */
    public FlipPageText withTextItem(TextItem textItem) {
        if (textItem == null) return this;
        return new FlipPageText(textItem.getText(), mAttrs.withTextItem(textItem));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlipPageText)) return false;
        FlipPageText textObj = (FlipPageText) o;

        if (!TextUtils.equals(mText, textObj.mText)) return false;

        return Objects.equals(mAttrs, textObj.mAttrs);
    }

    @Override
    public int hashCode() {
        // Hashes only the text, which stays consistent with equals because equal objects always
        // have equal text.
        return Objects.hashCode(mText);
    }

    public FlipPageTextAttrs getAttrs() {
        return mAttrs;
    }

    public String getText() {
        return mText;
    }

    public void setAttrs(FlipPageTextAttrs attrs) {
        mAttrs = attrs;
    }

    public void setText(String text) {
        mText = text;
    }

    public TextItem toTextItem() {
        // Falls back to the default attributes when none are set, then overwrites the item's text
        // with mText.
        final TextItem r = Optional.ofNullable(mAttrs).orElse(FlipPageTextAttrs.DEFAULT).toTextItem();
        r.setText(mText);
        return r;
    }

    public BookTreeV3.BookTreeText toBookTreeText(int fontId) {
        return Optional.ofNullable(mAttrs).orElse(FlipPageTextAttrs.DEFAULT).toBookTreeText(mText, fontId);
    }

    public BookTreeV3.BookTreeText.Text toProtoText() {
        return Optional.ofNullable(mAttrs).orElse(FlipPageTextAttrs.DEFAULT).toProtocolText(mText);
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mText:" + TextUtil.quote(mText) + " mAttrs: " + mAttrs + " }";
    }
}
