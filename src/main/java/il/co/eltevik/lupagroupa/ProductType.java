/*
 * Lists five product kinds: album, haggadah, calendar, tile and mosaic.
 */
package il.co.eltevik.lupagroupa;

public enum ProductType {

    ALBUM,

    HAGGADAH,

    CALENDAR,

    TILE,

    MOSAIC;
}
