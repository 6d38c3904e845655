package il.co.eltevik.lupagroupa.analytics;

import android.app.Activity;

import app.checkout.AddressDetails;
import app.analytics2.AnalyticsTracker;
import il.co.eltevik.lupagroupa.CrashlyticsLogger;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaDeepLink;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.CreateAlbumFragment;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;

import java.util.ArrayList;
import java.util.Date;

/**
 * Forwards app events to all analytics trackers.
 */
public class Analytics {

	/**
	 * The calendar format goes to the local and server trackers. The event tracker only gets a
	 * configuration start, with no argument.
	 */
	public void trackSync (String format) {
		localTracker.trackCalendarFormatSelected (format);
		serverTracker.logCalendarFormatSelected (format);
		eventTracker.calendarConfigurationStart ();
	}
	public void trackLocal (String eventToken) {
		localTracker.trackBookClosed (eventToken);
	}

	public void trackFriendIntent (String eventToken, FriendIntentSource source) {
		serverTracker.logBookFriendIntent (eventToken);
		eventTracker.bookFriendIntent (eventToken, source);
	}

	/**
	 * Tracks the creation of a new album.
	 */
	public void trackAlbumCreation (String eventToken, String bookName, CreateAlbumFragment.Source source, String eventType) {
		// All three trackers get eventType, but the local tracker does not receive source.
		localTracker.trackNewBookCreated (eventToken, bookName, eventType);
		serverTracker.logNewBookStarted (eventToken, bookName, source, eventType);
		eventTracker.bookCreate (eventToken, bookName, source, eventType);

	}

	public void trackAlbumOpened (String eventToken) {
		serverTracker.logBookPhotoCover (eventToken);
		eventTracker.bookPhotoCover (eventToken);
	}

	public void trackPreviewOptions (String screenName,
		boolean hasEpilogue,
		boolean epilogueHasQrCode,
		boolean hasPrologue,
		boolean prologueHasQrCode) {
		// Only the server tracker gets the four flags. The local and event trackers get screenName
		// alone.
		serverTracker.logEnterScreenWithEpilogueInfo (screenName, hasEpilogue, epilogueHasQrCode, hasPrologue, prologueHasQrCode);
		localTracker.trackEnterScreen (screenName);
		eventTracker.trackEnterScreen (screenName);
	}

	public void trackPhotoRemoved (String eventToken) {

		serverTracker.logBookCropRotate (eventToken);
	}

	public void trackTileDeleted (TileDeleteSource source) {
		serverTracker.logTileUploadSummaryDelete ();
		localTracker.trackTileUploadSummaryDelete ();
		eventTracker.tileImageDelete (source);
	}

	public void trackPreviewMode (String eventToken, boolean rotated, boolean flipped, boolean textEdited) {
		eventTracker.bookImageSave (eventToken, rotated, flipped, textEdited);
	}

	public void trackAlbumCropSaved (String eventToken, boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logBookCropSave (eventToken, rotated, flipped, textChanged);
	}

	public void trackCalendarCropSaved (boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logCalendarCropSave (rotated, flipped, textChanged);
	}

	public void trackCalendarDelete () {
		serverTracker.logCalendarCropDelete ();
	}

	public void trackEditStart (String eventToken) {
		serverTracker.logBookCropFlip (eventToken);
	}

	public void trackFail (String eventToken) {
		serverTracker.logBookCropText (eventToken);
	}

	public void trackSettingsChanged (boolean withBorder, boolean withFilter, boolean rotated, boolean flipped) {
		serverTracker.logTileEditSave ();
		localTracker.trackTileEditSave ();
		eventTracker.tileImageSave (withBorder, withFilter, rotated, flipped);
	}

	public void trackBackgroundReset () {
		serverTracker.logTileUploadSummaryEdit ();
		localTracker.trackTileUploadSummaryEdit ();
	}

	public void trackTileAdded (String token, int format, int cover, int pageType, String theme, int pages, int quantity, String name, String productType) {
		// productType is passed first. Compare trackCalendarTile, which passes "calendar" with a
		// quantity of 1, and trackTileSaved, which passes "tile" with its quantity and an empty
		// name.
		eventTracker.checkoutAddBasket (productType, token, format, cover, pageType, theme, pages, quantity, name);
	}

