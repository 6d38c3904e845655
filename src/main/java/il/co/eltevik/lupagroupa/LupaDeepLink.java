/*
 * Turns incoming intents into app navigation. Shared images from send intents are held in
 * pendingSharedImages, and a link taken from the intent data or from a JSON lupa extra is held in
 * currentUri. onInitialIntent only records them. onNewIntent and onNewUri also try to act at once,
 * but postpone when the screen manager reports a start, error or order list screen, and the work
 * then stays pending. processPending consumes both fields, images first, and routes the link by
 * its query parameters and path segments to screen manager or activity calls, while
 * hasPendingLaunch tells whether anything is still waiting.
 */
package il.co.eltevik.lupagroupa;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.album.AlbumFilter;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class LupaDeepLink {

    public MainActivity activity;
    /**
     * The validated link waiting to be handled, or null when there is none or once processPending
     * has consumed it. Every assignment goes through validateUri or clears it, so it is either
     * null or an accepted link.
     */
    public Uri currentUri;
    /**
     * Images from the last send intent that carried any, or null when none are waiting. Only
     * collectSharedImages sets it, and only to a non-empty list, so a send with no images leaves
     * an earlier list in place.
     */
    public ArrayList<Uri> pendingSharedImages;

    public LupaDeepLink (@NonNull MainActivity activity) {
        this.activity = activity;
    }

    // accepts only the app scheme links or the site's app links
    public final Uri validateUri(Uri uri) {
        // Returns the uri unchanged when it is accepted, else null, and a null uri is rejected.
        // For example an https site link with path /mobile/books passes, while the same host with
        // path /about, or with no path at all, gives null.
        if (uri != null) {
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            // The custom scheme is accepted only with the app or peltedor host, whatever its path.
            if ("photobook-example".equals(scheme)) {
                if ("app".equals(uri.getHost()) || "peltedor".equals(uri.getHost())) {
                    return uri;
                }
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                if ("photobook.example".equals(host) || "www.photobook.example".equals(host)) {
                    final List<String> segments = uri.getPathSegments();
                    if (segments.size() < 1)
                        return null;

                    final String subPath = segments.get(0);
                    if (subPath.equals("appinvite") || subPath.equals("mobile"))
                        return uri;
                }
            }
        }
        return null;
    }

    /**
     * Always returns true, meaning the images were taken, and they stay in pendingSharedImages
     * unless processPending runs here. In an error state nothing else is done. On the start screen
     * a short notice is shown unless that screen already shows its own message. On the order list
     * screen that screen is left and the images keep waiting.
     */
    public boolean onSharedImagesFound() {
        if (activity.getScreenManager().isInCustomErrorState() || activity.getScreenManager().isInErrorState()) {
            Loggy.debug("LupaDeepLink", "foundSharedImagesStartProcess: postpone - is in customError state");
            return true;
        }

        if (activity.getScreenManager().isInStartScreen()) {
            Loggy.debug("LupaDeepLink", "foundSharedImagesStartProcess: postpone - in start screen screen: "
                    + activity.getScreenManager().getCurrentScreenName());
            if (! activity.getScreenManager().isStartScreenMessageShown()) {
                activity.showShortMessage(activity.getString(R.string.shared_images_postponed));
            }
            return true;
        }

        if (activity.getScreenManager().isInOrderListScreen()) {
            Loggy.debug("LupaDeepLink", "foundSharedImagesStartProcess: postpone - in order list screen screen: "
                    + activity.getScreenManager().getCurrentScreenName());
            activity.getScreenManager().leaveOrderListScreen();
            return true;
        }

        processPending();
        return true;
    }

    /**
     * Gives the second path segment of a site link whose first segment is mobile, so
     * /mobile/basket_main gives basket_main. Custom scheme links and shorter paths give null.
     */
    public String getMobilePathId() {
        if (currentUri != null) {
            final String host = currentUri.getHost();
            if ("photobook.example".equals(host) || "www.photobook.example".equals(host)) {
                final List<String> segments = currentUri.getPathSegments();
                if (segments.size() >= 2 && segments.get(0).equals("mobile")) {
                    return segments.get(1);
                }
            }
        }
        return null;
    }

    /**
     * Only the exact lower-case text true counts, so null, TRUE or 1 all give false.
     */
    public final boolean isTrue(String value) {
        return value == null ? false : value.equals("true");
    }

    public String getAppInviteToken() {
        // deep link
        if (currentUri != null) {
            // A query parameter named appinvite wins and works for any accepted link, including
            // the custom scheme. Otherwise a site link with path /appinvite/abc gives abc.
            String eventToken = currentUri.getQueryParameter("appinvite");
            if (eventToken != null) {
                return eventToken;
            }

            // appLink
            final String host = currentUri.getHost();
            // looking on a path segment
            if ("photobook.example".equals(host) || "www.photobook.example".equals(host)) {
                final List<String> segments = currentUri.getPathSegments();
                if (segments.size() >= 2 && segments.get(0).equals("appinvite")) {
                    return segments.get(1);
                }
            }
        }
        return null;
    }

    /**
     * Shape of the JSON in the lupa extra, whose deeplink field holds the link text.
     */
    public class LupaDeepLinkData implements Serializable {
        @SerializedName("deeplink")
        public String mDeeplink;
    }

    public final Uri getDeepLinkFromExtra(Intent intent) {
        // looking on an extra string
        final String strLupa = intent.getStringExtra("lupa");
        final Gson gson = new Gson();
        // The extra must be JSON with a deeplink field, and a missing field gives null. The parsed
        // link is not validated here, but both callers pass it through validateUri.
        LupaDeepLinkData linkData = gson.fromJson(strLupa, LupaDeepLinkData.class);
        if (linkData != null && linkData.mDeeplink != null) {
            return Uri.parse(linkData.mDeeplink);
        }
        return null;
    }

    /**
     * Reads images from a send intent whose MIME type starts with image/: many from the stream
     * list of a multiple send, or one from the stream extra of a single send. It returns true and
     * replaces pendingSharedImages only when at least one image was found. Other actions or types
     * give false and leave the field as it was.
     */
    public final boolean collectSharedImages(Intent intent) {
        final ArrayList<Uri> sharedImages = new ArrayList<>();

        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ArrayList<Uri> images = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (images != null && !images.isEmpty()) {
                    sharedImages.addAll(images);
                    Loggy.debug("LupaDeepLink", "Received shared images = " + images.size());
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    sharedImages.add(imageUri);
                    Loggy.debug("LupaDeepLink", "Received one shared image");
                }
            }
        }

        if (! sharedImages.isEmpty()) {
            this.pendingSharedImages = sharedImages;
            return true;
        }
        return false;
    }

    public final boolean isPeltedorLink () {
        // Expects currentUri to be set. A site link never has this host, so only a custom scheme
        // link with the peltedor host matches.
        final String host = currentUri.getHost();
        return "peltedor".equals(host);
    }

    public void onInitialIntent(Intent intent) {
        // Shared images take precedence, and when they are found the link state is left as it was.
        if (collectSharedImages(intent)) {
            Loggy.debug("LupaDeepLink", "got shared images at the onInitialIntent");
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            data = getDeepLinkFromExtra(intent);
        }

        Loggy.debug("LupaDeepLink", "onInitialIntent - " + data);
        // Only records the link, or null when it is rejected, without routing it. hasPendingLaunch
        // and processPending serve that later.
        currentUri = validateUri(data);
    }

    /**
     * Returns onSharedImagesFound's result for images and onNewUri's otherwise. It is false only
     * when no images were found and the link was absent or rejected.
     */
    public boolean onNewIntent(Intent intent) {
        if (collectSharedImages(intent)) {
            Loggy.debug("LupaDeepLink", "got shared images at the onNewIntent");
            return onSharedImagesFound();
        }

        Uri data = intent.getData();
        // Intent data wins, and the JSON extra is read only when the intent carries no data uri.
        if (data == null) {
            data = getDeepLinkFromExtra(intent);
        }

        return onNewUri(data);
    }

    public boolean onNewUri (Uri uri) {
        Loggy.debug("LupaDeepLink", "onNewUri - " + uri);

        // A rejected link also clears any link that was still pending.
        currentUri = validateUri(uri);
        if (currentUri == null) {
            Loggy.debug("LupaDeepLink", "onNewUri: unrecognized uri: " + uri);
            return false;
        }

        // Unlike shared images, no notice is shown on the start screen and error states are not
        // checked here, so the link simply stays in currentUri.
        if (activity.getScreenManager().isInStartScreen()) {
            Loggy.debug("LupaDeepLink", "onNewUri: postpone - in start screen screen: "
                        + activity.getScreenManager().getCurrentScreenName() + " uri: " + uri);
            return true;
        }

        if (activity.getScreenManager().isInOrderListScreen()) {
            Loggy.debug("LupaDeepLink", "onNewUri: postpone - in order list screen screen: "
                        + activity.getScreenManager().getCurrentScreenName() + " uri: " + uri);
            // Leaves the order list screen and keeps the link pending rather than routing it now.
            activity.getScreenManager().leaveOrderListScreen();
            return true;
        }

        processPending();
        return true;
    }

    public boolean hasPendingLaunch() {
        return pendingSharedImages != null || currentUri != null;
    }

    public void processPending() {
        if (pendingSharedImages != null) {
            Loggy.info("LupaDeepLink", "process shared images " + pendingSharedImages.size());
            // Images go first and are passed as a copy, then the field is cleared so they are
            // handled only once.
            activity.getScreenManager().processSharedImages(new ArrayList<>(pendingSharedImages));
            pendingSharedImages = null;  // consumed
        }
        if (currentUri != null) {
            Loggy.info("LupaDeepLink", "process " + currentUri);

            final String showMarket = currentUri.getQueryParameter("showmarket");
            // Presence alone counts: showmarket with any value, even an empty one, opens the store
            // listing and skips all other routing.
            if (showMarket != null) {
                activity.openStoreListing();
            } else {

                // The checks run in this order: store listing, invite token, peltedor host, /mobile
                // path, then showscreen.
                final String appInviteToken = getAppInviteToken();
                if (appInviteToken != null) {
                    activity.getScreenManager().openAppInvite(appInviteToken);

                } else {
                    if (isPeltedorLink()) {
                        openPeltedorLink();

                    } else {

                        final String pathCmd = getMobilePathId();
                        if (pathCmd != null) {
                            openPathScreen(pathCmd);
                        } else {
                            openShowScreen();
                        }
                    }
                }
            }
            // Cleared after every branch, including unknown commands that only log, so a link is
            // routed at most once.
            currentUri = null; // consumed
        }
    }

    /**
     * Maps the second segment of a /mobile/ path to an action, and unknown values only log an
     * error. basket_main starts the basket flow with a null token, while checkout in
     * openShowScreen passes one.
     */
    public final void openPathScreen(String pathCmd) {
        switch (pathCmd) {
            case "books":
                activity.getScreenManager().showAlbums(AlbumFilter.FILTER_ALL);
                break;
            case "tile_create":
                activity.getScreenManager().startNewTile();
                break;
            case "book_create":
                activity.getScreenManager().startNewAlbum("REGULAR");
                break;
            case "minilupa_create":
                activity.getScreenManager().startNewAlbum("MINI_LUPA");
                break;
            case "haggadah_create":
                activity.getScreenManager().startNewAlbum("HAGGADAH");
                break;
            case "calendar_create":
                activity.getScreenManager().startNewCalendar();
                break;
            case "basket_main":
                new FlowGoBasket(activity.getScreenManager().getFlowContext(), null).start();
                break;
            default:
                Loggy.error("LupaDeepLink", " Unknown app link path component" + pathCmd);
                break;
        }
    }

    public final void openPeltedorLink() {
        // Group and story ids come from the g and s query parameters, and either may be null and
        // is passed on as it is.
        final String groupId = currentUri.getQueryParameter("g");
        final String storyId = currentUri.getQueryParameter("s");
        PeltedorParam peltedorParam = new PeltedorParam(groupId, storyId);
        activity.getScreenManager().showPeltedor(peltedorParam);
    }

    public final void openShowScreen() {
        // deep link
        String showScreen = currentUri.getQueryParameter("showscreen");
        // A link without showscreen becomes the empty string and so falls to the default case,
        // which only logs.
        if (showScreen == null) {
            showScreen = "";
        }
        switch (showScreen) {
            case "images":
            case "flipbook":
            case "haggadah_peltedor":
                String eventToken = currentUri.getQueryParameter("eventtoken");
                // These three cases need eventtoken, and without it nothing happens. For example
                // showscreen=flipbook&eventtoken=abc&ispreview=true opens the flipbook for abc in
                // preview mode.
                if (eventToken != null) {
                    switch (showScreen) {
                        case "images":
                            activity.getScreenManager().showEventImages(eventToken);
                            break;
                        case "flipbook":
                            String isPreviewText = currentUri.getQueryParameter("ispreview");
                            boolean isPreview = isTrue(isPreviewText);
                            activity.getScreenManager().showFlipbook(eventToken, isPreview);
                            break;
                        case "haggadah_peltedor":
                            final String formatId = currentUri.getQueryParameter("format");
                            activity.loadHaggadahAlbum(eventToken, formatId);
                            break;
                    }
                }
                break;
            case "gallery_source":
                String galleryToken = currentUri.getQueryParameter("eventtoken");
                if (galleryToken != null)
                    activity.getScreenManager().showGallerySource(galleryToken);
                break;
            case "friendsorinvite":
                eventToken = currentUri.getQueryParameter("eventtoken");
                if (eventToken != null)
                    activity.openAlbum(eventToken);
                break;
            case "friendapprove":
                eventToken = currentUri.getQueryParameter("eventtoken");
                String masterToken = currentUri.getQueryParameter("mastertoken");
                // Both tokens are passed even when absent, so either may be null here.
                activity.approveFriendRequest(eventToken, masterToken);
                break;
            case "peltedor":
                // Same handling as a peltedor host link, reached here through the showscreen
                // parameter instead.
                final String groupId = currentUri.getQueryParameter("g");
                final String storyId = currentUri.getQueryParameter("s");
                PeltedorParam peltedorParam = new PeltedorParam(groupId, storyId);
                activity.getScreenManager().showPeltedor(peltedorParam);
                break;
            case "albums":
                final String value = currentUri.getQueryParameter("isclosed");
                boolean isClosed = isTrue(value);
                activity.getScreenManager().showAlbums(isClosed ? AlbumFilter.FILTER_CLOSED : AlbumFilter.FILTER_ALL);
                break;
            case "peltedor-onboarding":
                activity.getScreenManager().showPeltedorOnboarding();
                break;
            case "legalnotice":
                activity.getScreenManager().showLegalNotice(null, null);
                break;
            case "signin":
                activity.getScreenManager().showSignIn();
                break;
            case "registration":
                activity.getScreenManager().showRegistration();
                break;
            case "newminilupa":
                activity.getScreenManager().startNewAlbum("MINI_LUPA");
                break;
            case "newtile":
                activity.getScreenManager().startNewTile();
                break;
            case "newbook":
                activity.getScreenManager().startNewAlbum("REGULAR");
                break;
            case "newhaggadah":
                activity.getScreenManager().startNewAlbum("HAGGADAH");
                break;
            case "newalbumtype":
                final String eventType = currentUri.getQueryParameter("event_type");
                // TextUtils.isEmpty rejects both a missing and an empty event_type.
                if (!TextUtils.isEmpty(eventType))
                    activity.getScreenManager().startNewAlbum(eventType);
                else
                    Loggy.error("LupaDeepLink", " absent event type parameter!");
                break;
            case "newproduct":
                final String initialCardId = currentUri.getQueryParameter("initial_card_id");
                // initial_card_id may be absent, and then null is passed.
                activity.getScreenManager().startNewProduct(initialCardId);
                break;
            case "newcalendar":
                activity.getScreenManager().startNewCalendar();
                break;
            case "checkout":
                // The eventtoken value is reused through the masterToken variable and handed to
                // the basket flow, and it may be null.
                masterToken = currentUri.getQueryParameter("eventtoken");
                new FlowGoBasket(activity.getScreenManager().getFlowContext(), masterToken).start();
                break;
            default:
                Loggy.error("LupaDeepLink", " Unknown deep link show screen: " + showScreen);
                break;
        }
    }
}
