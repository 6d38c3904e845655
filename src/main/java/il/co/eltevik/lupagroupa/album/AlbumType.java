/*
 * Converts album type names to and from enum constants and gives each type its folder name. parse
 * returns REGULAR for any unmatched or null code, so it never returns null.
 */
package il.co.eltevik.lupagroupa.album;

public enum AlbumType {
    REGULAR,
    HAGGADAH,
    MINI_LUPA;

    public static AlbumType parse(String codeName) {
        if ("HAGGADAH".equals(codeName)) {
            return HAGGADAH;
        } else if ("MINI_LUPA".equals(codeName)) {
            return MINI_LUPA;
        }
        return REGULAR;
    }

    public static String getFolderName(AlbumType albumType) {
        // A null albumType makes this switch throw NullPointerException; the default branch is
        // never reached for null.
        switch (albumType) {
            case HAGGADAH:
                return "haggadah";
            case MINI_LUPA:
                return "minilupa";
            case REGULAR:
            default:
                return "books";
        }
    }
    /**
     * Returns the exact string parse matches, so parse(toConstantName(t)) gives back t for every
     * constant.
     */
    public static String toConstantName(AlbumType albumType) {
        switch (albumType) {
            case HAGGADAH:
                return "HAGGADAH";
            case MINI_LUPA:
                return "MINI_LUPA";
            case REGULAR:
            default:
                return "REGULAR";
        }
    }
}
