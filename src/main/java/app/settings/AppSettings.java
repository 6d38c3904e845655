/*
 * Keeps the app's persisted settings in the default SharedPreferences. It offers plain getters and
 * setters for account, token and service credentials, plus many typed flag objects, each tied to
 * one key. Each flag is an inner object bound to this AppSettings: on construction it adds itself
 * to flagList, and it reads and writes its key through static helpers that forward to prefs. A
 * flag's stored value comes from getValue, while resolveDefault or resolveEnabled choose between a
 * paired remote flag (while a switch flag is on) and a fixed fallback. Enum and JSON flags store a
 * string that each subclass's deserialize turns back into a value. The constructor migrates an old
 * license key, removes obsolete keys and clears the read license version.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import il.co.eltevik.lupagroupa.AnonymousRole;
import il.co.eltevik.lupagroupa.CharFilterPool;
import il.co.eltevik.lupagroupa.FeedbackKind;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.LicenseInfo;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.account.DeleteAccountFragment;
import il.co.eltevik.lupagroupa.account.ProfileFlowKind;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import il.co.eltevik.lupagroupa.gallery.GalleryImage;
import il.co.eltevik.lupagroupa.gallery.GooglePhotosMode;
import il.co.eltevik.lupagroupa.gallery.UploadImagesFlow;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.lupagroupa.theme.ThemeApiKind;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.view.CropImageGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The Context is used only to reach the default SharedPreferences; flags cache nothing, so every
 * getValue goes to prefs again.
 */
@SuppressWarnings("WeakerAccess")
public class AppSettings {
  /**
   * The string, not the constant's name, is the key saved in prefs, so editing one of these
   * strings leaves values saved under the old string unread.
   */
  private static final String KEY_DEBUG_SALE_SETTINGS_ENABLED = "KEY_DEBUG_SALE_SETTINGS_ENABLED";
  private static final String KEY_FLIPBOOK_NEW = "KEY_FLIPBOOK_NEW ";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_USER_EMAIL = "userEmail";
  private static final String KEY_USER_ID = "userId";
  private static final String KEY_IS_USER_WAS_LOGIN = "isUserWasLogin";
  private static final String KEY_USER_LAST_NAME = "userLastName";
  private static final String KEY_USER_NAME = "userName";
  private static final String KEY_VERSION = "version";
  private static final String KEY_WARNED_UPDATE = "warned_update";
  private static final String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";
  private static final String KEY_ANONYMOUS_USER = "anonymousUser";
  private static final String KEY_LICENSE_INFO = "license_info";
  private static final String KEY_ACCEPT_LICENSE = "ACCEPT_LICENSE";
  private static final String KEY_SHOULD_SHOW_ADVERT_SCREEN = "KEY_SHOULD_SHOW_ADVERT_SCREEN ";
  private static final String KEY_SELECTED_LOCALE = "SELECTED_LOCALE";
  private static final String KEY_SHOW_BOOKS_PRICE_LIST = "KEY_SHOW_BOOKS_PRICE_LIST";
  private static final String KEY_SHOW_BOOKS_PRICE_LIST_STANDALONE = "KEY_SHOW_BOOKS_PRICE_LIST_STANDALONE";
  private static final String KEY_SHOW_TILES_PRICE_LIST = "KEY_SHOW_TILES_PRICE_LIST";
  private static final String KEY_SHOW_TILES_PRICE_LIST_STANDALONE = "KEY_SHOW_TILES_PRICE_LIST_STANDALONE";
  private static final String KEY_SHOW_CALENDARS_PRICE_LIST = "KEY_SHOW_CALENDARS_PRICE_LIST";
  private static final String KEY_SHOW_CALENDARS_PRICE_LIST_STANDALONE = "KEY_SHOW_CALENDARS_PRICE_LIST_STANDALONE";
  private static final String KEY_SHOW_MOSAIC_PRICE_LIST = "KEY_SHOW_MOSAIC_PRICE_LIST";
  private static final String KEY_SHOW_MOSAIC_PRICE_LIST_STANDALONE = "KEY_SHOW_MOSAIC_PRICE_LIST_STANDALONE";
  private static final String KEY_SHOW_HAGGADOT_PRICE_LIST = "KEY_SHOW_HAGGADOT_PRICE_LIST";
  private static final String KEY_SHOW_HAGGADOT_PRICE_LIST_STANDALONE = "KEY_SHOW_HAGGADOT_PRICE_LIST_STANDALONE";
  private static final String KEY_SHOW_ACCESSIBILITY_STANDALONE = "KEY_SHOW_ACCESSIBILITY_STANDALONE";
  private static final String KEY_NATIVE_GALLERY_IMAGES_FIRST_SELECTION = "NATIVE_GALLERY_IMAGES_FIRST_SELECTION";
  private static final String KEY_GALLERY_FIRST_VIEW = "galleryFirstView";
  private static final String KEY_IS_FIRST_CROP = "isFirstCrop";
  private static final String KEY_CALENDAR_GALLERY_FIRST_VIEW = "KEY_CALENDAR_GALLERY_FIRST_VIEW";
  private static final String KEY_CALENDAR_PREVIEW_FIRST_VIEW = "KEY_CALENDAR_PREVIEW_FIRST_VIEW";
  private static final String KEY_DIALOG_PAGES_EDIT_FIRST_VIEW = "KEY_DIALOG_PAGES_EDIT_FIRST_VIEW";
  private static final String KEY_DIALOG_PAGES_MOVE_FIRST_VIEW = "KEY_DIALOG_PAGES_MOVE_FIRST_VIEW";
  private static final String KEY_CALENDAR_SELECT_FORMAT_FIRST_VIEW = "KEY_CALENDAR_SELECT_FORMAT_FIRST_VIEW";
  private static final String KEY_PELTEDOR_ENABLED = "KEY_PELTEDOR_ENABLED";
  private static final String KEY_PELTEDOR_FIRST_VIEW = "KEY_PELTEDOR_FIRST_VIEW";
  private static final String KEY_PELTEDOR_TEST_MODE = "KEY_PELTEDOR_TEST_MODE";
  private static final String KEY_DENSITY_ENABLED = "KEY_DENSITY_ENABLED";
  private static final String KEY_TEXT_PAGE_ENABLED = "KEY_TEXT_PAGE_ENABLED";
  private static final String KEY_DEBUG_APPSFLYER_ENABLED = "debug_appsflyer_enabled";
  private static final String KEY_DEBUG_FACEBOOK_AD = "debug_facebook_ad";
  private static final String KEY_ANALYTICS_FIREBASE_ENABLED = "analytics_firebase_enabled";
  private static final String KEY_DEBUG_FRAGMENT_STATE = "debug_fragment_state";
  private static final String KEY_DEBUG_DUMP_FULL_URI_ENABLED = "debug_dump_full_uri_enabled";
  private static final String KEY_DEBUG_MENU_ENABLED = "debug_menu_enabled";
  private static final String KEY_DEBUG_CHECKOUTJS_ENABLED = "debug_checkoutjs_enabled";
  private static final String KEY_GALLERY_LIMITED_ACCESS_WARNING = "gallery_limited_access_warning";

  /**
   * The debug holiday and sale dates are read with readStringOrEmptyKey, so an unset date comes
   * back as "" rather than null.
   */
  private static final String KEY_DEBUG_HOLIDAY_START = "KEY_DEBUG_HOLIDAY_START";
  private static final String KEY_DEBUG_HOLIDAY_END = "KEY_DEBUG_HOLIDAY_END";
  private static final String KEY_DEBUG_SALE_START = "KEY_DEBUG_SALE_START";
  private static final String KEY_DEBUG_SALE_END = "KEY_DEBUG_SALE_END";
  private static final String KEY_FCM_DEVICE_TOKEN = "fcmDeviceToken";
  private static final String KEY_ASKED_LOCATION = "asked_asked_location";
  private static final String KEY_ASKED_NOTIFICATION = "asked_notification";

  private static final String KEY_THEME_GENERIC = "theme_generic";

  /**
   * These five Google Photos keys and the two calendar keys below are only removed, by the
   * constructor's purge; the current Google Photos credentials live under the _2 keys.
   */
  private static final String KEY_GOOGLE_PHOTO_TOKEN_ENDPOINT = "GOOGLE_PHOTO_TOKEN_ENDPOINT";
  private static final String KEY_GOOGLE_PHOTO_REFRESH_TOKEN = "GOOGLE_PHOTO_REFRESH_TOKEN";
  private static final String KEY_GOOGLE_PHOTO_ACCESS_TOKEN = "GOOGLE_PHOTO_ACCESS_TOKEN";
  private static final String KEY_GOOGLE_PHOTO_EMAIL = "GOOGLE_PHOTO_EMAIL";
  private static final String KEY_GOOGLE_PHOTO_EXPIRES_IN_SECONDS = "GOOGLE_PHOTO_EXPIRES_IN_SECONDS";
  private static final String KEY_GOOGLE_PHOTO_2__EMAIL = "GOOGLE_PHOTO_2__EMAIL";
  private static final String KEY_GOOGLE_PHOTO_2_ACCESS_TOKEN = "GOOGLE_PHOTO_2_ACCESS_TOKEN";
  private static final String KEY_GOOGLE_PHOTO_2_REFRESH_TOKEN = "GOOGLE_PHOTO_2_REFRESH_TOKEN";