	public void trackCalendarTile (String token, int format, int cover, int pageType, String theme, int pages, String name) {
		serverTracker.logCalendarAddToBasket ();
		localTracker.trackCalendarAddToBasket ();
		eventTracker.checkoutAddBasket ("calendar", token, format, cover, pageType, theme, pages, 1, name);
	}

	public void trackExport (String eventToken) {
		serverTracker.logBookDelete (eventToken);
		eventTracker.bookDelete (eventToken);
	}

	public void trackCount (String calendarId, int count) {
		eventTracker.calendarRenderStart (calendarId, count);
	}

	public void trackAlbumClose (String eventToken, CloseAlbumTrigger trigger) {
		eventTracker.bookCloseIntent (eventToken, trigger);
	}

	public void trackEmail (String eventToken) {
		serverTracker.logBookReopen (eventToken);
		localTracker.trackBookReopen (eventToken);
	}

	public void trackBackground () {
		serverTracker.logCheckoutStart ();
		// Unlike most methods, this one also reaches sessionTracker.
		sessionTracker.logCheckoutStart ();
		localTracker.trackPlaceOrderStartedCheckout ();
		eventTracker.checkoutStart ();
	}

	public void trackOrder (AddressDetails addressDetails) {
		serverTracker.logCheckoutAddressDetails (addressDetails);
		localTracker.trackCheckoutAddressDetails ();

		// The event tracker gets the full details, while the local tracker gets none.
		eventTracker.checkoutPersonalDetails (addressDetails);
	}

	public void trackOrderCancel (AddressDetails addressDetails) {
		serverTracker.logCheckoutAddressDetailsTiles (addressDetails);
		localTracker.trackCheckoutAddressDetailsTiles ();
		eventTracker.checkoutPersonalDetails (addressDetails);
	}

	public void trackToggle (String eventToken, boolean isPrivate) {
		serverTracker.logBookFriendAdd (eventToken, isPrivate);
		eventTracker.bookFriendAdd (eventToken, isPrivate);
	}

	public void trackEnterScreen (String screenName) {
		serverTracker.enterScreen (screenName);
		localTracker.trackEnterScreen (screenName);
		eventTracker.trackEnterScreen (screenName);
	}

	public void trackPageCount (int skinId) {
		localTracker.trackCalendarSkinSelected (skinId);
		serverTracker.logCalendarSkinSelected (skinId);
	}

	public void trackNamedEvent (String shipmentType) {
		serverTracker.logCheckoutShipmentDetailsTiles ();
		localTracker.trackCheckoutShipmentDetailsTiles ();
		eventTracker.checkoutDelivery (shipmentType);
	}

	public void trackMessage (String eventToken) {
		eventTracker.bookEditTheme (eventToken);
	}

	public void trackTitle (String eventToken) {
		serverTracker.logFlipBookBadTree (eventToken);
		localTracker.trackFlipBookBadTree (eventToken);
	}

	/**
	 * Besides the three trackers, the screen name is written as a line to the crash logger.
	 */
	public void trackScreen (String screenName) {
		albumEvents.logLine (screenName);
		serverTracker.screenView (screenName);
		localTracker.trackScreen (screenName);
		eventTracker.trackScreen (screenName);
	}

	/**
	 * A calendar's pages finished rendering; only the event tracker is told.
	 */
	public void sendCalendarUploaded (String calendarId) {
		eventTracker.calendarRenderComplete (calendarId);
	}

	public void trackCoverChange (String token) {
		localTracker.updateUninstallToken (token);
		eventTracker.setPushToken (token);
	}

	public void trackDeepLinkOpened (Activity activity, LupaDeepLink link) {
		localTracker.registerConversionListener (activity, link);
	}

	public void trackCalendarStarted () {
		localTracker.trackCalendarStarted ();
		serverTracker.logCalendarStarted ();
	}

	public void trackPhotoSourceSelected (PhotoSource photoSource) {
		serverTracker.logTileGallerySourceSelected (photoSource);
		localTracker.trackTileGallerySourceSelected (photoSource);
		eventTracker.tileGallerySourceSelected (photoSource);
	}

