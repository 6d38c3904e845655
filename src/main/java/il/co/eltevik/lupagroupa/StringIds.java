/*
 * Holds resource ids for strings and plurals used across the app. The first fifteen fields are
 * non-final and carry literal numbers. The rest alias entries of the generated R class, all final
 * except one.
 */
package il.co.eltevik.lupagroupa;

public final class StringIds {

	// aapt resource value: 0x7f110000
	public static int stringRes1 = 0x7f110000;

	// aapt resource value: 0x7f110001
	public static int stringRes2 = 0x7f110001;

	// aapt resource value: 0x7f110002
	public static int stringRes3 = 0x7f110002;

	// aapt resource value: 0x7f110003
	public static int stringRes4 = 0x7f110003;

	// aapt resource value: 0x7f110004
	public static int stringRes5 = 0x7f110004;

	// aapt resource value: 0x7f110005
	public static int stringRes6 = 0x7f110005;

	// aapt resource value: 0x7f110006
	public static int stringRes7 = 0x7f110006;

	// aapt resource value: 0x7f110009
	public static int stringRes8 = 0x7f110009;

	// aapt resource value: 0x7f11000a
	public static int stringRes9 = 0x7f11000a;

	// aapt resource value: 0x7f11000b
	public static int stringRes10 = 0x7f11000b;

	// aapt resource value: 0x7f11000c
	public static int stringRes11 = 0x7f11000c;

	// aapt resource value: 0x7f11000d
	public static int stringRes12 = 0x7f11000d;

	// aapt resource value: 0x7f11000e
	public static int stringRes13 = 0x7f11000e;

	// aapt resource value: 0x7f110010
	public static int stringRes14 = 0x7f110010;

	// aapt resource value: 0x7f110011
	public static int stringRes15 = 0x7f110011;

