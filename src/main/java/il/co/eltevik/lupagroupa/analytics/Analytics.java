/*
 * Sends each app event on to up to four trackers and a crash logger, held in the public fields
 * sessionTracker, localTracker, serverTracker, eventTracker and albumEvents. Each forwarding
 * method picks its own subset of these and gives each one only the arguments it accepts, so one
 * event may reach a single tracker or all of them. The fields are assigned only in initialize,
 * which must run first; until then the forwarding methods meet null fields. initialize also links
 * two trackers by passing the device id that eventTracker reports on to serverTracker.
 */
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
	 * Choosing a calendar format also tells eventTracker that calendar configuration has started.
	 * trackCalendarDetails later reports that it is complete.
	 */
	public void trackCalendarFormatSelected (String format) {
		localTracker.trackCalendarFormatSelected (format);
		serverTracker.logCalendarFormatSelected (format);
		eventTracker.calendarConfigurationStart ();
	}
	public void trackBookClosed (String eventToken) {
		localTracker.trackBookClosed (eventToken);
	}

	/**
	 * The source goes only to eventTracker; serverTracker receives just the token.
	 */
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

	public void trackBookPhotoCover (String eventToken) {
		serverTracker.logBookPhotoCover (eventToken);
		eventTracker.bookPhotoCover (eventToken);
	}

	public void trackEnterScreenWithEpilogueInfo (String screenName,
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

	/**
	 * The source is passed only to eventTracker. serverTracker and localTracker record a summary
	 * delete with no arguments.
	 */
	public void trackTileDeleted (TileDeleteSource source) {
		serverTracker.logTileUploadSummaryDelete ();
		localTracker.trackTileUploadSummaryDelete ();
		eventTracker.tileImageDelete (source);
	}

	/**
	 * Only eventTracker is told of a saved book image; the server-side record of a crop save comes
	 * from the separate trackAlbumCropSaved.
	 */
	public void trackBookImageSaved (String eventToken, boolean rotated, boolean flipped, boolean textEdited) {
		eventTracker.bookImageSave (eventToken, rotated, flipped, textEdited);
	}

	public void trackAlbumCropSaved (String eventToken, boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logBookCropSave (eventToken, rotated, flipped, textChanged);
	}

	/**
	 * Calendar crop saves and deletes reach serverTracker only, and they carry no event token.
	 */
	public void trackCalendarCropSaved (boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logCalendarCropSave (rotated, flipped, textChanged);
	}

	public void trackCalendarCropDeleted () {
		serverTracker.logCalendarCropDelete ();
	}

	public void trackBookCropFlipped (String eventToken) {
		serverTracker.logBookCropFlip (eventToken);
	}

	public void trackBookCropText (String eventToken) {
		serverTracker.logBookCropText (eventToken);
	}

	/**
	 * The four edit flags go only to eventTracker. serverTracker and localTracker record the save
	 * without any details.
	 */
	public void trackTileEditSaved (boolean withBorder, boolean withFilter, boolean rotated, boolean flipped) {
		serverTracker.logTileEditSave ();
		localTracker.trackTileEditSave ();
		eventTracker.tileImageSave (withBorder, withFilter, rotated, flipped);
	}

	public void trackTileUploadSummaryEdit () {
		serverTracker.logTileUploadSummaryEdit ();
		localTracker.trackTileUploadSummaryEdit ();
	}

	public void trackAddToBasket (String token, int format, int cover, int pageType, String theme, int pages, int quantity, String name, String productType) {
		// productType is passed first. Compare trackCalendarAddToBasket, which passes "calendar" with a
		// quantity of 1, and trackTileAddToBasket, which passes "tile" with its quantity and an empty
		// name.
		eventTracker.checkoutAddBasket (productType, token, format, cover, pageType, theme, pages, quantity, name);
	}

	/**
	 * Unlike trackAddToBasket, this also tells serverTracker and localTracker, though neither of
	 * them receives any of the arguments.
	 */
	public void trackCalendarAddToBasket (String token, int format, int cover, int pageType, String theme, int pages, String name) {
		serverTracker.logCalendarAddToBasket ();
		localTracker.trackCalendarAddToBasket ();
		eventTracker.checkoutAddBasket ("calendar", token, format, cover, pageType, theme, pages, 1, name);
	}

	public void trackBookDeleted (String eventToken) {
		serverTracker.logBookDelete (eventToken);
		eventTracker.bookDelete (eventToken);
	}

	/**
	 * Render start and completion are seen only by eventTracker and are keyed by calendarId.
	 */
	public void trackCalendarRenderStarted (String calendarId, int count) {
		eventTracker.calendarRenderStart (calendarId, count);
	}

	public void trackBookCloseIntent (String eventToken, CloseAlbumTrigger trigger) {
		eventTracker.bookCloseIntent (eventToken, trigger);
	}

	/**
	 * This method and trackBookReopened both reach localTracker. This one also tells
	 * serverTracker, while trackBookReopened also tells eventTracker.
	 */
	public void trackBookReopen (String eventToken) {
		serverTracker.logBookReopen (eventToken);
		localTracker.trackBookReopen (eventToken);
	}

	/**
	 * Reaches all four trackers. trackCheckoutStartedTiles does the same, using the tile variant
	 * of each call.
	 */
	public void trackCheckoutStarted () {
		serverTracker.logCheckoutStart ();
		sessionTracker.logCheckoutStart ();
		localTracker.trackPlaceOrderStartedCheckout ();
		eventTracker.checkoutStart ();
	}

	/**
	 * addressDetails goes to serverTracker and eventTracker, while localTracker only records that
	 * the step happened. The tile version below follows the same pattern.
	 */
	public void trackCheckoutAddressDetails (AddressDetails addressDetails) {
		serverTracker.logCheckoutAddressDetails (addressDetails);
		localTracker.trackCheckoutAddressDetails ();

		eventTracker.checkoutPersonalDetails (addressDetails);
	}

	public void trackCheckoutAddressDetailsTiles (AddressDetails addressDetails) {
		serverTracker.logCheckoutAddressDetailsTiles (addressDetails);
		localTracker.trackCheckoutAddressDetailsTiles ();
		eventTracker.checkoutPersonalDetails (addressDetails);
	}

	/**
	 * isPrivate reaches serverTracker and eventTracker only, as it does in trackBookFriendInvited.
	 */
	public void trackBookFriendAdded (String eventToken, boolean isPrivate) {
		serverTracker.logBookFriendAdd (eventToken, isPrivate);
		eventTracker.bookFriendAdd (eventToken, isPrivate);
	}

	/**
	 * Unlike trackScreen, this method does not write to albumEvents and calls
	 * serverTracker.enterScreen rather than screenView.
	 */
	public void trackEnterScreen (String screenName) {
		serverTracker.enterScreen (screenName);
		localTracker.trackEnterScreen (screenName);
		eventTracker.trackEnterScreen (screenName);
	}

	/**
	 * skinId goes to localTracker and serverTracker; eventTracker is not told.
	 */
	public void trackCalendarSkinSelected (int skinId) {
		localTracker.trackCalendarSkinSelected (skinId);
		serverTracker.logCalendarSkinSelected (skinId);
	}

	/**
	 * The shipment type goes only to eventTracker.checkoutDelivery. The tile-specific server and
	 * local calls take no arguments.
	 */
	public void trackShipmentDetailsTiles (String shipmentType) {
		serverTracker.logCheckoutShipmentDetailsTiles ();
		localTracker.trackCheckoutShipmentDetailsTiles ();
		eventTracker.checkoutDelivery (shipmentType);
	}

	public void trackBookEditTheme (String eventToken) {
		eventTracker.bookEditTheme (eventToken);
	}

	public void trackFlipBookBadTree (String eventToken) {
		serverTracker.logFlipBookBadTree (eventToken);
		localTracker.trackFlipBookBadTree (eventToken);
	}

	/**
	 * The screen name is also passed to albumEvents.logLine before the trackers are called.
	 * trackScreenWithEpilogueInfo writes it there too, but only after serverTracker.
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
	public void trackCalendarRenderCompleted (String calendarId) {
		eventTracker.calendarRenderComplete (calendarId);
	}

	public void trackCoverChange (String token) {
		localTracker.updateUninstallToken (token);
		eventTracker.setPushToken (token);
	}

	public void registerConversionListener (Activity activity, LupaDeepLink link) {
		localTracker.registerConversionListener (activity, link);
	}

	public void trackCalendarStarted () {
		localTracker.trackCalendarStarted ();
		serverTracker.logCalendarStarted ();
	}

	/**
	 * Gallery source selection for tiles, calendars and books has the same shape: serverTracker,
	 * localTracker and eventTracker each receive the same PhotoSource.
	 */
	public void trackTileGallerySourceSelected (PhotoSource photoSource) {
		serverTracker.logTileGallerySourceSelected (photoSource);
		localTracker.trackTileGallerySourceSelected (photoSource);
		eventTracker.tileGallerySourceSelected (photoSource);
	}

	public void trackCalendarGallerySourceSelected (PhotoSource photoSource) {
		serverTracker.logCalendarGallerySourceSelected (photoSource);
		localTracker.trackCalendarGallerySourceSelected (photoSource);
		eventTracker.calendarGallerySourceSelected (photoSource);
	}

	/**
	 * App open is reported only to eventTracker, as a home start.
	 */
	public void trackAppOpen () {
		eventTracker.homeStart ();
	}

	public void trackBookViewPhotos (String eventToken) {
		serverTracker.logBookViewPhotos (eventToken);
		localTracker.trackBookViewPhotos (eventToken);
		eventTracker.bookViewPhotos (eventToken);
	}

	public void trackCheckoutStartedTiles () {
		serverTracker.logCheckoutStartTiles ();
		sessionTracker.logCheckoutStartTiles ();
		localTracker.trackPlaceOrderStartedCheckoutTiles ();
		eventTracker.checkoutStartTiles ();
	}

	/**
	 * A free-form event name is passed straight to eventTracker, and no other tracker sees it.
	 */
	public void trackEvent (String eventName) {
		eventTracker.trackEvent (eventName);
	}

	/**
	 * The id reaches all three trackers called here, but token and name go only to eventTracker.
	 */
	public void trackCheckoutDelete (String id, String token, String name) {
		serverTracker.logCheckoutDelete (id);
		localTracker.trackCheckoutDelete (id);
		eventTracker.checkoutDelete (id, token, name);
	}

	/**
	 * Only eventTracker learns of handled deep links and whether authentication was valid.
	 */
	public void trackDeepLinkHandled (DeepLinkType deepLinkType, boolean isAuthValid) {
		eventTracker.deeplinkHandled (deepLinkType, isAuthValid);
	}

	public void trackProductSelected (String product) {
		serverTracker.logChooseProductSelected (product);
		localTracker.trackChooseProductSelected (product);
		eventTracker.productSelect (product);
	}

	public void trackLegalConditionsApproval (boolean approved) {
		serverTracker.logLegalConditionsApproval (approved);
		localTracker.trackLegalConditionsApproval (approved);
		eventTracker.legalConditionsApproval (approved);
	}

	/**
	 * Whether the page is an epilogue and whether it has a QR code reach all three trackers called
	 * here.
	 */
	public void trackEpiloguePrologueEditFinished (boolean isEpilogue, boolean hasQrCode) {
		serverTracker.logEpiloguePrologueEditFinished (isEpilogue, hasQrCode);
		localTracker.trackEpilogPrologueEditFinished (isEpilogue, hasQrCode);
		eventTracker.epiloguePrologueEditFinished (isEpilogue, hasQrCode);
	}

	/**
	 * The uploaded and failed counts reach serverTracker and eventTracker; localTracker is not
	 * told.
	 */
	public void trackUploadComplete (String eventToken, int uploadedCount, int failedCount) {
		serverTracker.logBookPhotosUploaded (eventToken, uploadedCount, failedCount);
		eventTracker.bookUploadComplete (eventToken, uploadedCount, failedCount);
	}

	public void trackBookPhotosSelectionDeclined (String eventToken, Date creationDate) {
		serverTracker.logBookPhotosSelectionDecline (eventToken, creationDate);
	}

	public void trackPageEditorSaved (String eventToken) {
		serverTracker.logPageEditorSave (eventToken);
		localTracker.trackPageEditorSave ();
		eventTracker.bookEditSave (eventToken);
	}

	public void trackBookCropDeleted (String eventToken) {
		serverTracker.logBookCropDelete (eventToken);
		eventTracker.bookImageDelete (eventToken);
	}

	public void trackBookCheckoutIntent (String eventToken, String eventType, boolean hasEpilogue, boolean epilogueHasQrCode, boolean hasPrologue, boolean prologueHasQrCode) {
		// The session tracker gets only eventToken and eventType, and the flags go to the server tracker
		// alone.
		sessionTracker.logAddToCart (eventToken, eventType);
		serverTracker.logBookCheckoutIntent (eventToken, eventType, hasEpilogue, epilogueHasQrCode, hasPrologue, prologueHasQrCode);
	}

	public void trackFlipBookPhotoArrange (String eventToken) {
		serverTracker.logFlipBookPhotoArrange (eventToken);
		localTracker.trackFlipBookPhotoArrange (eventToken);
		eventTracker.bookEditIntent (eventToken);
	}

	public void trackScreenWithEpilogueInfo (String screenName, boolean hasEpilogue, boolean epilogueHasQrCode, boolean hasPrologue, boolean prologueHasQrCode) {
		serverTracker.logScreenWithEpilogueInfo (screenName, hasEpilogue, epilogueHasQrCode, hasPrologue, prologueHasQrCode);
		albumEvents.logLine (screenName);
		localTracker.trackScreen (screenName);
		eventTracker.trackScreen (screenName);
	}

	/**
	 * These fields are public and are reassigned by initialize, so a second call to initialize
	 * replaces every tracker with a new instance.
	 */
	public AnalyticsTracker sessionTracker;
	public AppsFlyerIntegration localTracker;
	public Analytics2 serverTracker;

	public EventTracker eventTracker;

	public void initialize (LupaApplication application, CrashlyticsLogger crashlyticsLogger) {

		this.sessionTracker = new AnalyticsTracker ();

		// sessionTracker takes false and a debug flag from the application settings. localTracker
		// below takes true, and serverTracker takes an enable flag from the same settings.
		sessionTracker.init (application, false, application.getSettings ().debugFacebookAd
			.getValue ());

		this.localTracker = new AppsFlyerIntegration ();
		localTracker.init (application, true);

		this.serverTracker = new Analytics2 ();
		serverTracker.initialize (application, application.getSettings ().analyticsFirebaseEnabled
			.getValue ());

		albumEvents = crashlyticsLogger;

		eventTracker = new EventTracker ();
		// The callback reads this.serverTracker each time eventTracker invokes it. It depends on
		// serverTracker having been assigned first, which the order of the steps above ensures.
		eventTracker.initialize (
			application,
			deviceId -> this.serverTracker.setObjectId (deviceId));
	}

	/**
	 * This is the logger passed to initialize and not a new one, so anything else holding that
	 * logger shares it.
	 */
	public CrashlyticsLogger albumEvents;

	/**
	 * Tracks a user login.
	 */
	public void trackAccountLogin (String userId, String email, String firstName, String lastName, boolean newsletter, Date registrationDate, AccountType accountType) {
		// The account type is turned into a method string first. That string reaches
		// serverTracker, localTracker and eventTracker, while albumEvents gets only the email.
		String method = accountTypeName (accountType);

		serverTracker.logLogin (email, firstName, lastName, newsletter, method);
		localTracker.trackLogin (email, newsletter, method);
		albumEvents.setUserEmail (email);
		eventTracker.userLogin (userId, email, firstName, lastName, newsletter, registrationDate, method);
	}

	public final String accountTypeName (AccountType accountType) {
		String name ;
		// Each of the three named account types maps to a fixed display string, and any other
		// constant maps to "". A null accountType throws NullPointerException from the switch.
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
	public void trackAccountSignUp (
		String userId,
		String email,
		String firstName,
		String lastName,
		String phoneNumber,
		String birthDate,
		boolean newsletter,
		Date registrationDate,
		AccountType accountType) {

		// Uses the same method string as trackAccountLogin. sessionTracker records only that
		// method, and localTracker is called last here.
		String method = accountTypeName (accountType);

		serverTracker.logSignUp (email, firstName, lastName, phoneNumber, birthDate, newsletter, method);
		sessionTracker.logRegistration (method);
		albumEvents.setUserEmail (email);
		eventTracker.userRegister (userId, email, firstName, lastName, phoneNumber, birthDate, registrationDate, newsletter, method);
		localTracker.trackUserRegistered (email, newsletter, method);
	}

	public void updateUser (String userId, String email, String firstName, String lastName)
	{
		// The server tracker uses email as the user id, while the event tracker gets all four
		// values.
		serverTracker.updateUserId (email);
		eventTracker.updateUser (userId, email, firstName, lastName);
	}

	public void trackBookThemeSelected (String eventToken, String themeName) {
		serverTracker.logBookThemeSelected (eventToken, themeName);
		localTracker.trackBookThemeSelected (eventToken, themeName);
		eventTracker.bookThemeSelected (eventToken, themeName);
	}

	public void trackBookPhotoText (String eventToken) {
		serverTracker.logBookPhotoText (eventToken);
		eventTracker.bookPhotoText (eventToken);
	}

	public void trackBookPhotoDeleted (String eventToken) {
		serverTracker.logBookPhotoDelete (eventToken);
		eventTracker.bookPhotoDelete (eventToken);
	}

	public void trackBookFriendInvited (String eventToken, boolean isPrivate) {
		serverTracker.logBookFriendInvite (eventToken, isPrivate);
		eventTracker.bookFriendInvite (eventToken, isPrivate);
	}

	public void updateUserDetails (String email, String firstName, String lastName, Date registrationDate) {
		serverTracker.setUserDetails (email, firstName, lastName, registrationDate);
		// eventTracker gets null for the user id and for the two values between lastName and
		// registrationDate, because this method does not take them.
		eventTracker.updateUserAttributes (null, email, firstName, lastName, null, null, registrationDate);
	}

	public void unregisterConversionListener () {
		// This only undoes the conversion listener registered in registerConversionListener.
		localTracker.unregisterConversionListener ();
	}

	public void trackActivityStart (Activity activity) {
		serverTracker.setActivity (activity);
	}

	public void trackBookProcessed (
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
		// serverTracker gets every argument except name, while sessionTracker and eventTracker get
		// all eight.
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

	/**
	 * A purchase reaches all four trackers, and each one is given the same LupaPurchase object.
	 */
	public void trackPurchase (LupaPurchase purchase) {
		serverTracker.logPurchase (purchase);
		sessionTracker.logPurchase (purchase);
		localTracker.trackPurchase (purchase);
		eventTracker.trackPurchase (purchase);
	}

	public void trackNewsletterPopUp ()
	{
		eventTracker.pop_up_newsletter ();
	}

	/**
	 * Reaches localTracker and eventTracker. For the serverTracker counterpart, see
	 * trackBookReopen.
	 */
	public void trackBookReopened (String eventToken) {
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

	public void trackCheckoutStartConfigurator () {
		serverTracker.logCheckoutStartConfigurator ();
		localTracker.trackCheckoutStartConfigurator ();
	}

	/**
	 * The failure reason goes to serverTracker and sessionTracker; eventTracker is not told.
	 */
	public void trackPaymentFailed (String reason) {
		serverTracker.logPaymentFailed (reason);
		sessionTracker.logAddPaymentInfo (reason);
	}

	public void trackShipmentDetails (String shipmentType) {
		serverTracker.logCheckoutShipmentDetails ();
		localTracker.trackCheckoutShipmentDetails ();
		// Shares checkoutDelivery with trackShipmentDetailsTiles, but here the server and local trackers get
		// the non-tile shipment events.
		eventTracker.checkoutDelivery (shipmentType);
	}

	public void trackPhotosAdded (String eventToken, Date creationDate, PhotoSource source, int count, boolean textAdded) {
		// localTracker gets neither creationDate nor textAdded, and textAdded reaches
		// serverTracker alone.
		localTracker.trackBookPhotosAdded (eventToken, source, count);
		serverTracker.logBookPhotosAdded (eventToken, creationDate, source, count, textAdded);
		eventTracker.bookUploadAdded (eventToken, creationDate, source, count);
	}

	public void trackPhotoSelected (String eventToken, Date creationDate, int photosCount, PhotoSource source, boolean isJustReOpened, GallerySourceButton gallerySourceButton) {
		// Only serverTracker gets isJustReOpened and the button. eventTracker gets the token,
		// date, count and source.
		serverTracker.logBookPhotosSelected (eventToken, creationDate, photosCount, source, isJustReOpened, gallerySourceButton);
		eventTracker.bookGallerySelected (eventToken, creationDate, photosCount, source);
	}

	/**
	 * Reaches three trackers, while trackCalendarRenderStarted, which also takes a count, reaches
	 * only the event tracker.
	 */
	public void trackTilePhotosSelected (PhotoSource source, int photoCount) {
		serverTracker.logTilePhotosSelected (source, photoCount);
		localTracker.trackTilePhotosSelected (source, photoCount);
		eventTracker.tileGallerySelected (source, photoCount);
	}

	public void trackAlbumSummary (ArrayList<Album> albums) {
		// The whole album list goes to serverTracker, which is the only tracker told.
		serverTracker.logAlbumSummary (albums);
	}

	public void trackTileAddToBasket (String token,
		int format,
		int cover,
		int pageType,
		String theme,
		int pages,
		int quantity) {

		// Only eventTracker learns that tiles were added to the basket. It receives "tile" as the
		// product type and an empty string for the name.
		eventTracker.checkoutAddBasket ("tile", token, format, cover, pageType, theme, pages, quantity, "");
	}

	public void trackBookGallerySourceSelected (String eventToken, PhotoSource source) {
		serverTracker.logBookGallerySourceSelected (eventToken, source);
		localTracker.trackBookGallerySourceSelected (eventToken, source);
		eventTracker.bookGallerySourceSelected (eventToken, source);
	}

	public void trackGalleryButton (String eventToken, GallerySourceButton button) {
		eventTracker.bookGallerySource (eventToken, button);
	}

	public void trackBookFriendDeleted (String eventToken) {
		serverTracker.logBookFriendDelete (eventToken);
		eventTracker.bookFriendDelete (eventToken);
	}

	public void trackLogout () {
		// Logout reaches serverTracker and eventTracker only; localTracker, sessionTracker and
		// albumEvents are not told.
		serverTracker.logout ();
		eventTracker.userLogout ();
	}

	public void trackCalendarDetails (String size,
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

		// personalDatesCount reaches serverTracker only. localTracker records the finish without
		// arguments, and eventTracker is not told.
		serverTracker.logCalendarSetupFinished (size,
			designId,
			startYear,
			startMonth,
			showHebrewDates,
			showSabbathHours,
			sabbathHoursPosition,
			personalDatesCount
		);
		localTracker.trackCalendarSetupFinished ();
	}

	public void trackCalendarImageSaved (boolean rotated, boolean flipped, boolean textEdited) {
		eventTracker.calendarImageSave (rotated, flipped, textEdited);
	}

	public void trackCheckoutDetailsTiles (LupaPurchase purchase) {
		serverTracker.logCheckoutDetailsPageTiles (purchase);
		localTracker.trackCheckoutDetailsPageTiles ();
		// The tile and non-tile checkout detail events share eventTracker.checkoutEntry and differ
		// only in their server and local calls.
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
		 * Constant names are used as they stand. Each call returns a new array of all five
		 * constants in declaration order, so a caller can change it without affecting later calls.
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
		 * Each call builds a new two-element array in declaration order.
		 */
		public static DeepLinkType [] allValues () {
			return new DeepLinkType [] {
				SIGNIN,
				REGISTER
			};
		}
	}

	/**
	 * A flip book put in the basket as it is; the calendar's counterpart is trackCalendarAddToBasket.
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