	public void trackGallerySourceSelected (PhotoSource photoSource) {
		serverTracker.logCalendarGallerySourceSelected (photoSource);
		localTracker.trackCalendarGallerySourceSelected (photoSource);
		eventTracker.calendarGallerySourceSelected (photoSource);
	}

	/**
	 * Only the event tracker is notified.
	 */
	public void trackAppOpen () {
		eventTracker.homeStart ();
	}

	public void trackChange (String eventToken) {
		serverTracker.logBookViewPhotos (eventToken);
		localTracker.trackBookViewPhotos (eventToken);
		eventTracker.bookViewPhotos (eventToken);
	}

	public void trackResume () {
		serverTracker.logCheckoutStartTiles ();
		sessionTracker.logCheckoutStartTiles ();
		localTracker.trackPlaceOrderStartedCheckoutTiles ();
		eventTracker.checkoutStartTiles ();
	}

	public void trackSearch (String eventName) {
		eventTracker.trackEvent (eventName);
	}

	public void trackShareLink (String id, String token, String name) {
		serverTracker.logCheckoutDelete (id);
		localTracker.trackCheckoutDelete (id);
		eventTracker.checkoutDelete (id, token, name);
	}

	public void trackDeepLinkType (DeepLinkType deepLinkType, boolean isAuthValid) {
		eventTracker.deeplinkHandled (deepLinkType, isAuthValid);
	}

	public void trackCharge (String product) {
		serverTracker.logChooseProductSelected (product);
		localTracker.trackChooseProductSelected (product);
		eventTracker.productSelect (product);
	}

	public void trackNotifications (boolean approved) {
		serverTracker.logLegalConditionsApproval (approved);
		localTracker.trackLegalConditionsApproval (approved);
		eventTracker.legalConditionsApproval (approved);
	}

	public void trackPermissions (boolean isEpilogue, boolean hasQrCode) {
		serverTracker.logEpiloguePrologueEditFinished (isEpilogue, hasQrCode);
		localTracker.trackEpilogPrologueEditFinished (isEpilogue, hasQrCode);
		eventTracker.epiloguePrologueEditFinished (isEpilogue, hasQrCode);
	}

	public void trackUploadComplete (String eventToken, int uploadedCount, int failedCount) {
		serverTracker.logBookPhotosUploaded (eventToken, uploadedCount, failedCount);
		eventTracker.bookUploadComplete (eventToken, uploadedCount, failedCount);
	}

	public void trackDate (String eventToken, Date creationDate) {
		serverTracker.logBookPhotosSelectionDecline (eventToken, creationDate);
	}

	public void trackUserChanged (String eventToken) {
		serverTracker.logPageEditorSave (eventToken);
		localTracker.trackPageEditorSave ();
		eventTracker.bookEditSave (eventToken);
	}

	public void trackSearchQuery (String eventToken) {
		serverTracker.logBookCropDelete (eventToken);
		eventTracker.bookImageDelete (eventToken);
	}

	public void trackFilters (String eventToken, String eventType, boolean hasEpilogue, boolean epilogueHasQrCode, boolean hasPrologue, boolean prologueHasQrCode) {
		// The session tracker gets only eventToken and eventType, and the flags go to the server tracker
		// alone.
		sessionTracker.logAddToCart (eventToken, eventType);
		serverTracker.logBookCheckoutIntent (eventToken, eventType, hasEpilogue, epilogueHasQrCode, hasPrologue, prologueHasQrCode);
	}

	public void trackLanguage (String eventToken) {
		serverTracker.logFlipBookPhotoArrange (eventToken);
		localTracker.trackFlipBookPhotoArrange (eventToken);
		eventTracker.bookEditIntent (eventToken);
	}

	/**
	 * Uses the same screen path as trackScreen, with the epilogue flags going to the server
	 * tracker only.
	 */
	public void trackFeedback (String screenName, boolean hasEpilogue, boolean epilogueHasQrCode, boolean hasPrologue, boolean prologueHasQrCode) {
		serverTracker.logScreenWithEpilogueInfo (screenName, hasEpilogue, epilogueHasQrCode, hasPrologue, prologueHasQrCode);
		albumEvents.logLine (screenName);
		localTracker.trackScreen (screenName);
		eventTracker.trackScreen (screenName);
	}

