/*
 * Gson-bound model of the application configuration payload, whose response type is bound to
 * AppConfig; each field maps one JSON key through SerializedName and is read back through a
 * getter. SignupRequirement, DomainInfo, PeltedorSettings and PeltedorGroupConfig hold the grouped
 * sub-objects, and PeltedorSettings holds several PeltedorGroupConfig entries. Keys missing from
 * the JSON leave primitive flags at false or 0 and references at null, because Gson leaves
 * unmatched fields at their Java defaults. Only the two language-list getters and
 * isPeltedorEnabled put a value in place of a missing one. None of the types has setters.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;
import java.util.Optional;

/**
 * The generic argument binds this response type to the AppConfig payload.
 */
public class AppConfigResponse extends ProtocolResponse<AppConfigResponse.AppConfig> {

    /**
     * Parsed from AppConfig's anonymous key; an absent block_old_without_album reads false and an
     * absent require_signup_for leaves requireSignupFor null, so check getRequireSignupFor for
     * null before reading its flag.
     */
    public static class SignupRequirement {
        @com.google.gson.annotations.SerializedName("block_old_without_album")
        private boolean blockOldWithoutAlbum;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("require_signup_for")
        private AlbumCreationRequirement requireSignupFor;

        public boolean isBlockOldWithoutAlbum() {
            return blockOldWithoutAlbum;
        }

        public AlbumCreationRequirement getRequireSignupFor() {
            return requireSignupFor;
        }

        /**
         * Nested object under require_signup_for with a single flag that stays false when its key
         * is absent.
         */
        public static class AlbumCreationRequirement {
            @com.google.gson.annotations.SerializedName("create_album_btn_next")
            private boolean createAlbumBtnNext;

            public boolean isCreateAlbumBtnNext() {
                return createAlbumBtnNext;
            }
        }
    }

    /**
     * Contains info regarding domains
     */
    public static class DomainInfo {
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("name")
        private String name;

        /**
         * domain and the http flag come from separate keys, and nothing here joins them into an
         * address.
         */
        @com.google.gson.annotations.SerializedName("domain")
        private String domain;

        @com.google.gson.annotations.SerializedName("http")
        private boolean http;

        public String getDomain() {
            return domain;
        }

        public String getName() {
            return name;
        }

        public boolean isHttp() {
            return http;
        }
    }

    /**
     * Groups PeltedorGroupConfig entries under the peltedor key; each entry is parsed on its own
     * and any of them is null when its key is missing, and the getters return those nulls
     * unchanged.
     */
    public static class PeltedorSettings {
        @com.google.gson.annotations.SerializedName("album_list")
        private PeltedorGroupConfig albumList;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("theme_covers")
        private PeltedorGroupConfig themeCovers;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("theme_covers_haggadah")
        private PeltedorGroupConfig themeCoversHaggadah;

        @com.google.gson.annotations.SerializedName("gppicker")
        private PeltedorGroupConfig gppicker;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("theme_categories")
        private PeltedorGroupConfig themeCategories;

        /**
         * Boxed, so it can be null when absent. isPeltedorEnabled reads null as false.
         */
        @com.google.gson.annotations.SerializedName("enabled")
        private Boolean enabled;

        @com.google.gson.annotations.SerializedName("book_editor")
        private PeltedorGroupConfig bookEditor;

        public PeltedorGroupConfig getAlbumList() {
            return albumList;
        }

        public PeltedorGroupConfig getBookEditor() {
            return bookEditor;
        }

        public PeltedorGroupConfig getGppicker() {
            return gppicker;
        }

        public PeltedorGroupConfig getThemeCategories() {
            return themeCategories;
        }

        public PeltedorGroupConfig getThemeCovers() {
            return themeCovers;
        }

        public PeltedorGroupConfig getThemeCoversHaggadah() {
            return themeCoversHaggadah;
        }

        /**
         * Returns the boxed value, possibly null; unboxing it directly would throw on null, which
         * isPeltedorEnabled avoids.
         */
        public Boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Every field here may be null. enabled is boxed and is never consulted by isPeltedorEnabled.
     */
    public static class PeltedorGroupConfig {
        @com.google.gson.annotations.SerializedName("group")
        private String group;

        @com.google.gson.annotations.SerializedName("story")
        private String story;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("token")
        private String token;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("enabled")
        private Boolean enabled;

        public String getGroup() {
            return group;
        }

        public String getStory() {
            return story;
        }