	/**
	 * Unlike the aliases below, this one is not final, so code may point it at another string id
	 * at runtime.
	 */
	public static int forbiddenCharsMessage = R.string.forbidden_chars_message;
	/**
	 * Each field from here on is a final alias of an R entry with the same spelling, so renaming a
	 * resource breaks the matching line at compile time. Upper-case names sort before lower-case
	 * ones, and the order has no effect.
	 */
	public static final int CROP_BACK_TEXT = R.string.CROP_BACK_TEXT;
	public static final int CROP_BACK_TITLE = R.string.CROP_BACK_TITLE;
	public static final int CROP_BACK_YES = R.string.CROP_BACK_YES;
	public static final int CROP_FRAGMENT_TITLE = R.string.CROP_FRAGMENT_TITLE;
	public static final int CROP_NEXT_BUTTON_TEXT = R.string.CROP_NEXT_BUTTON_TEXT;
	public static final int SL_ENTER_VALID_EMAIL_0 = R.string.SL_ENTER_VALID_EMAIL_0;
	public static final int SL_FRIEND_INVITE_NEXT = R.string.SL_FRIEND_INVITE_NEXT;
	public static final int SL_FRIEND_INVITE_TITLE = R.string.SL_FRIEND_INVITE_TITLE;
	public static final int SL_HOST_DELETED_FULL_BACKUP = R.string.SL_HOST_DELETED_FULL_BACKUP;
	public static final int SL_LINK_COPIED = R.string.SL_LINK_COPIED;
	public static final int SL_OK_BUTTON = R.string.SL_OK_BUTTON;
	public static final int SL_PICKER_ACCOUNT_FORMAT = R.string.SL_PICKER_ACCOUNT_FORMAT;
	public static final int SL_YOU_CANNOT_BACKUP = R.string.SL_YOU_CANNOT_BACKUP;
	public static final int addPageTitle = R.string.addPageTitle;
	public static final int addTextOption = R.string.addTextOption;
	public static final int addTitleOption = R.string.addTitleOption;
	public static final int albumChooseTitle = R.string.albumChooseTitle;
	public static final int albumImagesTitle = R.string.albumImagesTitle;
	public static final int albumInBasketConfirm = R.string.albumInBasketConfirm;
	public static final int albumInBasketError = R.string.albumInBasketError;
	public static final int albumInBasketMessage = R.string.albumInBasketMessage;
	public static final int albumLimitMessage = R.string.albumLimitMessage;
	/**
	 * albumNameMaxLength and albumNameMinLength point at plurals, not strings. They must be read
	 * with getQuantityString and a count, which also chooses the grammatical form.
	 */
	public static final int albumNameMaxLength = R.plurals.albumNameMaxLength;
	public static final int albumNameMinLength = R.plurals.albumNameMinLength;
	public static final int album_order = R.string.album_order;
	public static final int album_ordered = R.string.album_ordered;
	public static final int calendarFirstViewMessage = R.string.calendarFirstViewMessage;
	/**
	 * cancel and cancel_action are separate resources, so editing the text of one leaves the other
	 * unchanged.
	 */
	public static final int cancel = R.string.cancel;
	public static final int cancel_action = R.string.cancel_action;
	public static final int cannotAddTitleMessage = R.string.cannotAddTitleMessage;
	public static final int cannotAddTitleTitle = R.string.cannotAddTitleTitle;
	public static final int cannot_change_theme = R.string.cannot_change_theme;
	public static final int category_images_count = R.string.category_images_count;
	public static final int category_show_all_count = R.string.category_show_all_count;
	public static final int chooseProductTitle = R.string.chooseProductTitle;
	public static final int confirm_action = R.string.confirm_action;
	public static final int conflictMessage = R.string.conflictMessage;
	public static final int conflictReload = R.string.conflictReload;
	public static final int conflictTitle = R.string.conflictTitle;
	/**
	 * Plurals entry; resolve it with getQuantityString and the count it describes.
	 */
	public static final int containersPerPage = R.plurals.containersPerPage;
	public static final int cover_styles = R.string.cover_styles;
	public static final int defaultTitle = R.string.defaultTitle;
	public static final int density_default_warning = R.string.density_default_warning;
	public static final int density_screen_title = R.string.density_screen_title;
	public static final int density_select_prompt = R.string.density_select_prompt;
	public static final int discardChanges = R.string.discardChanges;
	public static final int dontShowAgain = R.string.dontShowAgain;
	public static final int dragImageHintMessage = R.string.dragImageHintMessage;
	public static final int dragImageHintTitle = R.string.dragImageHintTitle;
	public static final int duplicate_message = R.string.duplicate_message;
	public static final int duplicate_ok = R.string.duplicate_ok;
	public static final int duplicate_title = R.string.duplicate_title;
	public static final int editPageTitle = R.string.editPageTitle;
	public static final int editTextOption = R.string.editTextOption;
	public static final int editTitleOption = R.string.editTitleOption;
	public static final int empty_slots_message = R.string.empty_slots_message;
	public static final int empty_slots_ok = R.string.empty_slots_ok;
	public static final int empty_slots_title = R.string.empty_slots_title;
	public static final int errorTitle = R.string.errorTitle;
	public static final int error_in_progress_message = R.string.error_in_progress_message;
	public static final int error_in_progress_ok = R.string.error_in_progress_ok;
	public static final int error_in_progress_title = R.string.error_in_progress_title;
	public static final int exitAlbumChooseConfirm = R.string.exitAlbumChooseConfirm;
	public static final int exitAlbumChooseMessage = R.string.exitAlbumChooseMessage;
	public static final int exitZoom = R.string.exitZoom;
	/**
	 * Plurals entry; getString is the wrong accessor, so pass a quantity to getQuantityString.
	 */
	public static final int extra_photos = R.plurals.extra_photos;
	public static final int fatalErrorButton = R.string.fatalErrorButton;
	public static final int fatalErrorTitle = R.string.fatalErrorTitle;
	public static final int firstSelectionMessage = R.string.firstSelectionMessage;
	public static final int format_dimension = R.string.format_dimension;
	public static final int friendAlbumError = R.string.friendAlbumError;
	public static final int friend_item_single_action = R.string.friend_item_single_action;
	public static final int friend_request_title = R.string.friend_request_title;
	public static final int friend_requested_description = R.string.friend_requested_description;
	public static final int galleryFirstViewMessage = R.string.galleryFirstViewMessage;
	public static final int galleryTitle = R.string.galleryTitle;
	public static final int gallery_limit_reached = R.string.gallery_limit_reached;
	public static final int i_like_selection = R.string.i_like_selection;
	public static final int licenseAccept = R.string.licenseAccept;
	public static final int licenseWarningTitle = R.string.licenseWarningTitle;
	public static final int limitTitle = R.string.limitTitle;
	public static final int limit_dialog_button = R.string.limit_dialog_button;
	public static final int limit_dialog_title = R.string.limit_dialog_title;
	public static final int make_private = R.string.make_private;
	public static final int make_public = R.string.make_public;
	public static final int maxImagesError = R.string.maxImagesError;
	/**
	 * Plurals entry; the count passed selects the form and can also fill a format argument.
	 */
	public static final int maxLengthExceeded = R.plurals.maxLengthExceeded;
	/**
	 * Plurals entry, read with getQuantityString like the other R.plurals aliases.
	 */
	public static final int max_photos_in_book = R.plurals.max_photos_in_book;
	public static final int monthLimitMessage = R.string.monthLimitMessage;
	/**
	 * next, next_action, next_button_text and str_143_next are four distinct resources, so a
	 * change to one label does not reach the others.
	 */
	public static final int next = R.string.next;
	public static final int next_action = R.string.next_action;
	public static final int next_button_text = R.string.next_button_text;
	public static final int noAlbumSelected = R.string.noAlbumSelected;
	public static final int noImagesSelected = R.string.noImagesSelected;
	public static final int notNowButton = R.string.notNowButton;
	/**
	 * ok, okButton, SL_OK_BUTTON and str_96_ok are separate entries with different ids, even where
	 * their texts may match.
	 */
	public static final int ok = R.string.ok;
	public static final int okButton = R.string.okButton;
	public static final int page_number_format = R.string.page_number_format;
	public static final int parseErrorDismiss = R.string.parseErrorDismiss;
	public static final int parseErrorMessage = R.string.parseErrorMessage;
	public static final int parseErrorRetry = R.string.parseErrorRetry;
	public static final int parseErrorTitle = R.string.parseErrorTitle;
	public static final int permission_cancel = R.string.permission_cancel;
	public static final int permission_ok = R.string.permission_ok;
	public static final int permission_title = R.string.permission_title;
	/**
	 * Plurals entry; read it with getQuantityString and a count.
	 */
	public static final int photos_count = R.plurals.photos_count;
	public static final int progress_remaining = R.string.progress_remaining;
	public static final int quitButton = R.string.quitButton;
	public static final int removeLastImageCancel = R.string.removeLastImageCancel;
	public static final int removeLastImageConfirm = R.string.removeLastImageConfirm;
	public static final int removeLastImageMessage = R.string.removeLastImageMessage;
	public static final int retryButton = R.string.retryButton;
	public static final int rollBackButton = R.string.rollBackButton;
	public static final int rollBackTitle = R.string.rollBackTitle;
	public static final int saveErrorMessage = R.string.saveErrorMessage;
	public static final int screen_title_book_direction = R.string.screen_title_book_direction;
	public static final int select_album_direction = R.string.select_album_direction;
	public static final int selectedCountFormat = R.string.selectedCountFormat;
	public static final int selected_images_count = R.string.selected_images_count;
	public static final int sendButton = R.string.sendButton;
	public static final int session_message = R.string.session_message;
	public static final int session_ok = R.string.session_ok;
	public static final int session_title = R.string.session_title;
	public static final int share_link_description = R.string.share_link_description;
	public static final int share_link_error_button = R.string.share_link_error_button;
	public static final int share_link_error_message = R.string.share_link_error_message;
	public static final int share_link_error_title = R.string.share_link_error_title;
	public static final int share_link_private_button = R.string.share_link_private_button;
	public static final int share_link_public_button = R.string.share_link_public_button;
	public static final int share_type_change_message = R.string.share_type_change_message;
	public static final int share_type_change_title = R.string.share_type_change_title;
	public static final int share_type_title = R.string.share_type_title;
	public static final int snapshotsCancelConfirm = R.string.snapshotsCancelConfirm;
	public static final int snapshotsCancelDismiss = R.string.snapshotsCancelDismiss;
	public static final int snapshotsCancelQuestion = R.string.snapshotsCancelQuestion;
	public static final int snapshotsCanceledByOwner = R.string.snapshotsCanceledByOwner;
	public static final int snapshotsFailedMessage = R.string.snapshotsFailedMessage;
	public static final int snapshotsRetryQuestion = R.string.snapshotsRetryQuestion;
	public static final int spreadEditorTitle = R.string.spreadEditorTitle;
	public static final int spread_footer_add = R.string.spread_footer_add;
	public static final int spread_footer_delete = R.string.spread_footer_delete;
	public static final int spread_footer_empty_container = R.string.spread_footer_empty_container;
	public static final int spread_footer_full = R.string.spread_footer_full;
	public static final int spread_footer_shuffle = R.string.spread_footer_shuffle;
	/**
	 * Plurals entry; read it with getQuantityString and a count.
	 */
	public static final int stack_num_images = R.plurals.stack_num_images;
	public static final int str_124_edit_photo = R.string.str_124_edit_photo;
	public static final int str_13_no = R.string.str_13_no;
	public static final int str_143_next = R.string.str_143_next;
	/**
	 * The field name copies the R entry name exactly, however long, so a resource rename must be
	 * mirrored here.
	 */
	public static final int str_252_editing_has_been_disabled_because_album_has_been_closed_for_editing_by_album_owner = R.string.str_252_editing_has_been_disabled_because_album_has_been_closed_for_editing_by_album_owner;
	public static final int str_70_your_photo_will_be_permanently_deleted = R.string.str_70_your_photo_will_be_permanently_deleted;
	public static final int str_77_yes = R.string.str_77_yes;
	public static final int str_96_ok = R.string.str_96_ok;
	public static final int str_album_closed_for_editing = R.string.str_album_closed_for_editing;
	public static final int str_dialog_title = R.string.str_dialog_title;
	public static final int str_discard_changes_cancel = R.string.str_discard_changes_cancel;
	public static final int str_discard_changes_confirm = R.string.str_discard_changes_confirm;
	public static final int str_discard_changes_message = R.string.str_discard_changes_message;
	public static final int successTitle = R.string.successTitle;
	public static final int terms_of_use_title = R.string.terms_of_use_title;
	/**
	 * Plurals entry; read it with getQuantityString and a count.
	 */
	public static final int themeCount = R.plurals.themeCount;
	public static final int themes_need_login = R.string.themes_need_login;
	public static final int tilesAboutCount = R.string.tilesAboutCount;
	public static final int tilesAboutTitle = R.string.tilesAboutTitle;
	public static final int tilesBasketLimit = R.string.tilesBasketLimit;
	public static final int tilesBasketLimitButton = R.string.tilesBasketLimitButton;
	public static final int tilesLimitMessage = R.string.tilesLimitMessage;
	public static final int tiles_gallery_title = R.string.tiles_gallery_title;
	public static final int titleWarningMessage = R.string.titleWarningMessage;
	public static final int titleWarningTitle = R.string.titleWarningTitle;
	public static final int unsavedChangesMessage = R.string.unsavedChangesMessage;
	public static final int unsavedChangesTitle = R.string.unsavedChangesTitle;
	/**
	 * Plurals entry, the last R.plurals alias here; read it with getQuantityString and a count.
	 */
	public static final int update_selected_x_images = R.plurals.update_selected_x_images;
	public static final int upgradeAlbumCancel = R.string.upgradeAlbumCancel;
	public static final int upgradeAlbumConfirm = R.string.upgradeAlbumConfirm;
	public static final int upgradeAlbumMessage = R.string.upgradeAlbumMessage;
	public static final int upgradeAlbumTitle = R.string.upgradeAlbumTitle;
	public static final int warning_accept = R.string.warning_accept;
	public static final int warning_cancel = R.string.warning_cancel;
	public static final int warning_title = R.string.warning_title;
	public static final int zoom = R.string.zoom;
}