	/**
	 * All tracker fields stay null until initialize runs. Any track call before that throws
	 * NullPointerException.
	 */
	public AnalyticsTracker sessionTracker;
	public AppsFlyerIntegration localTracker;
	public Analytics2 serverTracker;

	public EventTracker eventTracker;

	public void initialize (LupaApplication application, CrashlyticsLogger crashlyticsLogger) {

		this.sessionTracker = new AnalyticsTracker ();

		sessionTracker.init (application, false, application.getSettings ().debugFacebookAd
			.getValue ());

		this.localTracker = new AppsFlyerIntegration ();
		localTracker.init (application, true);

		this.serverTracker = new Analytics2 ();
		serverTracker.initialize (application, application.getSettings ().analyticsFirebaseEnabled
			.getValue ());

		// Crash-logger lines and the user email set at login and sign-up go through this logger.
		albumEvents = crashlyticsLogger;

		eventTracker = new EventTracker ();
		// The callback reads this.serverTracker when it is invoked, and that field is already
		// assigned above.
		eventTracker.initialize (
			application,
			deviceId -> this.serverTracker.setObjectId (deviceId));
	}

	public CrashlyticsLogger albumEvents;

	/**
	 * Tracks a user login.
	 */
	public void trackAccountLogin (String userId, String email, String firstName, String lastName, boolean newsletter, Date registrationDate, AccountType accountType) {
		String method = accountTypeName (accountType);

		serverTracker.logLogin (email, firstName, lastName, newsletter, method);
		localTracker.trackLogin (email, newsletter, method);
		albumEvents.setUserEmail (email);
		eventTracker.userLogin (userId, email, firstName, lastName, newsletter, registrationDate, method);
	}

	public final String accountTypeName (AccountType accountType) {
		String name ;
		// LUPA, FACEBOOK and GOOGLE map to "Lupa", "Facebook" and "Google", and any other constant
		// gives "". A null accountType throws NullPointerException at the switch.
		switch (accountType) {
			case LUPA:
				name = "Lupa";
				break;
			case FACEBOOK:
				name = "Facebook";
				break;
			case GOOGLE:
				name = "Google";
				break;
			default:
				name = "";
				break;
		}
		return name;
	}

	/**
	 * Tracks a completed sign up, including the account type.
	 */
	public void trackAlbumCreated (
		String userId,
		String email,
		String firstName,
		String lastName,
		String phoneNumber,
		String birthDate,
		boolean newsletter,
		Date registrationDate,
		AccountType accountType) {

		String method = accountTypeName (accountType);

		serverTracker.logSignUp (email, firstName, lastName, phoneNumber, birthDate, newsletter, method);
		// The session tracker is told only the account type name.
		sessionTracker.logRegistration (method);
		albumEvents.setUserEmail (email);
		eventTracker.userRegister (userId, email, firstName, lastName, phoneNumber, birthDate, registrationDate, newsletter, method);
		localTracker.trackUserRegistered (email, newsletter, method);
	}

	public void trackShare (String userId, String email, String firstName, String lastName)
	{
		// The server tracker uses email as the user id, while the event tracker gets all four
		// values.
		serverTracker.updateUserId (email);
		eventTracker.updateUser (userId, email, firstName, lastName);
	}

	public void trackAlbumRenamed (String eventToken, String themeName) {
		serverTracker.logBookThemeSelected (eventToken, themeName);
		localTracker.trackBookThemeSelected (eventToken, themeName);
		eventTracker.bookThemeSelected (eventToken, themeName);
	}

	public void trackAlbumSaved (String eventToken) {
		serverTracker.logBookPhotoText (eventToken);
		eventTracker.bookPhotoText (eventToken);
	}

	public void trackAlbumDeleted (String eventToken) {
		serverTracker.logBookPhotoDelete (eventToken);
		eventTracker.bookPhotoDelete (eventToken);
	}

	public void trackAlbumFlag (String eventToken, boolean isPrivate) {
		serverTracker.logBookFriendInvite (eventToken, isPrivate);
		eventTracker.bookFriendInvite (eventToken, isPrivate);
	}