  private static final String KEY_INSTAGRAM_ACCESS_TOKEN = "INSTAGRAM_ACCESS_TOKEN";
  private static final String KEY_INSTAGRAM_USER_NAME = "INSTAGRAM_USER_NAME";
  private static final String KEY_CALENDAR_LOCAL_PERSONAL_DATES = "KEY_CALENDAR_LOCAL_PERSONAL_DATES";
  private static final String KEY_CALENDAR_SELECTED_PERSONAL_DATES = "KEY_CALENDAR_SELECTED_PERSONAL_DATES";

  private static final String KEY_THEME_CHOOSE_DESIGNS_FOR_CLOSED = "choose_designs_for_closed";

  /**
   * Every Flag constructor appends itself here, so this list must be declared before any flag
   * field: field initializers run top to bottom, and a flag built earlier would add to a null
   * list. Remote and switch flags built inline as arguments finish first, so they are registered
   * just ahead of the flag that owns them.
   */
  public final ArrayList<FlagEntry> flagList = new ArrayList<>();
  /**
   * saveAccountInfo writes this with the same value as the anonymous-user key.
   */
  public final BooleanFlag anonymousFresh = newBooleanFlag("anonymous_fresh");
  /**
   * While nothing is stored under anonymous_role, getValue falls to resolveDefault. The switch,
   * built with only a key and true, resolves to true, so the result is the parsed
   * anonymous_role#remote string, or AnonymousRole.DEFAULT when that string is empty or
   * unparsable.
   */
  public final JsonFlag<AnonymousRole> anonymousRole = new JsonFlag<>("anonymous_role", AnonymousRole.class, AnonymousRole.DEFAULT, AnonymousRole.DEFAULT, new JsonFlag<>("anonymous_role#remote", AnonymousRole.class, AnonymousRole.DEFAULT, AnonymousRole.DEFAULT, false, true), new BooleanFlag("anonymous_role#switch", true), false, false);
  /**
   * Flags from newIntFlag read 0 until written and are marked debugOnly.
   */
  public final IntFlag appVersion = newIntFlag(KEY_VERSION);
  /**
   * resetFlagsOnVersionChange removes this key, so it reads false again after that call.
   */
  public final BooleanFlag warnedUpdate = newBooleanFlag(KEY_WARNED_UPDATE);
  public final BooleanFlag showAdvertScreen = newBooleanFlag(KEY_SHOULD_SHOW_ADVERT_SCREEN);
  /**
   * licenseVersionAccepted, licenseVersionServer and licenseVersionRead feed getLicenseVersion and
   * isLicenseVersionAccepted; all three read "" until written.
   */
  public final StringFlag licenseVersionAccepted = newStringFlag("KEY_LICENSE_VERSION_ACCEPTED");
  public final StringFlag licenseVersionServer = newStringFlag("KEY_LICENSE_VERSION_SERVER");
  /**
   * Cleared to "" by every constructor call, so getLicenseVersion falls back to the server version
   * until something writes this during the current instance's life.
   */
  public final StringFlag licenseVersionRead = newStringFlag("KEY_LICENSE_VERSION_READ");
  /**
   * JSON-backed; an empty or unparsable stored string yields LicenseInfo.EMPTY, which is also what
   * an unset key resolves to.
   */
  public final JsonFlag<LicenseInfo> licenseInfo = new JsonFlag<>(KEY_LICENSE_INFO, LicenseInfo.class, LicenseInfo.EMPTY, LicenseInfo.EMPTY, false, true);
  /**
   * The price-list and first-view flags below come from newBooleanFlag: they read false until set
   * and are debugOnly, so resetFlagsToDefault with skipPublic true leaves their keys in place.
   */
  public final BooleanFlag showBooksPriceList = newBooleanFlag(KEY_SHOW_BOOKS_PRICE_LIST);
  public final BooleanFlag showBooksPriceListStandalone = newBooleanFlag(KEY_SHOW_BOOKS_PRICE_LIST_STANDALONE);
  public final BooleanFlag showCalendarsPriceList = newBooleanFlag(KEY_SHOW_CALENDARS_PRICE_LIST);
  public final BooleanFlag showCalendarsPriceListStandalone = newBooleanFlag(KEY_SHOW_CALENDARS_PRICE_LIST_STANDALONE);
  public final BooleanFlag showHaggadotPriceList = newBooleanFlag(KEY_SHOW_HAGGADOT_PRICE_LIST);
  public final BooleanFlag showHaggadotPriceListStandalone = newBooleanFlag(KEY_SHOW_HAGGADOT_PRICE_LIST_STANDALONE);
  public final BooleanFlag showMosaicPriceList = newBooleanFlag(KEY_SHOW_MOSAIC_PRICE_LIST);
  public final BooleanFlag showMosaicPriceListStandalone = newBooleanFlag(KEY_SHOW_MOSAIC_PRICE_LIST_STANDALONE);
  public final BooleanFlag showTilesPriceList = newBooleanFlag(KEY_SHOW_TILES_PRICE_LIST);
  public final BooleanFlag showTilesPriceListStandalone = newBooleanFlag(KEY_SHOW_TILES_PRICE_LIST_STANDALONE);
  public final BooleanFlag showAccessibilityStandalone = newBooleanFlag(KEY_SHOW_ACCESSIBILITY_STANDALONE);
  public final BooleanFlag nativeGalleryImagesFirstSelection = newBooleanFlag(KEY_NATIVE_GALLERY_IMAGES_FIRST_SELECTION);
  public final BooleanFlag galleryFirstView = newBooleanFlag(KEY_GALLERY_FIRST_VIEW);
  public final BooleanFlag calendarGalleryFirstView = newBooleanFlag(KEY_CALENDAR_GALLERY_FIRST_VIEW);
  public final BooleanFlag calendarPreviewFirstView = newBooleanFlag(KEY_CALENDAR_PREVIEW_FIRST_VIEW);
  public final BooleanFlag isFirstCrop = newBooleanFlag(KEY_IS_FIRST_CROP);
  public final BooleanFlag pagesEditFirstView = newBooleanFlag(KEY_DIALOG_PAGES_EDIT_FIRST_VIEW);
  public final BooleanFlag pagesMoveFirstView = newBooleanFlag(KEY_DIALOG_PAGES_MOVE_FIRST_VIEW);
  public final BooleanFlag calendarSelectFormatFirstView = newBooleanFlag(KEY_CALENDAR_SELECT_FORMAT_FIRST_VIEW);
  /**
   * The default PeltedorParam instance is handed back on every empty or failed read. Mutating a
   * returned default changes what later reads return.
   */
  public final JsonFlag<PeltedorParam> peltedorGpPicker = new JsonFlag<>("peltedor_gppicker", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  /**
   * Each of these flags gets its own pair of PeltedorParam instances, so the mutation caveat above
   * stays within one flag.
   */
  public final JsonFlag<PeltedorParam> peltedorAlbumList = new JsonFlag<>("peltedor_album_list", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  public final JsonFlag<PeltedorParam> peltedorBookEditor = new JsonFlag<>("peltedor_book_editor", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  public final JsonFlag<PeltedorParam> peltedorThemeCategories = new JsonFlag<>("peltedor_theme_categories", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  public final JsonFlag<PeltedorParam> peltedorThemeCovers = new JsonFlag<>("peltedor_theme_covers", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  public final JsonFlag<PeltedorParam> peltedorThemeCoversHaggadah = new JsonFlag<>("peltedor_theme_covers_haggadah", PeltedorParam.class, new PeltedorParam(), new PeltedorParam(), false, true);
  /**
   * Reads 0 until written, like any IntLimitFlag; the 5 is kept in its limit field.
   */
  public final IntLimitFlag galleryLimitedAccessWarning = newIntFlagWithMin(KEY_GALLERY_LIMITED_ACCESS_WARNING, 5);
  public final StringFlag charfilterText = newStringFlag("charfilter_text");
  public final StringFlag charfilterFont = newStringFlag("charfilter_font");

  /**
   * TextUtils.equals on two different literals is false, so the default passed to
   * ServerId.fromCode is ServerId.TEST. With no key stored, getValue instead returns the fallback
   * PUBLIC, because this flag has no remote.
   */
  public final EnumFlag<LupaGroupaProtocol.ServerId> serverId =
      new ServerIdFlag(this, "SERVER_ID2",
          TextUtils.equals("", "debugcloud") ? LupaGroupaProtocol.ServerId.DEBUG : LupaGroupaProtocol.ServerId.TEST,
          LupaGroupaProtocol.ServerId.PUBLIC,
          false);
  /**
   * Reads "" until written.
   */
  public final StringFlag serverUriMain = new StringFlag("server_uri_main", "");

  /**
   * Resolution chain: with no checkout_flow key, resolveDefault sees the switch resolve to true
   * and returns the #remote key's stored code, decoded by FlowKind.fromCode with V4 as its
   * default.
   */
  public final EnumFlag<FlowGoBasket.FlowKind> checkoutFlow = new CheckoutFlowFlag(this, "checkout_flow", FlowGoBasket.FlowKind.V4, FlowGoBasket.FlowKind.V4, new
      CheckoutFlowRemoteFlag(this, "checkout_flow#remote", FlowGoBasket.FlowKind.V4, FlowGoBasket.FlowKind.V4, null, null, false, true), new
      BooleanFlag("checkout_flow#switch", true), false, false);

  /**
   * Plain flags: getValue reads the key with the given default. apiDomainRemoteInfo parses stored
   * JSON and gives ServerInfo.EMPTY for an empty or unreadable string.
   */
  public final BooleanFlag apiDomainImg = new BooleanFlag("api_domain_img", true);
  public final BooleanFlag apiDomainRemoteAllowed = new BooleanFlag("api_domain_remote_allowed", true);
  public final JsonFlag<LupaGroupaProtocol.ServerInfo> apiDomainRemoteInfo = new JsonFlag<>("api_domain_remote_info", LupaGroupaProtocol.ServerInfo.class, LupaGroupaProtocol.ServerInfo.EMPTY, LupaGroupaProtocol.ServerInfo.EMPTY, false, true);
  /**
   * getValue reads true until written, but resolveEnabled follows the #remote key instead, false
   * until that is written, because the switch resolves to its fallback true. apiDeleteAccount
   * below works the same way.
   */
  public final BooleanFlag apiDeleteAlbum = new BooleanFlag("api_delete_album2", true, true, newBooleanFlag("api_delete_album2#remote"), new BooleanFlag("api_delete_album2#switch", true), false, false);
  public final BooleanFlag apiDeleteAccount = new BooleanFlag("api_delete_account2", true, true, newBooleanFlag("api_delete_account2#remote"), new BooleanFlag("api_delete_account2#switch", true), false, false);
  /**
   * Single-argument BooleanFlags read false until written and are not debugOnly, so a reset with
   * skipPublic true still removes their keys.
   */
  public final BooleanFlag apiUseImageDeleter = new BooleanFlag("api_use_image_deleter");
  public final BooleanFlag incorrectBehaviour = new BooleanFlag("incorrect_behaviour", false);
  public final BooleanFlag askedPermissionToSendLogs = new BooleanFlag("asked_permission_to_send_logs", false);
  public final StringFlag lastVersionAskedToSendLogs = new StringFlag("last_version_asked_to_send_logs", "");
  /**
   * Parsed from stored JSON; MemoList.EMPTY when the string is empty or unreadable.
   */
  public final JsonFlag<LupaGroupaProtocol.MemoList> apiShortExceptionInfoList = new JsonFlag<>("api_short_exception_info_list", LupaGroupaProtocol.MemoList.class, LupaGroupaProtocol.MemoList.EMPTY, LupaGroupaProtocol.MemoList.EMPTY, false, true);
  public final StringFlag customVersionForProtocol = new StringFlag("custom_version_for_protocol", "");

  /**
   * No remote: with no key stored, getValue returns the fallback V2, and a stored code goes to
   * findByCodeOr with V2 as its default.
   */
  public final EnumFlag<ProfileFlowKind> profileFlow = new ProfileFlowFlag(this, "profile_flow", ProfileFlowKind.V2, ProfileFlowKind.V2, false);

  public final BooleanFlag extraLangs = new BooleanFlag("extra_langs");
  /**
   * Two-argument BooleanFlags use one value as both default and fallback, so getValue and
   * resolveEnabled agree until the key is written.
   */
  public final BooleanFlag densityEnabled = new BooleanFlag(KEY_DENSITY_ENABLED, true);
  public final BooleanFlag textPageEnabled = new BooleanFlag(KEY_TEXT_PAGE_ENABLED);
  public final BooleanFlag flipbookNew = new BooleanFlag(KEY_FLIPBOOK_NEW, true);

  /**
   * Same layout as apiDeleteAlbum: resolveEnabled follows "KEY_PELTEDOR_ENABLED#remote" and stays
   * false until that key is written.
   */
  public final BooleanFlag peltedorEnabled = new BooleanFlag(KEY_PELTEDOR_ENABLED, true, true, newBooleanFlag(KEY_PELTEDOR_ENABLED + "#remote"), new
      BooleanFlag(KEY_PELTEDOR_ENABLED + "#switch", true), false, false);
  /**
   * getValue reads false; resolveEnabled returns the #remote key, false until written, since the
   * switch resolves to true. This flag is marked reportable.
   */
  public final BooleanFlag presentIconForAnonymous = new BooleanFlag("present_icon_for_anonymous", false, false, newBooleanFlagWithDefault("present_icon_for_anonymous#remote", false), new BooleanFlag("present_icon_for_anonymous#switch", true), true, false);
  public final BooleanFlag bookProgressEnabled = new BooleanFlag("book_progress_enabled");
  public final BooleanFlag prologCursorPos = new BooleanFlag("prolog_cursor_pos");
  public final BooleanFlag prologWrapLines = new BooleanFlag("prolog_wrap_lines", true);
  public final BooleanFlag prologBreakLinesUi = new BooleanFlag("prolog_break_lines_ui");
  public final BooleanFlag prologBreakLinesServer = new BooleanFlag("prolog_break_lines_server", true);
  public final BooleanFlag prologStrictSingleLine = new BooleanFlag("prolog_strict_single_line", true);
  public final BooleanFlag prologStrictSingleWrap = new BooleanFlag("prolog_strict_single_wrap", true);
  public final BooleanFlag prologHeaderSingleLine = new BooleanFlag("prolog_header_single_line");
  public final BooleanFlag prologBodyFewLines = new BooleanFlag("prolog_body_few_lines");
  public final BooleanFlag prologSingleLineField = new BooleanFlag("prolog_single_line_field");
  public final BooleanFlag prologHasItalic = new BooleanFlag("prolog_has_italic");

  /**
   * No remote: an unset key gives LUPASANS2 through resolveDefault's fallback.
   */
  public final EnumFlag<LupaFont> textpagesFontFamily = new TextpagesFontFlag(this, "textpages_font_family", LupaFont.LUPASANS2);

  public final BooleanFlag textpagesStripLines = new BooleanFlag("textpages_strip_lines", true);

  /**
   * Reads 1 until written; a negative stored value also reads as 1 through
   * TextSplitterDebugLevelFlag.sanitize.
   */
  public final IntFlag textSplitterDebugLevel = new TextSplitterDebugLevelFlag(this, "text_splitter_debug_level", 1);

  public final BooleanFlag peltedorFirstView = new BooleanFlag(KEY_PELTEDOR_FIRST_VIEW, true);

  public final BooleanFlag peltedorTestMode = new BooleanFlag(KEY_PELTEDOR_TEST_MODE, false);

  /**
   * Four-argument form: default false, fallback true, reportable true. getValue reads false until
   * set, while resolveEnabled, having no remote, returns true.
   */
  public final BooleanFlag debugAppsflyerEnabled = new BooleanFlag(KEY_DEBUG_APPSFLYER_ENABLED, false, true, true);
  public final BooleanFlag debugFacebookAd = new BooleanFlag(KEY_DEBUG_FACEBOOK_AD, false, true, true);

  /**
   * getValue false, resolveEnabled true, not reportable; the four flags below read false both ways
   * and are reportable.
   */
  public final BooleanFlag analyticsFirebaseEnabled = new BooleanFlag(KEY_ANALYTICS_FIREBASE_ENABLED, false, true, false);
  public final BooleanFlag debugFragmentState = new BooleanFlag(KEY_DEBUG_FRAGMENT_STATE, false, false, true);
  public final BooleanFlag debugStatesizeEnabled = new BooleanFlag("debug_statesize_enabled", false, false, true);
  public final BooleanFlag debugDumpFullUriEnabled = new BooleanFlag(KEY_DEBUG_DUMP_FULL_URI_ENABLED, false, false, true);
  public final BooleanFlag debugMenuEnabled = new BooleanFlag(KEY_DEBUG_MENU_ENABLED, false, false, true);

  public final BooleanFlag debugCheckoutjsEnabled = new BooleanFlag(KEY_DEBUG_CHECKOUTJS_ENABLED, false, false, true);

  /**
   * Stored as the DateFieldKind id; ADD serves as both default and fallback.
   */
  public final EnumFlag<GalleryImage.DateFieldKind> gallerySortBy =
      new GallerySortByFlag(this, "gallery_field_sort_by", GalleryImage.DateFieldKind.ADD);

  /**
   * Same chain as checkoutFlow: with the key unset and the switch on, the #remote code decides,
   * with LEGACY as every default.
   */
  public final EnumFlag<GooglePhotosMode> gallerySourceGooglePhotos =
      new GooglePhotosFlag(this, "gallery_source_google_photos", GooglePhotosMode.LEGACY, GooglePhotosMode.LEGACY, new GooglePhotosRemoteFlag(this, "gallery_source_google_photos#remote", GooglePhotosMode.LEGACY, GooglePhotosMode.LEGACY, null, null, false, true), new
          BooleanFlag("gallery_source_google_photos#switch", true), false, false);
  /**
   * getValue reads false until set; resolveEnabled returns the #remote key, false until that is
   * written.
   */
  public final BooleanFlag gallerySourceInstagram = new BooleanFlag("gallery_source_instagram", false, false, newBooleanFlag("gallery_source_instagram#remote"), new
      BooleanFlag("gallery_source_instagram#switch", true), false, false);
  /**
   * getValue reads true, but resolveEnabled, with no remote, returns the fallback false.
   */
  public final BooleanFlag gallerySourceGeneric = new BooleanFlag("gallery_source_generic", true, false, false);

  public final BooleanFlag skipAutoUpload = new BooleanFlag("skip_auto_upload", false);
  public final BooleanFlag debugGalleryMinSizeEnabled = new BooleanFlag("debug_gallery_min_size_enabled");
  public final BooleanFlag debugUpScaleEnabled = new BooleanFlag("debug_up_scale_enabled", false);
  public final BooleanFlag galleryGooglePhotosPickerAutoUpload = new BooleanFlag("gallery_google_photos_picker_auto_upload", true);
  public final BooleanFlag galleryGooglePhotosPickerBtnCopy = new BooleanFlag("gallery_google_photos_picker_btn_copy");
  public final BooleanFlag galleryGooglePhotosPickerBtnReload = new BooleanFlag("gallery_google_photos_picker_btn_reload");

  /**
   * Same chain as checkoutFlow, with GP_HOST as default and fallback on both the flag and its
   * remote.
   */
  public final EnumFlag<UploadImagesFlow.FlowKind> galleryGooglePhotosPickerFlow = new GalleryPickerFlowFlag(this,
      "gallery_google_photos_picker_flow", UploadImagesFlow.FlowKind.GP_HOST, UploadImagesFlow.FlowKind.GP_HOST,
      new GalleryPickerFlowRemoteFlag(this, "gallery_google_photos_picker_flow#remote", UploadImagesFlow.FlowKind.GP_HOST, UploadImagesFlow.FlowKind.GP_HOST, null, null, false, true), new
          BooleanFlag("gallery_google_photos_picker_flow#switch", true), false, false);

  public final BooleanFlag debugGalleryGooglePhotosShowSharedAlbums = new BooleanFlag("debug_gallery_google_photos_show_shared_albuls_enabled", false, false, true);
  /**
   * CropImageGrid.defaultMode serves as both default and fallback.
   */
  public final EnumFlag<CropImageGrid.BleedGuideMode> debugPhotoEffectsGuideMode = new BleedGuideModeFlag(this, "debug_photo_effects_guide_mode", CropImageGrid.defaultMode);

  public final BooleanFlag debugZoomEnabled = new BooleanFlag("debug_zoom_enabled", false, false, true);
  public final BooleanFlag debugFlipbookCompactsaleEnabled = new BooleanFlag("debug_flipbook_compactsale_enabled");

  /**
   * Reads 85 until written; JpegQualityFlag turns a stored value of 0 or below back into 85.
   */
  public final IntFlag debugJpegQuality = new JpegQualityFlag(this, "debug_jpeg_quality", 85);
  public final BooleanFlag jpegQualityPerAlbum = new BooleanFlag("jpeg_quality_per_album", true);

  public final BooleanFlag needFaces = new BooleanFlag("need_faces", true);

  /**
   * The three upload size flags default to 0, and their sanitize maps 0 and any negative value to
   * that default, so a non-positive stored size reads as 0.
   */
  public final IntFlag uploadImageMaxSize = new UploadImageMaxSizeFlag(this, "upload_image_max_size", 0);

  public final IntFlag uploadImageMinSize = new UploadImageMinSizeFlag(this, "upload_image_min_size", 0);

  public final IntFlag uploadImageScaleSize = new UploadImageScaleSizeFlag(this, "upload_image_scale_size", 0);

  public final BooleanFlag uploadImageCustomSize = new BooleanFlag("upload_image_custom_size", false);

  public final BooleanFlag debugUploadForeground = new BooleanFlag("debug_upload_foreground", true);
  public final BooleanFlag editorAddPrologueFooter = new BooleanFlag("editor_add_prologue_footer");

  /**
   * This switch is built with false, so resolveEnabled never reaches the #remote key and returns
   * the fallback true; getValue also reads true until written.
   */
  public final BooleanFlag spreadEditor = new BooleanFlag("spread_editor", true, true, newBooleanFlagWithDefault("spread_editor#remote", false), new BooleanFlag("spread_editor#switch", false), false, false);

  public final BooleanFlag spreadEditorLandscapeMode = new BooleanFlag("spread_editor_landscape_mode", false);

  public final BooleanFlag spreadEditorToolbarEnabled = new BooleanFlag("spread_editor_toolbar_enabled", false);
  /**
   * true both ways, not reportable.
   */
  public final BooleanFlag spreadEditorZoom = new BooleanFlag("spread_editor_zoom", true, true, false);

  public final BooleanFlag spreadEditorTitles = new BooleanFlag("spread_editor_titles", true);
  public final BooleanFlag spreadEditorLayouts = new BooleanFlag("spread_editor_layouts", true);
  public final BooleanFlag spreadEditorTextLayouts = new BooleanFlag("spread_editor_text_layouts", false, false, false);
  public final BooleanFlag editorAddTitleAppearanceWarn = newBooleanFlag("editor_add_title_appearance_warn");
  public final BooleanFlag debugEditorAutoSave = new BooleanFlag("debug_editor_auto_save", true);
  public final BooleanFlag editorAutoSaveHeadOnly = new BooleanFlag("editor_auto_save_head_only", true);
  public final BooleanFlag editorAutoSavePrompt = new BooleanFlag("editor_auto_save_prompt");
  public final BooleanFlag debugEditorAutoLog = new BooleanFlag("debug_editor_auto_log", false, true, false);
  public final BooleanFlag editorClearSpineTextBckg = new BooleanFlag("editor_clear_spine_text_bckg", true);
  public final BooleanFlag editorFastLoading = new BooleanFlag("editor_fast_loading");
  public final BooleanFlag debugEditorPoll = new BooleanFlag("debug_editor_poll", true);
  /**
   * getValue reads its own key, 60 until written, and does not look at the remote. resolveDefault
   * gives the #remote key's value, 60 until written, because the switch resolves to true.
   */
  public final IntFlag debugEditorPollInt = new IntFlag("debug_editor_poll_int", 60, 60, newIntFlagWithDefault("debug_editor_poll_int#remote", 60), new BooleanFlag("debug_editor_poll_int#switch", true), false, false);
  public final BooleanFlag debugEditorSaveEmptySlots = new BooleanFlag("debug_editor_save_empty_slots", true);

  /**
   * Stored by Uglification id; NONE when unset.
   */
  public final EnumFlag<FlowAlbumEdit.Uglification> debugEditorSaveUgly = new EditorSaveUglyFlag(this, "debug_editor_save_ugly", FlowAlbumEdit.Uglification.NONE);

  public final BooleanFlag debugEditorShowBleed = new BooleanFlag("debug_editor_show_bleed");
  public final BooleanFlag debugEditorShowLocked = new BooleanFlag("debug_editor_show_locked");
  public final BooleanFlag editorDebugTouches = new BooleanFlag("editor_debug_touches");
  public final BooleanFlag editorDragBase = new BooleanFlag("editor_drag_base", true);
  /**
   * getValue reads true until written, while resolveEnabled, with no remote, returns false;
   * editorUseFaces and flipImageFancy behave the same.
   */
  public final BooleanFlag editorPrecheck = new BooleanFlag("editor_precheck", true, false, false);
  public final BooleanFlag editorPrecheckAuto = new BooleanFlag("editor_precheck_auto", true);
  public final BooleanFlag debugEditorShuffleFix = new BooleanFlag("debug_editor_shuffle_fix");
  public final BooleanFlag editorShuffleInCls = new BooleanFlag("editor_shuffle_in_cls");

  public final BooleanFlag editorUseFaces = new BooleanFlag("editor_use_faces", true, false, false);

  public final BooleanFlag debugFlipFixedSizeText  = new BooleanFlag("debug_flip_fixed_size_text");
  public final BooleanFlag debugFlipAlignTexts     = new BooleanFlag("debug_flip_align_texts", true);
  public final BooleanFlag debugFlipDrawMatrix     = new BooleanFlag("debug_flip_draw_matrix", true);
  public final BooleanFlag debugFlipForceOpacity   = new BooleanFlag("debug_flip_force_opacity", true);

  public final BooleanFlag flipImageFancy = new BooleanFlag("flip_image_fancy", true, false, false);

  /**
   * newIntFlag: 0 until written, debugOnly.
   */
  public final IntFlag askedLocation = newIntFlag(KEY_ASKED_LOCATION);
  public final IntFlag askedNotification = newIntFlag(KEY_ASKED_NOTIFICATION);

  public final BooleanFlag askLocationAlways = new BooleanFlag("ask_location_always");
  public final BooleanFlag needLocation = new BooleanFlag("need_location");
  public final BooleanFlag debugCalendarSkipGallery = new BooleanFlag("debug_calendar_skip_gallery", true);
  public final BooleanFlag debugNoapiRequestedItAlbum = new BooleanFlag("debug_noapi_requesteditalbum");

  /**
   * Unlike apiDeleteAlbum, the #remote default here is true, so resolveEnabled stays true until
   * the remote key is written false.
   */
  public final BooleanFlag debugAllowDeleteAccount = new BooleanFlag("debug_allow_delete_account", true, true, newBooleanFlagWithDefault("debug_allow_delete_account#remote", true), new
      BooleanFlag("debug_allow_delete_account#switch", true), false, false);

  /**
   * No remote: NONE when unset, and the flag is reportable.
   */
  public final EnumFlag<DeleteAccountFragment.DebugMode> debugDeleteAccountMode = new DeleteAccountModeFlag(this, "debug_delete_account_mode", DeleteAccountFragment.DebugMode.NONE, DeleteAccountFragment.DebugMode.NONE, true);

  public final BooleanFlag albumListFooterEnabled = new BooleanFlag("album_list_footer_enabled");

  public final BooleanFlag debugAlbumPreviewOnDemand = new BooleanFlag("debug_album_preview_on_demand", true);

  public final BooleanFlag imageListEditImageAllowed = new BooleanFlag("image_list_edit_image_allowed");
  public final BooleanFlag imageListExtraRefresh = new BooleanFlag("image_list_extra_refresh");

  public final BooleanFlag haggadahRtlOnly = new BooleanFlag("haggadah_rtl_nly", true);
  public final BooleanFlag haggadahNoLayflat = new BooleanFlag("haggadah_no_layflat");

  public final BooleanFlag haggadahCoverList = new BooleanFlag("haggadah_cover_list", true);

  public final BooleanFlag layoutCCoverList = new BooleanFlag("layout_c_cover_list", true);

  public final BooleanFlag themeGeneric = new BooleanFlag(KEY_THEME_GENERIC, true);

  public final BooleanFlag chooseDesignsForClosed = new BooleanFlag(KEY_THEME_CHOOSE_DESIGNS_FOR_CLOSED, true);

  public final EnumFlag<ThemeApiKind> themeApiKind = new ThemeApiKindFlag(this, "theme_api_kind", ThemeApiKind.V5);

  public final BooleanFlag loginBlockIfUploading = new BooleanFlag("login_block_if_uploading", true);
  public final BooleanFlag loginBlockAfter7pm = new BooleanFlag("login_block_after_7pm");
  /**
   * getValue false; resolveEnabled follows the #remote key, which is false until written.
   */
  public final BooleanFlag loginFacebook = new BooleanFlag("login_facebook", false, false, newBooleanFlag("login_facebook#remote"), new
      BooleanFlag("login_facebook#switch", true), false, false);

  public final BooleanFlag productOrFeedAlive = new BooleanFlag("product_or_feed_alive", true);
  public final BooleanFlag snapshotsCookie = new BooleanFlag("snapshots_cookie");
  public final BooleanFlag coffeeTableTestDesigns = new BooleanFlag("coffee_table_test_designs", false);

  /**
   * Both defaults are null, so getValue can return null. That happens with the key absent (the
   * fallback), with "" stored, or with JSON that Gson fails on or turns into null.
   */
  public final JsonFlag<SnapshotsProcessParams> snapshotsOp = new JsonFlag<>("snapshots_op", SnapshotsProcessParams.class, null, null, false, true);

  public final BooleanFlag sendlogMenuitem = new BooleanFlag("sendlog_menuitem", true);
  public final BooleanFlag sendlogUi = new BooleanFlag("sendlog_ui", false);

  /**
   * newStringFlagWithDefault puts the given URI in both default and fallback and marks the flag
   * debugOnly.
   */
  public final StringFlag whatsappUri = newStringFlagWithDefault("whatsapp_uri", "https://wa.me/+15555550100");
  public final StringFlag orderlistUri = newStringFlag("orderlist_uri");
  public final BooleanFlag orderlistStandalone = newBooleanFlag("orderlist_standalone");

  /**
   * Same chain as checkoutFlow, with WHATSAPP as every default.
   */
  public final EnumFlag<FeedbackKind> feedbackKind = new FeedbackKindFlag(this, "feedback_kind", FeedbackKind.WHATSAPP, FeedbackKind.WHATSAPP, new
      FeedbackKindRemoteFlag(this, "feedback_kind#remote", FeedbackKind.WHATSAPP, FeedbackKind.WHATSAPP, null, null, false, true), new
      BooleanFlag("feedback_kind#switch", true), false, false);

  /**
   * No remote: TEXT when unset; charfilterTextpage below behaves the same with FONT.
   */
  public final EnumFlag<CharFilterPool.Kind> charfilterField = new CharfilterFieldFlag(this, "charfilter_field", CharFilterPool.Kind.TEXT, CharFilterPool.Kind.TEXT, false);

  public final EnumFlag<CharFilterPool.Kind> charfilterTextpage = new CharfilterTextpageFlag(this, "charfilter_textpage", CharFilterPool.Kind.FONT, CharFilterPool.Kind.FONT, false);

  /**
   * getValue false; resolveEnabled follows the #remote key, which is false until written.
   */
  public final BooleanFlag calendarNative = new BooleanFlag("calendar_native", false, false, newBooleanFlag("calendar_native#remote"), new BooleanFlag("calendar_native#switch", true), false, false);

  public final BooleanFlag protocolErrorCustomMsg = new BooleanFlag("protocol_error_custom_msg", false);

  public final BooleanFlag bookformatTypeWidthWeight = new BooleanFlag("bookformat_type_width_weight", true);

  public final BooleanFlag dupeAnyAlbum = new BooleanFlag("dupe_any_album");

  /**
   * Long form with null remote and switch: resolveEnabled returns the fallback and getValue the
   * stored key or the default. The last two arguments set reportable and debugOnly, so here only
   * flipBookDebug, allowNotImplemented, debugMode, extraFunctionality and forceLock are debugOnly.
   */
  public final BooleanFlag flipBookDebug = new BooleanFlag("flip_book_debug", false, false, null, null, false, true);
  public final BooleanFlag editableRender = new BooleanFlag("editable_render", false, false, null, null, false, false);
  public final BooleanFlag publishCache = new BooleanFlag("publish_cache", false, false, null, null, false, false);
  public final BooleanFlag textStorage = new BooleanFlag("text_storage", false, false, null, null, false, false);
  public final BooleanFlag fitImages = new BooleanFlag("fit_images", false, false, null, null, false, false);
  public final BooleanFlag hideTitleWarning = new BooleanFlag("hide_title_warning", false, false, null, null, false, false);
  public final BooleanFlag keepEditorHeight = new BooleanFlag("keep_editor_height", false, false, null, null, false, false);
  public final BooleanFlag alternateSelectAllText = new BooleanFlag("alternate_select_all_text", false, false, null, null, false, false);
  public final BooleanFlag alternateStackTitle = new BooleanFlag("alternate_stack_title", false, false, null, null, false, false);
  /**
   * true both ways; hasAlbumFeature below is the same.
   */
  public final BooleanFlag allowFriendsOption = new BooleanFlag("allow_friends_option", true, true, null, null, false, false);
  public final BooleanFlag allowNotImplementedFlag = new BooleanFlag("allow_not_implemented", false, false, null, null, false, true);
  public final BooleanFlag debugMode = new BooleanFlag("debug_mode", false, false, null, null, false, true);
  public final BooleanFlag directGalleryUpload = new BooleanFlag("direct_gallery_upload", false, false, null, null, false, false);
  public final BooleanFlag doNotUploadWhatAppAlbums = new BooleanFlag("do_not_upload_whatsapp_albums", false, false, null, null, false, false);
  public final BooleanFlag extraFunctionality = new BooleanFlag("extra_functionality", false, false, null, null, false, true);
  public final BooleanFlag folioDownload = new BooleanFlag("folio_download", false, false, null, null, false, false);
  public final BooleanFlag forceLock = new BooleanFlag("force_lock", false, false, null, null, false, true);
  public final BooleanFlag forceManualSelection = new BooleanFlag("force_manual_selection", false, false, null, null, false, false);
  public final BooleanFlag googleAlbumsCache = new BooleanFlag("google_albums_cache", false, false, null, null, false, false);
  public final BooleanFlag hasAlbumFeature = new BooleanFlag("has_album_feature", true, true, null, null, false, false);
  /** The present offer: on while the app config's show_present is (SplashActivity writes it to presentIconForAnonymous's remote, which this flag shares). */
  public final BooleanFlag presentFeature = new BooleanFlag("present_feature", false, false, presentIconForAnonymous.remoteFlag, presentIconForAnonymous.switchFlag, false, false);
  public final BooleanFlag regionHighlight = new BooleanFlag("region_highlight", false, false, null, null, false, false);
  public final BooleanFlag selectedImagesScreenEnabled = new BooleanFlag("selected_images_screen_enabled", false, false, null, null, false, false);
  public final BooleanFlag sendSmsSetting = new BooleanFlag("send_sms", false, false, null, null, false, false);
  public final BooleanFlag thumbnailsGeneration = new BooleanFlag("thumbnails_generation", false, false, null, null, false, false);
  public final BooleanFlag twoPageMode = new BooleanFlag("two_page_mode", false, false, null, null, false, false);

  /**
   * Assigned in the constructor body after all field initializers have run; flag constructors only
   * keep keys and values, and no flag may read prefs while being built.
   */
  public final SharedPreferences prefs;

  /**
   * What resetFlagsToDefault needs from a flag: the key to remove and whether it is debugOnly.
   */
  public interface FlagEntry {
    boolean isDebugOnly();

    String getKey();
  }

  /**
   * An inner class, so each flag holds its AppSettings; subclasses in other files reach this
   * constructor through settings.super(...).
   */
  public class Flag implements FlagEntry {
    public final String key;
    public final boolean reportable;
    public final boolean debugOnly;

    public Flag(String key, boolean reportable, boolean debugOnly) {
      this.key = key;
      this.reportable = reportable;
      this.debugOnly = debugOnly;
      getFlagList(AppSettings.this).add(this);
    }

    @Override
    public boolean isDebugOnly() {
      return debugOnly;
    }

    @Override
    public String getKey() {
      return key;
    }
  }

  /**
   * An int setting: getValue reads the key with defaultValue and passes the result through
   * sanitize, which subclasses override to reject values out of range. resolveDefault is separate
   * and ignores the stored key.
   */
  public class IntFlag extends Flag {
    public final int defaultValue;
    public final int fallbackValue;
    public final IntFlag remoteFlag;
    public final BooleanFlag switchFlag;

    public IntFlag(String key, int defaultValue) {
      this(key, defaultValue, defaultValue, null, null, false, false);
    }

    public IntFlag(String key, int defaultValue, int fallbackValue, boolean reportable, boolean debugOnly) {
      this(key, defaultValue, fallbackValue, null, null, reportable, debugOnly);
    }

    /**
     * remoteFlag and switchFlag may be null; resolveDefault then returns fallbackValue.
     */
    public IntFlag(String key, int defaultValue, int fallbackValue, IntFlag remoteFlag, BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
      super(key, reportable, debugOnly);
      this.defaultValue = defaultValue;
      this.fallbackValue = fallbackValue;
      this.remoteFlag = remoteFlag;
      this.switchFlag = switchFlag;
    }

    /**
     * Example with JpegQualityFlag: an unset key reads 85, a stored -3 reads 85, and a stored 70
     * reads 70.
     */
    public int getValue() {
      return sanitize(readValue());
    }

    /**
     * The remote is asked through its getValue, so its own sanitize applies. The switch is asked
     * through resolveEnabled, so a switch without a remote answers with its fallback, not its
     * stored key.
     */
    public int resolveDefault() {
      return remoteFlag != null && switchFlag != null && switchFlag.resolveEnabled() ? remoteFlag.getValue() : fallbackValue;
    }

    public int readValue() {
      return readIntPref(AppSettings.this, key, defaultValue);
    }

    /**
     * Identity here; this is the hook subclasses override.
     */
    public int sanitize(int value) {
      return value;
    }

    /**
     * Written with apply: the in-memory value changes at once and the disk write happens in the
     * background.
     */
    public void setValue(int i) {
      writeIntPref(AppSettings.this, key, i);
    }
  }

  /**
   * Reads like a debugOnly IntFlag with 0 as default and fallback; limit keeps the value passed to
   * newIntFlagWithMin.
   */
  public class IntLimitFlag extends IntFlag {
    public final int limit;
    public IntLimitFlag(String key, int limit) {
      super(key, 0, 0, false, true);
      this.limit = limit;
    }
  }

  /**
   * A boolean setting with two readings. getValue is the stored key or defaultValue.
   * resolveEnabled ignores the key and gives the remote's stored value while the switch is on,
   * else fallbackValue.
   */
  public class BooleanFlag extends Flag {
    public final boolean defaultValue;
    public final boolean fallbackValue;
    public final BooleanFlag remoteFlag;
    public final BooleanFlag switchFlag;

    public BooleanFlag(String key, boolean defaultValue) {
      this(key, defaultValue, defaultValue, null, null, false, false);
    }

    public BooleanFlag(String key, boolean defaultValue, boolean fallbackValue, boolean reportable) {
      this(key, defaultValue, fallbackValue, null, null, reportable, false);
    }

    public BooleanFlag(String key, boolean defaultValue, boolean fallbackValue,
        BooleanFlag remoteFlag, BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
      super(key, reportable, debugOnly);
      this.defaultValue = defaultValue;
      this.fallbackValue = fallbackValue;
      this.remoteFlag = remoteFlag;
      this.switchFlag = switchFlag;
    }

    /**
     * false both ways, with no remote; neither reportable nor debugOnly.
     */
    public BooleanFlag(String key) {
      this(key, false, false, null, null, false, false);
    }

    public boolean getValue() {
      return readBooleanPref(AppSettings.this, key, defaultValue);
    }

    /**
     * Example: apiDeleteAlbum with nothing stored gives getValue true and resolveEnabled false,
     * since its switch resolves to true and its #remote reads false.
     */
    public boolean resolveEnabled() {
      return remoteFlag != null && switchFlag != null && switchFlag.resolveEnabled() ? remoteFlag.getValue() : fallbackValue;
    }
    
    public void setValue(boolean enabled) {
      writeBooleanPref(AppSettings.this, key, enabled);
    }
  }

  /**
   * A string setting with no remote; getValue turns a null read into "".
   */
  public class StringFlag extends Flag {
    public final String defaultValue;
    public final String fallbackValue;

    public StringFlag(String key, String defaultValue) {
      this(key, defaultValue, defaultValue, false, false);
    }

    public StringFlag(String key, String defaultValue, String fallbackValue, boolean reportable, boolean debugOnly) {
      super(key, reportable, debugOnly);
      this.defaultValue = defaultValue;
      this.fallbackValue = fallbackValue;
    }

    /**
     * fallbackValue is returned only here; getValue uses defaultValue.
     */
    public String getFallback() {
      return fallbackValue;
    }
    
    public String readValue() {
      return readStringPref(AppSettings.this, key, defaultValue);
    }
    
    public void setValue(String string) {
      writeStringPref(AppSettings.this, key, string);
    }
    
    /**
     * A null read becomes "", so callers of getValue can call isEmpty without a null check.
     */
    public String sanitize(String v) {
      return v != null ? v : "";
    }
    
    public String getValue() {
      return sanitize(readValue());
    }
  }

  /**
   * A JSON-backed EnumFlag: it follows the same getValue, read and resolveDefault path, with Gson
   * converting between the string and valueClass.
   */
  public class JsonFlag<T> extends EnumFlag<T> {
    public final Class<T> valueClass;

    public JsonFlag(String key, Class<T> valueClass, T defaultValue, T fallbackValue, boolean reportable, boolean debugOnly) {
      this(key, valueClass, defaultValue, fallbackValue, null, null, reportable, debugOnly);
    }

    public JsonFlag(String key, Class<T> valueClass, T defaultValue, T fallbackValue, JsonFlag<T> remoteFlag,
                    BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
      super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
      this.valueClass = valueClass;
    }

    @Override
    public T deserialize(String s) {
      // An empty or absent string gives defaultValue without calling Gson.
      if (TextUtils.isEmpty(s)) {
        return defaultValue;
      }
      T value = null;
      // A malformed string is logged at debug level and treated like an empty one; Gson returning
      // null (for example for the text null) also ends in defaultValue.
      try {
        Gson gson = new GsonBuilder().create();
        value = gson.fromJson(s, valueClass);
      } catch (Exception e) {
        Loggy.debugThrowable("Settings", "FlagJson[" + getKey() +"].fromString: failed to decode json", e);
      }
      return value != null ? value : defaultValue;
    }

    @Override
    public String serialize(T value) {
      // A null value is stored as "", so the key stays present: getValue then reads defaultValue
      // through deserialize instead of switching to resolveDefault.
      if (value == null) {
        return "";
      }
      Gson gson = new GsonBuilder().create();
      return gson.toJson(value);
    }
  }

  /**
   * Base of the settings stored as strings. Subclasses supply serialize and deserialize, and the
   * stored string is decoded again on every read.
   */
  public abstract class EnumFlag<T> extends Flag {

    public final T defaultValue;
    public final T fallbackValue;
    public final EnumFlag<T> remoteFlag;
    public final BooleanFlag switchFlag;

    public EnumFlag(String key, T defaultValue) {
      this(key, defaultValue, defaultValue, null, null, false, false);
    }

    public EnumFlag(String key, T defaultValue, T fallbackValue, boolean reportable) {
      this(key, defaultValue, fallbackValue, null, null, reportable, false);
    }

    public EnumFlag(String key, T defaultValue, T fallbackValue, EnumFlag<T> remoteFlag,
                    BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
      super(key, reportable, debugOnly);
      this.defaultValue = defaultValue;
      this.fallbackValue = fallbackValue;
      this.remoteFlag = remoteFlag;
      this.switchFlag = switchFlag;
    }

    /**
     * An absent key reads as "". JsonFlag maps "" to defaultValue; the enum subclasses pass it to
     * their lookup along with defaultValue.
     */
    public T read() {
      return deserialize(readStringOrEmpty(AppSettings.this, key));
    }

    /**
     * The stored value; while none is stored, resolveDefault (the remote value while the switch is on).
     */
    public T getValue() {
      return prefs.contains(key) ? read() : resolveDefault();
    }

    public abstract T deserialize(String s);

    public abstract String serialize(T v);

    /**
     * The enum subclasses serialize null to null, and SharedPreferences treats putString(key,
     * null) as a removal, so write(null) clears the key and getValue goes back to resolveDefault.
     */
    public void write(T value) {
      writeStringPref(AppSettings.this, key, serialize(value));
    }

    /**
     * The remote is read with read(), not getValue, so an unset remote key gives the remote's
     * deserialize of "" and the remote's own remote and switch are never asked. Example:
     * checkoutFlow with both keys unset returns FlowKind.fromCode("", V4).
     */
    public T resolveDefault() {
      return remoteFlag != null && switchFlag != null && switchFlag.resolveEnabled() ? remoteFlag.read() : fallbackValue;
    }
  }

  /**
   * Field initializers have already built every flag before this body runs.
   */
  public AppSettings(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // The old license key must be read before the purge that follows removes it. A user who
    // accepted under that key and has no accepted version gets "1.0" once; after the removal the
    // check stays false.
    final boolean acceptLicense = readBoolean(KEY_ACCEPT_LICENSE);
    if (licenseVersionAccepted.getValue().isEmpty() && acceptLicense) {
      licenseVersionAccepted.setValue("1.0");
    }

    // Purge/cleanup obsolete
    prefs.edit()
        .remove(KEY_CALENDAR_SELECTED_PERSONAL_DATES)
        .remove(KEY_CALENDAR_LOCAL_PERSONAL_DATES)
        .remove(KEY_GOOGLE_PHOTO_EXPIRES_IN_SECONDS)
        .remove(KEY_GOOGLE_PHOTO_ACCESS_TOKEN)
        .remove(KEY_GOOGLE_PHOTO_EMAIL)
        .remove(KEY_GOOGLE_PHOTO_REFRESH_TOKEN)
        .remove(KEY_GOOGLE_PHOTO_TOKEN_ENDPOINT)
        .remove(KEY_ACCEPT_LICENSE)
        .apply();

    // Runs on every construction, so a read license version lasts only for one instance, and
    // getLicenseVersion falls back to the server's.
    licenseVersionRead.setValue("");
  }

  /**
   * The user fields read "" when unset; saveAccountInfo writes them together.
   */
  public String getUserId() {
    return readStringValue(KEY_USER_ID, "");
  }

  public void setUserId(String id) {
    writeStringKey(KEY_USER_ID, id);
  }

  /**
   * A missing key reads false.
   */
  public final boolean readBoolean(String key) {
    return readBooleanValue(key, false);
  }

  public final int readIntValue(String key, int defaultValue) {
    return prefs.getInt(key, defaultValue);
  }

  /**
   * These static forwards take the AppSettings explicitly; the flag classes call them with
   * AppSettings.this.
   */
  public static int readIntPref(AppSettings settings, String key, int defaultValue) {
    return settings.readIntValue(key, defaultValue);
  }

  public final boolean readBooleanValue(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }


  public final String readStringValue(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  public final String readStringOrEmptyKey(String key) {
    return readStringValue(key, "");
  }

  public static String readStringOrEmpty(AppSettings settings, String key) {
    return settings.readStringOrEmptyKey(key);
  }

  public static String readStringPref(AppSettings settings, String key, String defaultValue) {
    return settings.readStringValue(key, defaultValue);
  }

  public static boolean readBooleanPref(AppSettings settings, String key, boolean defaultValue) {
    return settings.readBooleanValue(key, defaultValue);
  }

  /**
   * Each write opens and applies its own editor, so several writes in a row are separate commits,
   * each visible in memory at once.
   */
  public final void writeStringKey(String key, String value) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(key, value);
    edit.apply();
  }

  public static void writeStringPref(AppSettings settings, String key, String value) {
    settings.writeStringKey(key, value);
  }

  public final void writeIntKey(String key, int value) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(key, value);
    edit.apply();
  }

  public static void writeIntPref(AppSettings settings, String key, int value) {
    settings.writeIntKey(key, value);
  }

  public final void writeBooleanKey(String key, boolean value) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(key, value);
    edit.apply();
  }

  public static void writeBooleanPref(AppSettings settings, String key, boolean value) {
    settings.writeBooleanKey(key, value);
  }

  /**
   * Unlike the user fields, the Instagram getters return null when unset.
   */
  public String getInstagramAccessToken() {
    return readStringValue(KEY_INSTAGRAM_ACCESS_TOKEN, null);
  }

  public void setInstagramAccessToken(String v) {
    writeStringKey(KEY_INSTAGRAM_ACCESS_TOKEN, v);
  }

  public String getInstagramUserName() {
    return readStringValue(KEY_INSTAGRAM_USER_NAME, null);
  }

  public void setInstagramUserName(String v) {
    writeStringKey(KEY_INSTAGRAM_USER_NAME, v);
  }

  /**
   * Removes warnedUpdate's key so that flag reads false again; skipPublic is false, so the key
   * goes even though newBooleanFlag marked the flag debugOnly.
   */
  public void resetFlagsOnVersionChange(int newVersion) {
    resetFlagsToDefault(Arrays.asList(warnedUpdate), false, "VersionChange");
  }

  /**
   * Removes each flag's key so it reads its default again. Null entries and null keys are skipped,
   * and with skipPublic true, debugOnly flags are kept. One editor is opened at the first
   * removable key and applied once; for a null or empty collection none is opened and the log
   * reports 0. Example: [warnedUpdate, null] with skipPublic false logs done: 1.
   */
  public void resetFlagsToDefault(Collection<FlagEntry> flags, boolean skipPublic, String reason) {
    Loggy.debug("Settings", "doResetFlagsToDefault: [" + reason + "] start");
    int resetCount = 0;
    try {
      SharedPreferences.Editor editor = null;
      if (flags != null) {
        for (FlagEntry f : flags) {
          if (f == null) {
            continue;
          }
          if (skipPublic && f.isDebugOnly()) {
            continue;
          }
          final String key = f.getKey();
          if (key == null) {
            continue;
          }
          if (editor == null) {
            editor = prefs.edit();
          }
          editor.remove(key);
          resetCount++;
        }
      }
      if (editor != null) {
        editor.apply();
      }
      Loggy.debug("Settings", "doResetFlagsToDefault: [" + reason + "] done: " + resetCount);
    } catch (Exception e) {
      Loggy.debugThrowable("Settings", "doResetFlagsToDefault: [" + reason + "] failed with exception", e);
    }
  }

  /**
   * Called by Flag's constructor to register each new flag.
   */
  public static ArrayList<FlagEntry> getFlagList(AppSettings appSettings) {
    return appSettings.flagList;
  }

  public void setUserName(String userName) {
    writeStringKey(KEY_USER_NAME, userName);
  }

  public String getUserName() {
    return readStringValue(KEY_USER_NAME, "");
  }

  public void setUserLastName(String lastName) {
    writeStringKey(KEY_USER_LAST_NAME, lastName);
  }

  public String getUserLastName() {
    return readStringValue(KEY_USER_LAST_NAME, "");
  }

  public void setUserEmail(String email) {
    writeStringKey(KEY_USER_EMAIL, email);
  }

  public String getUserEmail() {
    return readStringValue(KEY_USER_EMAIL, "");
  }

  public void setToken(String token) {
    writeStringKey(KEY_TOKEN, token);
  }

  public String getToken() {
    return readStringValue(KEY_TOKEN, "");
  }

  /**
   * True when no token is stored, because getToken reads "" then.
   */
  public boolean isTokenEmpty() {
    return getToken().length() == 0;
  }
  public void setSelectedLocale(String localeLang) {
    writeStringKey(KEY_SELECTED_LOCALE, localeLang);
  }

  /**
   * Returns null when no locale has been chosen.
   */
  public String getSelectedLocale() {
    return readStringValue(KEY_SELECTED_LOCALE, null);
  }

  public void setFcmDeviceToken(String s) {
    writeStringKey(KEY_FCM_DEVICE_TOKEN, s);
  }

  public String getFcmDeviceToken() {
    return readStringValue(KEY_FCM_DEVICE_TOKEN, "");
  }

  public void setDeviceTokenDelivered(boolean delivered) {
    writeBooleanKey("deviceTokenDelivered", delivered);
  }

  public boolean isDeviceTokenDelivered() {
    return readBooleanValue("deviceTokenDelivered", false);
  }

  public void setUserWasLogin(boolean wasLogin) {
    writeBooleanKey(KEY_IS_USER_WAS_LOGIN, wasLogin);
  }

  public boolean isUserWasLogin() {
    return readBooleanValue(KEY_IS_USER_WAS_LOGIN, false);
  }

  public final void setAnonymousUser(boolean isAnonymous) {
    writeBooleanKey(KEY_ANONYMOUS_USER, isAnonymous);
  }

  public boolean isAnonymousUser() {
    return readBooleanValue(KEY_ANONYMOUS_USER, false);
  }

  /**
   * Without a token (before the first login) there is no basket: the menu leaves it out and no
   * basket count is asked for. A guest, with the anonymous token, has the menu (its Log in) and the basket.
   */
  public boolean isBasketHidden() {
    return TextUtils.isEmpty(getToken());
  }

  /**
   * Each setter commits on its own, so the fields are stored one by one, and anonymousFresh copies
   * isAnonymous. A null accountType throws at setAccountType after the earlier fields are already
   * written.
   */
  public void saveAccountInfo(String token,
                              String id, String email,
                              String name, String lastName,
                              boolean isAnonymous,
                              AccountType accountType) {
    setUserId(id);
    setToken(token);
    setUserEmail(email);
    setUserName(name);
    setUserLastName(lastName);
    setAnonymousUser(isAnonymous);
    anonymousFresh.setValue(isAnonymous);
    setAccountType(accountType);
  }

  /**
   * Stored as the enum ordinal, with LUPA when unset, so reordering AccountType changes what the
   * stored numbers mean.
   */
  public AccountType getAccountType() {
    final int code = readIntValue(AppSettings.KEY_ACCOUNT_TYPE, AccountType.LUPA.ordinal());

    return AccountType.values()[code];
  }

  public final void setAccountType(AccountType accountType) {
    writeIntKey(KEY_ACCOUNT_TYPE, accountType.ordinal());
  }

  /**
   * A non-empty read version wins, else the server's; since the constructor clears the read
   * version, right after construction this returns licenseVersionServer.
   */
  public String getLicenseVersion() {
    String version = licenseVersionRead.getValue();
    if (!version.isEmpty()) {
      return version;
    }
    return licenseVersionServer.getValue();
  }

  public String getDebugHolidayEnd() {
    return readStringOrEmptyKey(KEY_DEBUG_HOLIDAY_END);
  }

  public void setDebugHolidayEnd(String holidayEnd) {
    writeStringKey(KEY_DEBUG_HOLIDAY_END, holidayEnd);
  }

  public String getDebugHolidayStart() {
    return readStringOrEmptyKey(KEY_DEBUG_HOLIDAY_START);
  }

  public void setDebugHolidayStart(String holidayStart) {
    writeStringKey(KEY_DEBUG_HOLIDAY_START, holidayStart);
  }

  public String getDebugSaleEnd() {
    return readStringOrEmptyKey(KEY_DEBUG_SALE_END);
  }

  public void setDebugSaleEnd(String saleEnd) {
    writeStringKey(KEY_DEBUG_SALE_END, saleEnd);
  }

  public String getDebugSaleStart() {
    return readStringOrEmptyKey(KEY_DEBUG_SALE_START);
  }

  public void setDebugSaleStart(String saleStart) {
    writeStringKey(KEY_DEBUG_SALE_START, saleStart);
  }

  public boolean isDebugSaleSettingsEnabled() {
    return readBooleanValue(KEY_DEBUG_SALE_SETTINGS_ENABLED, false);
  }

  public void setDebugSaleSettingsEnabled(boolean isEnabled) {
    writeBooleanKey(KEY_DEBUG_SALE_SETTINGS_ENABLED, isEnabled);
  }

  public String getGooglePhoto2AccessToken() {
    return readStringValue(KEY_GOOGLE_PHOTO_2_ACCESS_TOKEN, null);
  }

  public void setGooglePhoto2AccessToken(String accessToken) {
    writeStringKey(KEY_GOOGLE_PHOTO_2_ACCESS_TOKEN, accessToken);
  }

  public String getGooglePhoto2RefreshToken() {
    return readStringValue(KEY_GOOGLE_PHOTO_2_REFRESH_TOKEN, null);
  }

  public String getGooglePhoto2Email() {
    return readStringValue(KEY_GOOGLE_PHOTO_2__EMAIL, null);
  }

  /**
   * All three null removes the three keys in one commit. Otherwise each is written on its own, and
   * any one passed as null is removed by putString.
   */
  public void setGooglePhoto2Credentials(String email, String accessToken, String refreshToken) {
    if (email == null && accessToken == null && refreshToken == null) {
      final SharedPreferences.Editor edit = prefs.edit();
      edit.remove(KEY_GOOGLE_PHOTO_2__EMAIL);
      edit.remove(KEY_GOOGLE_PHOTO_2_ACCESS_TOKEN);
      edit.remove(KEY_GOOGLE_PHOTO_2_REFRESH_TOKEN);
      edit.apply();
    } else {
      writeStringKey(KEY_GOOGLE_PHOTO_2__EMAIL, email);
      writeStringKey(KEY_GOOGLE_PHOTO_2_ACCESS_TOKEN, accessToken);
      writeStringKey(KEY_GOOGLE_PHOTO_2_REFRESH_TOKEN, refreshToken);
    }
  }

  /**
   * Example: accepted "1.0", read "", server "2.0" gives false; once accepted is set to "2.0" it
   * gives true.
   */
  public boolean isLicenseVersionAccepted() {
    return TextUtils.equals(licenseVersionAccepted.getValue(), getLicenseVersion());
  }

  /**
   * These factories mark every flag they build debugOnly and not reportable, with the given value
   * (or 0, "" or false) as both default and fallback.
   */
  public final IntFlag newIntFlag(String key) {
    return new IntFlag(key, 0, 0, false, true);
  }

  public final IntFlag newIntFlagWithDefault(String key, int fallbackValue) {
    return new IntFlag(key, fallbackValue, fallbackValue, false, true);
  }

  /**
   * The limit is stored in the flag; the int itself reads 0 until written.
   */
  public final IntLimitFlag newIntFlagWithMin(String key, int limit) {
    return new IntLimitFlag(key, limit);
  }

  public final StringFlag newStringFlag(String key) {
    return new StringFlag(key, "", "", false, true);
  }

  public final StringFlag newStringFlagWithDefault(String key, String fallbackValue) {
    return new StringFlag(key, fallbackValue, fallbackValue, false, true);
  }

  public final BooleanFlag newBooleanFlag(String key) {
    return new BooleanFlag(key, false, false, null, null, false, true);
  }

  public final BooleanFlag newBooleanFlagWithDefault(String key, boolean fallbackValue) {
    return new BooleanFlag(key, fallbackValue, fallbackValue, null, null, false, true);
  }

  /**
   * Whether tapping the flip book's basket button asks for confirmation first. Off unless set.
   */
  public final BooleanFlag basketConfirmEnabled = new BooleanFlag("basket_confirm_enabled");

  public boolean isBasketConfirmEnabled() {
    return basketConfirmEnabled.getValue();
  }

  /**
   * Whether requests that offer a payment (the postcard campaign) ask the server for its test
   * payment. A debug setting, off unless set.
   */
  public final BooleanFlag testPayment = newBooleanFlag("test_payment");

  public boolean isTestPayment() {
    return testPayment.getValue();
  }

  /**
   * The host of the stories list service (the stories component's list host); empty leaves the
   * component's own.
   */
  public final StringFlag peltedorListHost = newStringFlag("peltedor_list_host");

  // InstagramClient: Instagram's graph and sign-in servers, settable as server_uri_main is (defaults Instagram's own)
  public final StringFlag instagramGraphUri = new StringFlag("instagram_graph_uri", "https://graph.instagram.com/");
  public final StringFlag instagramAuthUri = new StringFlag("instagram_auth_uri", "https://api.instagram.com/oauth/");

  // GooglePhotosProtocol: Google's Photos Library and Picker servers, settable as server_uri_main is (defaults Google's own)
  public final StringFlag googlePhotosLibraryUri = new StringFlag("google_photos_library_uri", "https://photoslibrary.googleapis.com/");
  public final StringFlag googlePhotosPickerUri = new StringFlag("google_photos_picker_uri", "https://photospicker.googleapis.com/");
  // InAppInfoDialog: the in-app info page, settable as server_uri_main is (default the site's own page)
  public final StringFlag inAppInfoUri = new StringFlag("in_app_info_uri", "https://www.albums.example/in-app.aspx");
  // LupaApplication.getAuthConfig: Google's OAuth authorization and token endpoints of the Google Photos sign-in, settable as server_uri_main is (defaults Google's own)
  public final StringFlag googleAuthUri = new StringFlag("google_auth_uri", "https://accounts.google.com/o/oauth2/v2/auth");
  public final StringFlag googleTokenUri = new StringFlag("google_token_uri", "https://oauth2.googleapis.com/token");
}
