package il.co.eltevik.image;

import tj.c_2;

/**
 * Keep each annotated string when renaming a constant. The string for LUPA_PERSONAL_DATE also ends
 * in "date".
 */
public enum ImageSource {
    @c_2("none")
    NONE,
    @c_2("gallery")
    GALLERY,
    @c_2("picasa")
    PICASA,
    @c_2("lupa_personal_date")
    LUPA_PERSONAL_DATE,
    @c_2("design_tiles")
    DESIGN_TILES,
    @c_2("instagram")
    INSTAGRAM,
    @c_2("text_page")
    TEXT_PAGE
}
