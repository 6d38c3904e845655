package il.co.eltevik.lupagroupa.gallery;

/**
 * One month's block in the sectioned gallery: its title row's adapter position and the index of its
 * first image in the full image list.
 */
public class DateSection {
    private final int year;
    private final int month;
    private final int headerPosition;
    private final int imageOffset;

    public DateSection(int year, int month, int headerPosition, int imageOffset) {
        this.year = year;
        this.month = month;
        this.headerPosition = headerPosition;
        this.imageOffset = imageOffset;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getHeaderPosition() {
        return headerPosition;
    }

    public int getImageOffset() {
        return imageOffset;
    }
}
