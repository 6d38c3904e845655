package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;
import java.util.Optional;

/**
 * The payload is a single AppConfig.
 */
public class AppConfigResponse extends ProtocolResponse<AppConfigResponse.AppConfig> {

    /**
     * Both flags read false when unset. requireSignupFor may be null, so check it before reading
     * createAlbumBtnNext.
     */
    public static class SignupRequirement {
        @tj.c_2("block_old_without_album")
        private boolean blockOldWithoutAlbum;

        @SuppressWarnings("unused")
        @tj.c_2("require_signup_for")
        private AlbumCreationRequirement requireSignupFor;

        public boolean isBlockOldWithoutAlbum() {
            return blockOldWithoutAlbum;
        }

        public AlbumCreationRequirement getRequireSignupFor() {
            return requireSignupFor;
        }

        public static class AlbumCreationRequirement {
            @tj.c_2("create_album_btn_next")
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
        @tj.c_2("name")
        private String name;

        @tj.c_2("domain")
        private String domain;

        @tj.c_2("http")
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

    public static class PeltedorSettings {
        @tj.c_2("album_list")
        private PeltedorGroupConfig albumList;

        @SuppressWarnings("unused")
        @tj.c_2("theme_covers")
        private PeltedorGroupConfig themeCovers;

        @SuppressWarnings("unused")
        @tj.c_2("theme_covers_haggadah")
        private PeltedorGroupConfig themeCoversHaggadah;

        @tj.c_2("gppicker")
        private PeltedorGroupConfig gppicker;

        @SuppressWarnings("unused")
        @tj.c_2("theme_categories")
        private PeltedorGroupConfig themeCategories;

        /**
         * Boxed, so it can be null when absent. isPeltedorEnabled unboxes it directly.
         */
        @tj.c_2("enabled")
        private Boolean enabled;

        /**
         * Each group config may be null independently; nothing here supplies a default.
         */
        @tj.c_2("book_editor")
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

        public Boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Every field here may be null. enabled is boxed and is never consulted by isPeltedorEnabled.
     */
    public static class PeltedorGroupConfig {
        @tj.c_2("group")
        private String group;

        @tj.c_2("story")
        private String story;

        @SuppressWarnings("unused")
        @tj.c_2("token")
        private String token;

        @SuppressWarnings("unused")
        @tj.c_2("enabled")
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
     * Primitive flags read false and editorPollInterval reads 0 when unset. Callers must handle a
     * poll interval of 0 themselves.
     */
    public static class AppConfig {
        @tj.c_2("google_photos")
        private String googlePhotos;

        @SuppressWarnings("unused")
        @tj.c_2("field_languages")
        private ArrayList<LanguageRanges> fieldLanguages;

        @SuppressWarnings("unused")
        @tj.c_2("texts_languages")
        private ArrayList<LanguageRanges> textsLanguages;

        @tj.c_2("show_present")
        private boolean showPresent;

        @tj.c_2("show_accessibility_standalone")
        private boolean showAccessibilityStandalone;

        @tj.c_2("show_orderlist_standalone")
        private boolean showOrderlistStandalone;

        @SuppressWarnings("unused")
        @tj.c_2("show_spread_editor")
        private boolean showSpreadEditor;

        @tj.c_2("orderlist_uri")
        private String orderlistUri;

        @tj.c_2("editor_poll_interval")
        private int editorPollInterval;

        @SuppressWarnings("unused")
        @tj.c_2("whatsapp_uri")
        private String whatsappUri;

        @SuppressWarnings("unused")
        @tj.c_2("feedback")
        private String feedback;

        @SuppressWarnings("unused")
        @tj.c_2("checkout")
        private String checkout;

        /**
         * May be null when absent. Unlike the language lists, getDomains has no empty fallback.
         */
        @tj.c_2("domains")
        private ArrayList<DomainInfo> domains;

        @SuppressWarnings("unused")
        @tj.c_2("peltedor")
        private PeltedorSettings peltedor;

        /**
         * This is independent of the gppicker entry inside peltedor. Neither one falls back to the
         * other here.
         */
        @SuppressWarnings("unused")
        @tj.c_2("peltedor_gppicker")
        private PeltedorGroupConfig peltedorGppicker;

        @SuppressWarnings("unused")
        @tj.c_2("peltedor_group_id")
        private String peltedorGroupId;

        /**
         * isPeltedorEnabled reads only peltedor, never this flag or peltedorGroupId.
         */
        @SuppressWarnings("unused")
        @tj.c_2("showPeltedor")
        private boolean showPeltedor;

        @SuppressWarnings("unused")
        @tj.c_2("hide_delete_account")
        private boolean hideDeleteAccount;

        @tj.c_2("delete_account_api_v2")
        private boolean deleteAccountApiV2;

        @tj.c_2("delete_album_api_v2")
        private boolean deleteAlbumApiV2;

        /**
         * May be null, so check it before calling isBlockOldWithoutAlbum.
         */
        @tj.c_2("anonymous")
        private SignupRequirement anonymous;

        @tj.c_2("show_calendar")
        private boolean showCalendar;

        @tj.c_2("show_instagram")
        private boolean showInstagram;

        @tj.c_2("show_facebook")
        private boolean showFacebook;

        /**
         * Both are kept as raw strings; nothing here splits or compiles them.
         */
        @tj.c_2("char_filter")
        private String charFilter;

        @tj.c_2("char_filter_fields")
        private String charFilterFields;

        // ui
        @tj.c_2("showScreen")
        private boolean showScreen;

        @tj.c_2("showAdvert")
        private boolean showAdvert;

        // license
        @tj.c_2("licenseVersion")
        private String licenseVersion;

        /**
         * Each product has a list flag and a standalone flag, read independently. Neither one
         * implies the other.
         */
        @tj.c_2("booksPriceList")
        private boolean booksPriceList;

        @tj.c_2("booksPriceListStandalone")
        private boolean booksPriceListStandalone;

        @tj.c_2("tilesPriceList")
        private boolean tilesPriceList;

        @tj.c_2("tilesPriceListStandalone")
        private boolean tilesPriceListStandalone;

        @tj.c_2("calendarsPriceList")
        private boolean calendarsPriceList;

        @tj.c_2("calendarsPriceListStandalone")
        private boolean calendarsPriceListStandalone;

        @tj.c_2("haggadotPriceList")
        private boolean haggadotPriceList;

        @tj.c_2("haggadotPriceListStandalone")
        private boolean haggadotPriceListStandalone;

        @tj.c_2("mosaicPriceList")
        private boolean mosaicPriceList;

        @tj.c_2("mosaicPriceListStandalone")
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
         * Guards against a null peltedor, but when peltedor is present its enabled must be set. A
         * null Boolean throws NullPointerException on unboxing.
         */
        public boolean isPeltedorEnabled() {
            return (peltedor != null) && peltedor.getEnabled();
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

        /**
         * Never returns null. An absent list yields a new empty list on each call, so anything
         * added to it is not kept.
         */
        public ArrayList<LanguageRanges> getTextsLanguages() {
            return Optional.ofNullable(textsLanguages).orElseGet(ArrayList::new);
        }

        public ArrayList<LanguageRanges> getFieldLanguages() {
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

        /**
         * Inverts hideDeleteAccount, so the account deletion option is visible when the value is
         * unset.
         */
        public boolean isDeleteAccountVisible() {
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