	public void trackAlbumDated (String email, String firstName, String lastName, Date registrationDate) {
		serverTracker.setUserDetails (email, firstName, lastName, registrationDate);
		// Positions the event tracker receives no data for are passed as null.
		eventTracker.updateUserAttributes (null, email, firstName, lastName, null, null, registrationDate);
	}

	public void flushTrackers () {
		// This only undoes the conversion listener registered in trackDeepLinkOpened.
		localTracker.unregisterConversionListener ();
	}

	public void trackActivityStart (Activity activity) {
		serverTracker.setActivity (activity);
	}

	public void trackFullEvent (
		String eventToken,
		Date creationDate,
		boolean rendered,
		int errorCode,
		String theme,
		String layout,
		String name,
		String eventType) {

		// The local tracker hears of a processed book only when rendered is true.
		if (rendered)
			localTracker.trackBookRendered (eventToken, eventType);
		serverTracker.logBookProcessed (eventToken, creationDate, rendered, errorCode, theme, layout, eventType);
		sessionTracker.logViewContent (
			eventToken,
			creationDate,
			rendered,
			errorCode,
			theme,
			layout,
			name,
			eventType);

		eventTracker.bookProcessed (eventToken, creationDate, rendered, errorCode, theme, layout, name, eventType);
	}

	public void trackPurchase (LupaPurchase purchase) {
		serverTracker.logPurchase (purchase);
		sessionTracker.logPurchase (purchase);
		localTracker.trackPurchase (purchase);
		eventTracker.trackPurchase (purchase);
	}

	public void trackLogoutAll ()
	{
		eventTracker.pop_up_newsletter ();
	}

	public void trackPush (String eventToken) {
		localTracker.trackBookReopened (eventToken);
		eventTracker.bookReopen (eventToken);
	}

	public void noop () {
		// Do nothing
	}

	public void trackAlbumClosed (String eventToken) {
		serverTracker.logBookFriendUnshare (eventToken);
		eventTracker.bookFriendUnshare (eventToken);
	}

	public void trackAlbumPreview () {
		serverTracker.logCheckoutStartConfigurator ();
		localTracker.trackCheckoutStartConfigurator ();
	}

	public void trackSessionEvent (String reason) {
		serverTracker.logPaymentFailed (reason);
		sessionTracker.logAddPaymentInfo (reason);
	}

	public void trackShipmentDetails (String shipmentType) {
		serverTracker.logCheckoutShipmentDetails ();
		localTracker.trackCheckoutShipmentDetails ();
		// Shares checkoutDelivery with trackNamedEvent, but here the server and local trackers get
		// the non-tile shipment events.
		eventTracker.checkoutDelivery (shipmentType);
	}

	public void trackPhotosAdded (String eventToken, Date creationDate, PhotoSource source, int count, boolean textAdded) {
		localTracker.trackBookPhotosAdded (eventToken, source, count);
		serverTracker.logBookPhotosAdded (eventToken, creationDate, source, count, textAdded);
		eventTracker.bookUploadAdded (eventToken, creationDate, source, count);
	}

	public void trackPhotoSelected (String eventToken, Date creationDate, int photosCount, PhotoSource source, boolean isJustReOpened, GallerySourceButton gallerySourceButton) {
		serverTracker.logBookPhotosSelected (eventToken, creationDate, photosCount, source, isJustReOpened, gallerySourceButton);
		eventTracker.bookGallerySelected (eventToken, creationDate, photosCount, source);
	}

	/**
	 * This overload of trackCount takes a PhotoSource and reaches three trackers. The String
	 * overload reaches only the event tracker.
	 */
	public void trackCount (PhotoSource source, int photoCount) {
		serverTracker.logTilePhotosSelected (source, photoCount);
		localTracker.trackTilePhotosSelected (source, photoCount);
		eventTracker.tileGallerySelected (source, photoCount);
	}

	public void syncAlbums (ArrayList<Album> albums) {
		serverTracker.logAlbumSummary (albums);
	}

	public void trackTileSaved (String token,
		int format,
		int cover,
		int pageType,
		String theme,
		int pages,
		int quantity) {

		eventTracker.checkoutAddBasket ("tile", token, format, cover, pageType, theme, pages, quantity, "");
	}

