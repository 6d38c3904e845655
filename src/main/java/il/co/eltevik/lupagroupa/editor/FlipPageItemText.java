/*
 * Represents a text item on a page: its content and the text box that frames it, plus the
 * inherited border and background. Items come from bare content, from a chosen frame resource with
 * new text, from a BookTreeV3 folder and text record, or as copies. toBookTreeText writes the
 * content alone, while toBookTreeFolder writes the item's placement together with the text box and
 * renames spine text to a title.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class FlipPageItemText extends FlipPageItem implements Serializable {
    private static final long serialVersionUID = 22;

    // simple text
    @SerializedName("content")
    private FlipPageText mContent;

    // text box
    @SerializedName("text_box")
    private FlipPageTextBox mTextBox;

    /**
     * Only the content is set here; the text box stays null until setTextBox is called, and
     * toBookTreeFolder needs it.
     */
    public FlipPageItemText (FlipPageText content) {
        mContent = content;
    }

    // copy constructor
    public FlipPageItemText(FlipPageItemText source) {
        super(source);
        // The content is copied into a new FlipPageText, while the text box object is shared with
        // the source item.
        mContent = new FlipPageText(source.mContent);
        mTextBox = source.mTextBox;
    }

    // new layout
    public FlipPageItemText(String newText, FlipPageResource.FrameResource frame, FlipPageFontResource otherFontStack) {

        // New layout text is centred vertically, whereas image captions are created
        // bottom-aligned.
        mContent = FlipPageText.create(newText,
                otherFontStack,
                FlipPageTextAttrs.VertAlign.CENTER
        );

        // based on selected frame -- copy definitions
        mTextBox = frame.getTextBox();
        // Border and background also come from the chosen frame, replacing the inherited ones.
        mBorder = frame.getBorderTextContainer();
        mBackground = frame.getTextBackground();
    }

    // new book tree
    public FlipPageItemText(BookTreeV3.BookTreeFolder treeFolder, EditorBookData bookData,
            BookTreeV3.BookTreeText protoText, PageItemRect absRect, boolean rightSide, int index) {
        super(treeFolder, bookData, absRect, rightSide, index);

        mContent = FlipPageText.fromBookTreeText(protoText);
        // Unlike image captions, no null check is made on the folder's text box before it is
        // built.
        mTextBox = new FlipPageTextBox(treeFolder.getTextBoxFrame(), treeFolder.getTextBox());
    }

    // ----- convenience -----

    @Override
    public boolean isTextInLayout() {
        // TextUtils.equals also accepts a null type and gives false for it.
        return TextUtils.equals("TEXT_IN_LAYOUT_TYPE", getType());
    }

    // ----- clone -----

    @Override
    public FlipPageItemText clone() {
        // Copies through the copy constructor, so the content is duplicated while the text box is
        // shared.
        return new FlipPageItemText(this);
    }

    // ----- equals -----
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlipPageItemText)) {
            return false;
        }
        FlipPageItemText other = (FlipPageItemText) o;

        if (!Objects.equals(mContent, other.mContent)) {
            return false;
        }
        if (!Objects.equals(mTextBox, other.mTextBox)) {
            return false;
        }

        return true;
    }

    // ------ conversions ------

    public BookTreeV3.BookTreeText toBookTreeText() {

        // Integer.parseInt throws NumberFormatException for a non-numeric id, and mContent must be
        // non-null.
        int id = Integer.parseInt(getId());

        // just text
        return mContent.toBookTreeText(id);
    }

    public FlipPageText getContent() {
        return mContent;
    }

    @Override
    public BookTreeV3.BookTreeFolder toBookTreeFolder(PageItemRect rect, boolean rightSide, int index) {

        PageItemRect absRect = toAbsoluteRect(rect);

        ArrayList<BookTreeV3.BookTreeFolder> children =
                FlipPageItem.toBookTreeFolders(absRect, getPageItems(), rightSide, index);

        // single text

        // spine text is written out as a title
        String type = getType();
        if (type.equals("TEXT_SPINE_TYPE")) {
            type = "TITLE_TYPE";
        }

        // mTextBox must be set, because both its border and its protocol text box are written
        // here.
        return new BookTreeV3.BookTreeFolder(Integer.parseInt(getId())
                , type
                , getLayoutId()
                , isLocked()
                , toPivot(absRect)
                , getSizeString()
                , getRotation()
                , getPivotType()
                , FlipPageBackground.toBookTreeBackground(mBackground)
                , mTextBox.toProtocolBorder()
                , mTextBox.toProtocol()
                , FlipPageBorder.toProtocol(mBorder)
                , isHideText()
                , children);
    }

    // ----- setters -----

    public void setContent(FlipPageText text) {
        mContent = text;
    }

    // ----- textbox handling -----

    public FlipPageTextBox getTextBox() {
        return mTextBox;
    }

    /**
     * Stored by reference, so later changes to the passed box show in this item.
     */
    public void setTextBox(FlipPageTextBox textBox) {
        mTextBox = textBox;
    }
}
