package album.images;

/**
 * A styled label the album list's listener supplies for a row's status or stories subtitle: the
 * text, its colour, its size in dp and whether it is bold.
 */
public class LabelStyle {
    private final String text;
    private final int textColor;
    private final float textSize;
    private final boolean bold;

    public LabelStyle(String text, int textColor, float textSize, boolean bold) {
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.bold = bold;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }
}
