package il.co.eltevik.protocol.groupa;

/**
 * Holds read-only settings. There are no setters or constructor, so each String stays null and
 * each boolean stays false until the private fields are assigned.
 */
public class CustomSettings {

    // ===== PRIVATE ===================================================================================================

    @tj.c_2("add_remove_pages_disable")
    private boolean addRemovePagesDisable;

    @tj.c_2("cover_editor_on_close")
    private String coverEditorOnClose;

    @tj.c_2("cover_editor_on_edit")
    private String coverEditorOnEdit;

    @tj.c_2("density")
    private String density;

    @tj.c_2("cover_family")
    private String coverFamily;

    @tj.c_2("direction")
    private String direction;

    @tj.c_2("epilog_prolog_disable")
    private boolean epilogPrologDisable;

    @tj.c_2("format_id")
    private String formatId;

    @tj.c_2("icon")
    private String icon;

    @tj.c_2("layout")
    private String layout;

    @tj.c_2("album_theme")
    private String albumTheme;

    @tj.c_2("skip_book_style_step")
    private boolean skipBookStyleStep;

    /**
     * The four flags are primitives, so an absent value cannot be told apart from an explicit
     * false.
     */
    @tj.c_2("skip_friend_start")
    private boolean skipFriendStart;

    // ===== PUBLIC ====================================================================================================

    public String getCoverEditorOnClose() {
        return coverEditorOnClose;
    }

    public String getCoverEditorOnEdit() {
        return coverEditorOnEdit;
    }

    public String getDensity() {
        return density;
    }

    public String getCoverFamily() {
        return coverFamily;
    }

    public String getDirection() {
        return direction;
    }

    public String getFormatId() {
        return formatId;
    }

    public String getIcon() {
        return icon;
    }

    public String getLayout() {
        return layout;
    }

    public String getAlbumTheme() {
        return albumTheme;
    }

    public boolean isAddRemovePagesDisable() {
        return addRemovePagesDisable;
    }

    public boolean isEpilogPrologDisable() {
        return epilogPrologDisable;
    }

    public boolean isSkipBookStyleStep() {
        return skipBookStyleStep;
    }

    public boolean isSkipFriendStart() {
        return skipFriendStart;
    }

}