        public String getToken() {
            return token;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Root payload; Gson fills it key by key, so a key the server renames is not an error and
     * leaves the matching field at its default.
     */
    public static class AppConfig {
        @com.google.gson.annotations.SerializedName("google_photos")
        private String googlePhotos;

        /**
         * Null when field_languages is absent; getFieldLanguages returns a new empty list in that
         * case.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("field_languages")
        private ArrayList<LanguageRanges> fieldLanguages;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("texts_languages")
        private ArrayList<LanguageRanges> textsLanguages;

        /**
         * The show_* flags are plain booleans that read false unless the server sends true for
         * them.
         */
        @com.google.gson.annotations.SerializedName("show_present")
        private boolean showPresent;

        @com.google.gson.annotations.SerializedName("show_accessibility_standalone")
        private boolean showAccessibilityStandalone;

        @com.google.gson.annotations.SerializedName("show_orderlist_standalone")
        private boolean showOrderlistStandalone;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("show_spread_editor")
        private boolean showSpreadEditor;

        /**
         * Returned exactly as sent, null when absent; no URI parsing happens here.
         */
        @com.google.gson.annotations.SerializedName("orderlist_uri")
        private String orderlistUri;

        /**
         * 0 when the key is absent; returned as is, with no unit conversion or minimum applied.
         */
        @com.google.gson.annotations.SerializedName("editor_poll_interval")
        private int editorPollInterval;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("whatsapp_uri")
        private String whatsappUri;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("feedback")
        private String feedback;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("checkout")
        private String checkout;

        /**
         * Null when domains is absent; unlike the language lists, getDomains has no empty-list
         * fallback.
         */
        @com.google.gson.annotations.SerializedName("domains")
        private ArrayList<DomainInfo> domains;

        /**
         * The only object isPeltedorEnabled reads; null when the key is absent, and getPeltedor
         * returns it without a check.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("peltedor")
        private PeltedorSettings peltedor;

        /**
         * This is independent of the gppicker entry inside peltedor. Neither one falls back to the
         * other here.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("peltedor_gppicker")
        private PeltedorGroupConfig peltedorGppicker;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("peltedor_group_id")
        private String peltedorGroupId;

        /**
         * isPeltedorEnabled reads only peltedor, never this flag or peltedorGroupId.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("showPeltedor")
        private boolean showPeltedor;

        /**
         * Exposed only inverted, through isDeleteAccountVisible.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("hide_delete_account")
        private boolean hideDeleteAccount;

        /**
         * The two api_v2 flags are separate keys, read independently of each other and of
         * hide_delete_account.
         */
        @com.google.gson.annotations.SerializedName("delete_account_api_v2")
        private boolean deleteAccountApiV2;

        @com.google.gson.annotations.SerializedName("delete_album_api_v2")
        private boolean deleteAlbumApiV2;

        /**
         * Null when the anonymous key is absent; getAnonymous returns that null as is.
         */
        @com.google.gson.annotations.SerializedName("anonymous")
        private SignupRequirement anonymous;

        @com.google.gson.annotations.SerializedName("show_calendar")
        private boolean showCalendar;

        @com.google.gson.annotations.SerializedName("show_instagram")
        private boolean showInstagram;

        @com.google.gson.annotations.SerializedName("show_facebook")
        private boolean showFacebook;

        /**
         * charFilter and charFilterFields arrive as two separate strings and are returned raw;
         * nothing here parses them or pairs them up.
         */
        @com.google.gson.annotations.SerializedName("char_filter")
        private String charFilter;

        @com.google.gson.annotations.SerializedName("char_filter_fields")
        private String charFilterFields;

        // ui
        @com.google.gson.annotations.SerializedName("showScreen")
        private boolean showScreen;

        @com.google.gson.annotations.SerializedName("showAdvert")
        private boolean showAdvert;

        // license
        @com.google.gson.annotations.SerializedName("licenseVersion")
        private String licenseVersion;

        /**
         * Each product kind has a PriceList and a PriceListStandalone flag; the two are read
         * independently and neither is derived from the other.
         */
        @com.google.gson.annotations.SerializedName("booksPriceList")
        private boolean booksPriceList;

        @com.google.gson.annotations.SerializedName("booksPriceListStandalone")
        private boolean booksPriceListStandalone;

        @com.google.gson.annotations.SerializedName("tilesPriceList")
        private boolean tilesPriceList;

        @com.google.gson.annotations.SerializedName("tilesPriceListStandalone")
        private boolean tilesPriceListStandalone;

        @com.google.gson.annotations.SerializedName("calendarsPriceList")
        private boolean calendarsPriceList;

        @com.google.gson.annotations.SerializedName("calendarsPriceListStandalone")
        private boolean calendarsPriceListStandalone;

        @com.google.gson.annotations.SerializedName("haggadotPriceList")
        private boolean haggadotPriceList;

        @com.google.gson.annotations.SerializedName("haggadotPriceListStandalone")
        private boolean haggadotPriceListStandalone;

        @com.google.gson.annotations.SerializedName("mosaicPriceList")
        private boolean mosaicPriceList;

        @com.google.gson.annotations.SerializedName("mosaicPriceListStandalone")
        private boolean mosaicPriceListStandalone;

        public boolean isShowInstagram() {
            return showInstagram;
        }

        public boolean isMosaicPriceList() {
            return mosaicPriceList;
        }

        public boolean isMosaicPriceListStandalone() {
            return mosaicPriceListStandalone;
        }

        public boolean isShowOrderlistStandalone() {
            return showOrderlistStandalone;
        }

        public boolean isShowPresent() {
            return showPresent;
        }

        public boolean isShowScreen() {
            return showScreen;
        }

        public boolean isShowSpreadEditor() {
            return showSpreadEditor;
        }

        /**
         * Guards against a null peltedor. When peltedor is present but its enabled is unset, this
         * returns false.
         */
        public boolean isPeltedorEnabled() {
            // Boolean.TRUE.equals compares without unboxing, so a null enabled cannot throw; the
            // null check on peltedor must come first, since getEnabled is called on it.
            return (peltedor != null) && Boolean.TRUE.equals(peltedor.getEnabled());
        }

        public boolean isTilesPriceList() {
            return tilesPriceList;
        }

        public boolean isTilesPriceListStandalone() {
            return tilesPriceListStandalone;
        }

        public SignupRequirement getAnonymous() {
            return anonymous;
        }

        public ArrayList<DomainInfo> getDomains() {
            return domains;
        }

        public String getCharFilter() {
            return charFilter;
        }

        public String getCharFilterFields() {
            return charFilterFields;
        }

        public ArrayList<LanguageRanges> getTextsLanguages() {
            // A missing list gives a new ArrayList on each call, so items added to it are lost; a
            // present list is returned itself, so edits to it stay in this config.
            return Optional.ofNullable(textsLanguages).orElseGet(ArrayList::new);
        }

        public ArrayList<LanguageRanges> getFieldLanguages() {
            // Same fallback as getTextsLanguages, applied to the field_languages key.
            return Optional.ofNullable(fieldLanguages).orElseGet(ArrayList::new);
        }

        public String getCheckout() {
            return checkout;
        }

        public int getEditorPollInterval() {
            return editorPollInterval;
        }

        public String getFeedback() {
            return feedback;
        }


        public String getGooglePhotos() {
            return googlePhotos;
        }

        public String getOrderlistUri() {
            return orderlistUri;
        }

        public PeltedorSettings getPeltedor() {
            return peltedor;
        }

        public String getWhatsappUri() {
            return whatsappUri;
        }

        public boolean isDeleteAccountApiV2() {
            return deleteAccountApiV2;
        }

        public boolean isDeleteAlbumApiV2() {
            return deleteAlbumApiV2;
        }

        public boolean isShowAccessibilityStandalone() {
            return showAccessibilityStandalone;
        }

        public boolean isShowAdvert() {
            return showAdvert;
        }

        public boolean isBooksPriceList() {
            return booksPriceList;
        }

        public boolean isBooksPriceListStandalone() {
            return booksPriceListStandalone;
        }

        public boolean isShowCalendar() {
            return showCalendar;
        }

        public boolean isCalendarsPriceList() {
            return calendarsPriceList;
        }

        public boolean isCalendarsPriceListStandalone() {
            return calendarsPriceListStandalone;
        }

        public boolean isDeleteAccountVisible() {
            // Inverts the stored flag: hide_delete_account true gives false, while false or an
            // absent key gives true.
            return !hideDeleteAccount;
        }

        public boolean isShowFacebook() {
            return showFacebook;
        }

        public boolean isHaggadotPriceList() {
            return haggadotPriceList;
        }

        public boolean isHaggadotPriceListStandalone() {
            return haggadotPriceListStandalone;
        }
    }
}