	public void trackPhotoFrom (String eventToken, PhotoSource source) {
		serverTracker.logBookGallerySourceSelected (eventToken, source);
		localTracker.trackBookGallerySourceSelected (eventToken, source);
		eventTracker.bookGallerySourceSelected (eventToken, source);
	}

	public void trackGalleryButton (String eventToken, GallerySourceButton button) {
		eventTracker.bookGallerySource (eventToken, button);
	}

	public void trackDeleteRequest (String eventToken) {
		serverTracker.logBookFriendDelete (eventToken);
		eventTracker.bookFriendDelete (eventToken);
	}

	public void trackLogout () {
		serverTracker.logout ();
		eventTracker.userLogout ();
	}

	public void trackPhotoUpload (String size,
		int designId,
		int startYear,
		int startMonth,
		boolean showHebrewDates,
		boolean showSabbathHours,
		String sabbathHoursPosition) {

		serverTracker.logCalendarDetails (size, designId, startYear, startMonth, showHebrewDates, showSabbathHours, sabbathHoursPosition);
		// The local tracker receives only startMonth.
		localTracker.trackCalendarDetails (startMonth);
		eventTracker.calendarConfigurationComplete (size, designId, startYear, startMonth, showHebrewDates, showSabbathHours, sabbathHoursPosition);
	}

	public void trackCalendarSetupFinished (String size,
		int designId,
		int startYear,
		int startMonth,
		boolean showHebrewDates,
		boolean showSabbathHours,
		String sabbathHoursPosition,
		int personalDatesCount) {

		serverTracker.logCalendarSetupFinished (size,
			designId,
			startYear,
			startMonth,
			showHebrewDates,
			showSabbathHours,
			sabbathHoursPosition,
			personalDatesCount
		);
		// The local tracker gets no arguments, and the event tracker is not called.
		localTracker.trackCalendarSetupFinished ();
	}

	public void trackSubscription (boolean rotated, boolean flipped, boolean textEdited) {
		eventTracker.calendarImageSave (rotated, flipped, textEdited);
	}

	public void trackPurchaseRefund (LupaPurchase purchase) {
		serverTracker.logCheckoutDetailsPageTiles (purchase);
		localTracker.trackCheckoutDetailsPageTiles ();
		// Both this and trackCheckoutDetails send checkoutEntry, and this one uses the tile
		// variants for the server and local trackers.
		eventTracker.checkoutEntry (purchase);
	}

	public void trackCheckoutDetails (LupaPurchase purchase) {
		serverTracker.logCheckoutDetailsPage (purchase);
		localTracker.trackCheckoutDetailsPage ();
		eventTracker.checkoutEntry (purchase);
	}

	public enum PhotoSource {
		GALLERY,
		GOGGLE_PHOTOS,
		INSTAGRAM,
		DESIGN_TILES,
		GENERIC;

		/**
		 * Returns a new array in declaration order on each call. A constant added to the enum must
		 * be added here too.
		 */
		public static PhotoSource [] allValues () {
			return new PhotoSource [] {
				GALLERY,
				GOGGLE_PHOTOS,
				INSTAGRAM,
				DESIGN_TILES,
				GENERIC
			};
		}
	}

	public enum DeepLinkType {
		SIGNIN,
		REGISTER;

		/**
		 * Returns a new array each call, and new constants must be added here as well.
		 */
		public static DeepLinkType [] allValues () {
			return new DeepLinkType [] {
				SIGNIN,
				REGISTER
			};
		}
	}

	/**
	 * A flip book put in the basket as it is; the calendar's counterpart is trackCalendarTile.
	 */
	public void logAddToBasket (String eventToken) {
		serverTracker.logBookAddToBasket (eventToken);
		localTracker.trackBookAddToBasket (eventToken);
	}

	/**
	 * The present icon of the product screen was tapped.
	 */
	public void trackPresentClick () {
		serverTracker.logPresentClick ();
		eventTracker.presentClick ();
	}

	/**
	 * The device gallery's album list was left without opening an album.
	 */
	public void reportGalleryClosed (String eventToken, String albumId) {
		eventTracker.bookGalleryClosed (eventToken, albumId);
	}
}
