/*
 * Gson-bound bundle of per-design settings, reached through Design.getCustomSettings in the
 * catalog. The string fields, such as direction, density, layout and format_id, arrive raw and are
 * null when absent; nothing here parses or validates them. The four boolean switches read false
 * when their keys are missing. Every member is read-only through its getter.
 */
package il.co.eltevik.protocol.groupa;

public class CustomSettings {

    // ===== PRIVATE ===================================================================================================

    @com.google.gson.annotations.SerializedName("add_remove_pages_disable")
    private boolean addRemovePagesDisable;

    /**
     * The close and edit cover editor values are separate keys, each returned untouched with no
     * check on its content.
     */
    @com.google.gson.annotations.SerializedName("cover_editor_on_close")
    private String coverEditorOnClose;

    @com.google.gson.annotations.SerializedName("cover_editor_on_edit")
    private String coverEditorOnEdit;

    @com.google.gson.annotations.SerializedName("density")
    private String density;

    /**
     * Parsed independently of Theme.coverFamily in the catalog; nothing here checks that the two
     * agree.
     */
    @com.google.gson.annotations.SerializedName("cover_family")
    private String coverFamily;

    @com.google.gson.annotations.SerializedName("direction")
    private String direction;

    /**
     * Like addRemovePagesDisable, returned without inversion, so an absent key and an explicit
     * false read the same.
     */
    @com.google.gson.annotations.SerializedName("epilog_prolog_disable")
    private boolean epilogPrologDisable;

    @com.google.gson.annotations.SerializedName("format_id")
    private String formatId;

    @com.google.gson.annotations.SerializedName("icon")
    private String icon;

    @com.google.gson.annotations.SerializedName("layout")
    private String layout;

    @com.google.gson.annotations.SerializedName("album_theme")
    private String albumTheme;

    /**
     * The two skip flags are independent keys that both default to false when absent.
     */
    @com.google.gson.annotations.SerializedName("skip_book_style_step")
    private boolean skipBookStyleStep;

    @com.google.gson.annotations.SerializedName("skip_friend_start")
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
