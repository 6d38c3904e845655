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
	public void trackSync (String x) {
		localTracker.trackCalendarFormatSelected (x);
		serverTracker.logCalendarFormatSelected (x);
		eventTracker.calendarConfigurationStart ();
	}
	public void trackLocal (String id) {
		localTracker.trackBookClosed (id);
	}

	public void trackFriendIntent (String id, FriendIntentSource source) {
		serverTracker.logBookFriendIntent (id);
		eventTracker.bookFriendIntent (id, source);
	}

	/**
	 * Tracks the creation of a new album.
	 */
	public void trackAlbumCreation (String lofter, String source, CreateAlbumFragment.Source kind, String albumId) {
		// All three trackers get albumId, but the local tracker does not receive kind.
		localTracker.trackNewBookCreated (lofter, source, albumId);
		serverTracker.logNewBookStarted (lofter, source, kind, albumId);
		eventTracker.bookCreate (lofter, source, kind, albumId);

	}

	public void trackAlbumOpened (String id) {
		serverTracker.logBookPhotoCover (id);
		eventTracker.bookPhotoCover (id);
	}

	public void trackPreviewOptions (String lofter,
		boolean guard,
		boolean frame,
		boolean calligrapher,
		boolean autofit) {
		// Only the server tracker gets the four flags. The local and event trackers get lofter
		// alone.
		serverTracker.logEnterScreenWithEpilogueInfo (lofter, guard, frame, calligrapher, autofit);
		localTracker.trackEnterScreen (lofter);
		eventTracker.trackEnterScreen (lofter);
	}

	public void trackPhotoRemoved (String id) {

		serverTracker.logBookCropRotate (id);
	}

	public void trackTileDeleted (TileDeleteSource source) {
		serverTracker.logTileUploadSummaryDelete ();
		localTracker.trackTileUploadSummaryDelete ();
		eventTracker.tileImageDelete (source);
	}

	public void trackPreviewMode (String id, boolean rotated, boolean circle, boolean portrait) {
		eventTracker.bookImageSave (id, rotated, circle, portrait);
	}

	public void trackAlbumCropSaved (String id, boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logBookCropSave (id, rotated, flipped, textChanged);
	}

	public void trackCalendarCropSaved (boolean rotated, boolean flipped, boolean textChanged) {
		serverTracker.logCalendarCropSave (rotated, flipped, textChanged);
	}

	public void trackCalendarDelete () {
		serverTracker.logCalendarCropDelete ();
	}

	public void trackEditStart (String id) {
		serverTracker.logBookCropFlip (id);
	}

	public void trackFail (String id) {
		serverTracker.logBookCropText (id);
	}

	public void trackSettingsChanged (boolean railing, boolean signboard, boolean visible, boolean crop) {
		serverTracker.logTileEditSave ();
		localTracker.trackTileEditSave ();
		eventTracker.tileImageSave (railing, signboard, visible, crop);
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

	public void trackExport (String id) {
		serverTracker.logBookDelete (id);
		eventTracker.bookDelete (id);
	}

	public void trackCount (String title, int code) {
		eventTracker.calendarRenderStart (title, code);
	}

	public void trackAlbumClose (String source, CloseAlbumTrigger origin) {
		eventTracker.bookCloseIntent (source, origin);
	}

	public void trackEmail (String friendName) {
		serverTracker.logBookReopen (friendName);
		localTracker.trackBookReopen (friendName);
	}

	public void trackBackground () {
		serverTracker.logCheckoutStart ();
		// Unlike most methods, this one also reaches sessionTracker.
		sessionTracker.logCheckoutStart ();
		localTracker.trackPlaceOrderStartedCheckout ();
		eventTracker.checkoutStart ();
	}

	public void trackOrder (AddressDetails name) {
		serverTracker.logCheckoutAddressDetails (name);
		localTracker.trackCheckoutAddressDetails ();

		// The event tracker gets the full details, while the local tracker gets none.
		eventTracker.checkoutPersonalDetails (name);
	}

	public void trackOrderCancel (AddressDetails origin) {
		serverTracker.logCheckoutAddressDetailsTiles (origin);
		localTracker.trackCheckoutAddressDetailsTiles ();
		eventTracker.checkoutPersonalDetails (origin);
	}

	public void trackToggle (String who, boolean favoriteState) {
		serverTracker.logBookFriendAdd (who, favoriteState);
		eventTracker.bookFriendAdd (who, favoriteState);
	}

	public void trackEnterScreen (String s) {
		serverTracker.enterScreen (s);
		localTracker.trackEnterScreen (s);
		eventTracker.trackEnterScreen (s);
	}

	public void trackPageCount (int length) {
		localTracker.trackCalendarSkinSelected (length);
		serverTracker.logCalendarSkinSelected (length);
	}

	public void trackNamedEvent (String destination) {
		serverTracker.logCheckoutShipmentDetailsTiles ();
		localTracker.trackCheckoutShipmentDetailsTiles ();
		eventTracker.checkoutDelivery (destination);
	}

	public void trackMessage (String theme) {
		eventTracker.bookEditTheme (theme);
	}

	public void trackTitle (String title) {
		serverTracker.logFlipBookBadTree (title);
		localTracker.trackFlipBookBadTree (title);
	}

	/**
	 * Besides the three trackers, the screen name is written as a line to the crash logger.
	 */
	public void trackScreen (String x) {
		albumEvents.logLine (x);
		serverTracker.screenView (x);
		localTracker.trackScreen (x);
		eventTracker.trackScreen (x);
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

	public void trackChange (String id) {
		serverTracker.logBookViewPhotos (id);
		localTracker.trackBookViewPhotos (id);
		eventTracker.bookViewPhotos (id);
	}

	public void trackResume () {
		serverTracker.logCheckoutStartTiles ();
		sessionTracker.logCheckoutStartTiles ();
		localTracker.trackPlaceOrderStartedCheckoutTiles ();
		eventTracker.checkoutStartTiles ();
	}

	public void trackSearch (String query) {
		eventTracker.trackEvent (query);
	}

	public void trackShareLink (String id, String type, String effect) {
		serverTracker.logCheckoutDelete (id);
		localTracker.trackCheckoutDelete (id);
		eventTracker.checkoutDelete (id, type, effect);
	}

	public void trackDeepLinkType (DeepLinkType deepLinkType, boolean mode) {
		eventTracker.deeplinkHandled (deepLinkType, mode);
	}

	public void trackCharge (String id) {
		serverTracker.logChooseProductSelected (id);
		localTracker.trackChooseProductSelected (id);
		eventTracker.productSelect (id);
	}

	public void trackNotifications (boolean notifyEnabled) {
		serverTracker.logLegalConditionsApproval (notifyEnabled);
		localTracker.trackLegalConditionsApproval (notifyEnabled);
		eventTracker.legalConditionsApproval (notifyEnabled);
	}

	public void trackPermissions (boolean first, boolean second) {
		serverTracker.logEpiloguePrologueEditFinished (first, second);
		localTracker.trackEpilogPrologueEditFinished (first, second);
		eventTracker.epiloguePrologueEditFinished (first, second);
	}

	public void trackUploadComplete (String name, int amount, int total) {
		serverTracker.logBookPhotosUploaded (name, amount, total);
		eventTracker.bookUploadComplete (name, amount, total);
	}

	public void trackDate (String name, Date startDate) {
		serverTracker.logBookPhotosSelectionDecline (name, startDate);
	}

	public void trackUserChanged (String id) {
		serverTracker.logPageEditorSave (id);
		localTracker.trackPageEditorSave ();
		eventTracker.bookEditSave (id);
	}

	public void trackSearchQuery (String title) {
		serverTracker.logBookCropDelete (title);
		eventTracker.bookImageDelete (title);
	}

	public void trackFilters (String id, String preferences, boolean showing, boolean cutting, boolean jigsaw, boolean wrapping) {
		// The session tracker gets only id and preferences, and the flags go to the server tracker
		// alone.
		sessionTracker.logAddToCart (id, preferences);
		serverTracker.logBookCheckoutIntent (id, preferences, showing, cutting, jigsaw, wrapping);
	}

	public void trackLanguage (String title) {
		serverTracker.logFlipBookPhotoArrange (title);
		localTracker.trackFlipBookPhotoArrange (title);
		eventTracker.bookEditIntent (title);
	}

	/**
	 * Uses the same screen path as trackScreen, with the epilogue flags going to the server
	 * tracker only.
	 */
	public void trackFeedback (String id, boolean n, boolean generate, boolean edit, boolean of) {
		serverTracker.logScreenWithEpilogueInfo (id, n, generate, edit, of);
		albumEvents.logLine (id);
		localTracker.trackScreen (id);
		eventTracker.trackScreen (id);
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
	public void trackAccountLogin (String device, String email, String firstName, String lastName, boolean subscribed, Date date, AccountType accountType) {
		String typeNameLower = accountTypeName (accountType);

		serverTracker.logLogin (email, firstName, lastName, subscribed, typeNameLower);
		localTracker.trackLogin (email, subscribed, typeNameLower);
		albumEvents.setUserEmail (email);
		eventTracker.userLogin (device, email, firstName, lastName, subscribed, date, typeNameLower);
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
		String device,
		String email,
		String imageUrl,
		String first,
		String last,
		String middle,
		boolean subscribed,
		Date date,
		AccountType accountType) {

		String typeNameLower = accountTypeName (accountType);

		serverTracker.logSignUp (email, imageUrl, first, last, middle, subscribed, typeNameLower);
		// The session tracker is told only the account type name.
		sessionTracker.logRegistration (typeNameLower);
		albumEvents.setUserEmail (email);
		eventTracker.userRegister (device, email, imageUrl, first, last, middle, date, subscribed, typeNameLower);
		localTracker.trackUserRegistered (email, subscribed, typeNameLower);
	}

	public void trackShare (String lastId, String basket, String title, String serverId)
	{
		// The server tracker uses basket as the user id, while the event tracker gets all four
		// values.
		serverTracker.updateUserId (basket);
		eventTracker.updateUser (lastId, basket, title, serverId);
	}

	public void trackAlbumRenamed (String name, String title) {
		serverTracker.logBookThemeSelected (name, title);
		localTracker.trackBookThemeSelected (name, title);
		eventTracker.bookThemeSelected (name, title);
	}

	public void trackAlbumSaved (String title) {
		serverTracker.logBookPhotoText (title);
		eventTracker.bookPhotoText (title);
	}

	public void trackAlbumDeleted (String title) {
		serverTracker.logBookPhotoDelete (title);
		eventTracker.bookPhotoDelete (title);
	}

	public void trackAlbumFlag (String albumId, boolean invited) {
		serverTracker.logBookFriendInvite (albumId, invited);
		eventTracker.bookFriendInvite (albumId, invited);
	}

	public void trackAlbumDated (String name, String description, String confirmation, Date date) {
		serverTracker.setUserDetails (name, description, confirmation, date);
		// Positions the event tracker receives no data for are passed as null.
		eventTracker.updateUserAttributes (null, name, description, confirmation, null, null, date);
	}

	public void flushTrackers () {
		// This only undoes the conversion listener registered in trackDeepLinkOpened.
		localTracker.unregisterConversionListener ();
	}

	public void trackActivityStart (Activity activity) {
		serverTracker.setActivity (activity);
	}

	public void trackFullEvent (
		String serverId,
		Date creationDate,
		boolean showing,
		int pageCount,
		String brand,
		String series,
		String order,
		String distributorName) {

		// The local tracker hears of a processed book only when showing is true.
		if (showing)
			localTracker.trackBookRendered (serverId, distributorName);
		serverTracker.logBookProcessed (serverId, creationDate, showing, pageCount, brand, series, distributorName);
		sessionTracker.logViewContent (
			serverId,
			creationDate,
			showing,
			pageCount,
			brand,
			series,
			order,
			distributorName);

		eventTracker.bookProcessed (serverId, creationDate, showing, pageCount, brand, series, order, distributorName);
	}

	public void trackPurchase (LupaPurchase product) {
		serverTracker.logPurchase (product);
		sessionTracker.logPurchase (product);
		localTracker.trackPurchase (product);
		eventTracker.trackPurchase (product);
	}

	public void trackLogoutAll ()
	{
		eventTracker.pop_up_newsletter ();
	}

	public void trackPush (String pageId) {
		localTracker.trackBookReopened (pageId);
		eventTracker.bookReopen (pageId);
	}

	public void noop () {
		// Do nothing
	}

	public void trackAlbumClosed (String pageId) {
		serverTracker.logBookFriendUnshare (pageId);
		eventTracker.bookFriendUnshare (pageId);
	}

	public void trackAlbumPreview () {
		serverTracker.logCheckoutStartConfigurator ();
		localTracker.trackCheckoutStartConfigurator ();
	}

	public void trackSessionEvent (String reason) {
		serverTracker.logPaymentFailed (reason);
		sessionTracker.logAddPaymentInfo (reason);
	}

	public void trackShipmentDetails (String location) {
		serverTracker.logCheckoutShipmentDetails ();
		localTracker.trackCheckoutShipmentDetails ();
		// Shares checkoutDelivery with trackNamedEvent, but here the server and local trackers get
		// the non-tile shipment events.
		eventTracker.checkoutDelivery (location);
	}

	public void trackPhotosAdded (String id, Date date, PhotoSource source, int count, boolean finished) {
		localTracker.trackBookPhotosAdded (id, source, count);
		serverTracker.logBookPhotosAdded (id, date, source, count, finished);
		eventTracker.bookUploadAdded (id, date, source, count);
	}

	public void trackPhotoSelected (String tag, Date selected, int deleted, PhotoSource source, boolean finish, GallerySourceButton done) {
		serverTracker.logBookPhotosSelected (tag, selected, deleted, source, finish, done);
		eventTracker.bookGallerySelected (tag, selected, deleted, source);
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

	public void syncAlbums (ArrayList<Album> projects) {
		serverTracker.logAlbumSummary (projects);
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

	public void trackPhotoFrom (String pageId, PhotoSource source) {
		serverTracker.logBookGallerySourceSelected (pageId, source);
		localTracker.trackBookGallerySourceSelected (pageId, source);
		eventTracker.bookGallerySourceSelected (pageId, source);
	}

	public void trackGalleryButton (String id, GallerySourceButton button) {
		eventTracker.bookGallerySource (id, button);
	}

	public void trackDeleteRequest (String id) {
		serverTracker.logBookFriendDelete (id);
		eventTracker.bookFriendDelete (id);
	}

	public void trackLogout () {
		serverTracker.logout ();
		eventTracker.userLogout ();
	}

	public void trackPhotoUpload (String photoServerId,
		int imageCount,
		int ears,
		int tabs,
		boolean server,
		boolean local,
		String lofter) {

		serverTracker.logCalendarDetails (photoServerId, imageCount, ears, tabs, server, local, lofter);
		// The local tracker receives only tabs.
		localTracker.trackCalendarDetails (tabs);
		eventTracker.calendarConfigurationComplete (photoServerId, imageCount, ears, tabs, server, local, lofter);
	}

	public void trackCalendarSetupFinished (String photoServerId,
		int ears,
		int tabs,
		int calligrapherCount,
		boolean isCalligrapher,
		boolean server_preferences,
		String lofter,
		int days) {

		serverTracker.logCalendarSetupFinished (photoServerId,
			ears,
			tabs,
			calligrapherCount,
			isCalligrapher,
			server_preferences,
			lofter,
			days
		);
		// The local tracker gets no arguments, and the event tracker is not called.
		localTracker.trackCalendarSetupFinished ();
	}

	public void trackSubscription (boolean first, boolean second, boolean third) {
		eventTracker.calendarImageSave (first, second, third);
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
