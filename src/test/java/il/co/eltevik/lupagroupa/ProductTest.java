package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

/** Choosing a product, the advert, the error and choice screens, and the postcard offer. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;
    private final ServerState.User user = CheckoutTest.signedUpUser(server);

    /**
     * With calendars offered, a signed-in user with no album starts at the product chooser: its
     * carousel shows the server's cards, and a card's tap starts a new album of that product, described by its name.
     */
    @Test
    public void theStartScreensCarouselStartsTheChosenProduct() {
        server.state.config.put("show_calendar", true);
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        assertEquals("BACK_STATE_SELECT_ALBUM_CALENDAR", activity.getScreenManager().getCurrentScreen());
        UltraViewPager pager = activity.findViewById(ViewIds.carouselPager);
        StartDriver.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 6);
        app.product.ChooseProductFragment chooser = CheckoutTest.screen(activity);
        assertEquals("Photo book", String.valueOf(pager.getAdapter().getPageTitle(chooser.carouselPosition)));

        pager.setCurrentItem(1);
        StartDriver.runUntil(() -> StartDriver.findShown(pager, "Mini album") != null);
        StartDriver.tap(StartDriver.findShown(pager, "Mini album"));
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("MINI_LUPA", ((il.co.eltevik.lupagroupa.album.CreateAlbumFragment) CheckoutTest.screen(activity)).getArguments().getString("ARG_ALBUM_TYPE"));
        // The product's description names the card's product.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("A mini album printed from your photos."));
    }

    /** In a landscape window too, the chooser's page dots lie wholly inside the window, under its carousel. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "+land")
    public void theChoosersPageDotsAreInsideTheWindow() {
        server.state.config.put("show_calendar", true);
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        android.widget.RadioGroup dots = activity.findViewById(ViewIds.indicatorGroup);
        StartDriver.runUntil(() -> dots.getChildCount() == 6);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(dots.getGlobalVisibleRect(shown) && shown.height() == dots.getHeight());
    }

    /**
     * The present dialog's picture fills the box its ratio sizes, above its buttons: a tall present leaves
     * Close and its button whole in the window, with words.
     */
    @Test
    public void thePresentsPictureFillsItsBox() {
        openPresent(480, 640, "A calendar for Dad");
    }

    /** In a landscape window, a wide present's picture leaves Close and its button whole in the window. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w470dp-h320dp-land")
    public void thePresentsButtonsStayInALandscapeWindow() {
        openPresent(720, 360, "Send Grandpa Eli a book");
    }

    /** Opens the product chooser's present of this size and checks its dialog: the picture fills its ratio box, the buttons are whole. */
    private void openPresent(int width, int height, String buttonText) {
        server.state.config.put("show_calendar", true);
        server.state.present = new java.util.LinkedHashMap<>(java.util.Map.of("width", width, "height", height,
                "image_url", server.getBaseUri() + "images/present.jpg", "button_text", buttonText, "button_url", server.getBaseUri()));
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.base_menu_present)) != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.base_menu_present)));
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        android.widget.ImageView picture = dialog.findViewById(LupaGroupResourceIds.presentImage);
        StartDriver.runUntil(() -> picture.getDrawable() != null);
        View box = dialog.findViewById(LupaGroupResourceIds.presentImageLayout);
        assertEquals(box.getHeight(), picture.getHeight());
        assertEquals((double) width / height, (double) box.getWidth() / box.getHeight(), 0.02);
        for (String words : java.util.List.of(activity.getString(R.string.close), buttonText)) {
            android.widget.TextView button = (android.widget.TextView) StartDriver.findShown(dialog, words);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(words, button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight()
                    && button.getHeight() >= Math.max(button.getMinimumHeight(), button.getLayout().getHeight() + button.getTotalPaddingTop() + button.getTotalPaddingBottom()));
        }
    }

    /** A user who already has an album goes on from the start screen's chooser to the album list. */
    @Test
    public void aUserWithAnAlbumGoesOnToTheAlbumList() {
        server.state.config.put("show_calendar", true);
        server.state.newAlbum(user).type = "REGULAR";
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** With the app config's advert on, the start shows the server's advert image; Close goes on to the main screen. */
    @Test
    public void theAdvertShowsAfterTheSplashAndClosesToTheMainScreen() {
        server.state.config.put("showAdvert", true);
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        assertEquals("ADVERT", activity.getScreenManager().getCurrentScreen());
        com.android.volley.toolbox.NetworkImageView image = activity.findViewById(LupaGroupResourceIds.advertImage);
        StartDriver.runUntil(() -> image.getDrawable() != null); // the server's advert image, loaded

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.close)));
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Settings' language row lists the languages, the current one checked; choosing one keeps it and applies it. */
    @Test
    public void theLanguageChoiceKeepsAndAppliesTheChosenLanguage() {
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuSettings));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.settings_language, "English")));
        assertEquals("LANGUAGE_SELECTION", activity.getScreenManager().getCurrentScreen());
        View english = StartDriver.findShown(activity.findViewById(IdRes.choiceList), "English");
        assertEquals(View.VISIBLE, ((View) english.getParent()).findViewById(IdRes.choiceCheck).getVisibility());

        StartDriver.tap(StartDriver.findShown(activity.findViewById(IdRes.choiceList), "Hebrew"));
        LupaApplication app = activity.getLupaApplication();
        assertEquals("he", app.getSettings().getSelectedLocale());
        assertTrue(java.util.List.of("he", "iw").contains(app.getResources().getConfiguration().getLocales().get(0).getLanguage()));
    }

    /**
     * A photo's postcard mark offers the postcard; Send opens the postcard checkout of that photo, whose address form, preview
     * and Send send it, and whose Close then leaves.
     */
    @Test
    public void aPhotosPostcardOfferSendsItAsAPostcard() throws java.io.IOException {
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        ServerState.Album album = server.state.newAlbum(user);
        album.type = "REGULAR";
        album.name = "Trip";
        ServerState.Image photo = server.state.addImage(album, user, EditorTest.jpeg(80, 60));
        activity.getScreenManager().openAlbum(new il.co.eltevik.lupagroupa.album.Album(activity.getLupaApplication().getProtocol()
                .fetchAlbum(album.token, false, true, false, null, false, false).blockingGet().getPayload()));
        androidx.recyclerview.widget.RecyclerView[] images = new androidx.recyclerview.widget.RecyclerView[1];
        StartDriver.runUntil(() -> (images[0] = activity.findViewById(R.id.list_view)) != null && images[0].getChildCount() > 0);

        StartDriver.tap(images[0].getChildAt(0).findViewById(LupaGroupResourceIds.image_pin_mark));
        // The offer opens once the campaign's request answers, on the request's own thread.
        StartDriver.runUntil(() -> postcardOffer(activity) != null && postcardOffer(activity).getDialog() != null
                && StartDriver.findShown(postcardOffer(activity).getDialog().getWindow().getDecorView(), "Send") != null);
        postcard.PostcardCampaignDialog offer = postcardOffer(activity);
        StartDriver.tap(StartDriver.findShown(offer.getDialog().getWindow().getDecorView(), "Send"));

        StartDriver.runUntil(() -> "BACK_STATE_POSTCARD_CAMPAIGN".equals(activity.getScreenManager().getCurrentScreen()));
        android.webkit.WebView web = ((postcard.CheckoutFragment) CheckoutTest.screen(activity)).getWebView();
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("product=postcard") && url.contains("image_id=" + photo.id));
        WebScreensTest.assertFillsTheScreen(activity, web);
        // The page is the photo's postcard; the user gives the address, sees the preview, sends it and closes.
        CheckoutTest.WebPage page = CheckoutTest.WebPage.open(web, url);
        assertTrue(page.html, page.html.contains("<p id='photo'>" + photo.id + "</p>"));
        page = page.click("next").submit("address", "name", "Dana Levi", "street", "1 Herzl St", "city", "Haifa");
        assertTrue(page.html, page.html.contains("Dana Levi, 1 Herzl St, Haifa"));
        page.click("send").click("exit");
        StartDriver.runUntil(() -> !"BACK_STATE_POSTCARD_CAMPAIGN".equals(activity.getScreenManager().getCurrentScreen()));
        stubserver.CheckoutHandler.Postcard sent = server.state.postcards.get(0);
        assertEquals(java.util.List.of(user, album.token, photo.id, "Haifa"), java.util.List.of(sent.user, sent.eventToken, sent.imageId, sent.city));
    }

    /** Back on the postcard's refusal (its photo deleted before the preview) closes the postcard checkout, as its Close does. */
    @Test
    public void backOnAPostcardWhosePhotoIsGoneClosesIt() throws java.io.IOException {
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        ServerState.Album album = server.state.newAlbum(user);
        ServerState.Image photo = server.state.addImage(album, user, EditorTest.jpeg(80, 60));
        activity.getScreenManager().showPostcardBackState(album.token, photo.id);
        StartDriver.runUntil(() -> "BACK_STATE_POSTCARD_CAMPAIGN".equals(activity.getScreenManager().getCurrentScreen()));
        android.webkit.WebView web = ((postcard.CheckoutFragment) CheckoutTest.screen(activity)).getWebView();
        CheckoutTest.WebPage page = CheckoutTest.WebPage.open(web, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl()).click("next");
        album.images.remove(photo);
        page = page.submit("address", "name", "Dana Levi", "street", "1 Herzl St", "city", "Haifa");
        assertTrue(page.html, page.html.contains("This photo can't be sent."));
        activity.onBackPressed();
        page.called();
        StartDriver.runUntil(() -> !"BACK_STATE_POSTCARD_CAMPAIGN".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** The postcard offer's dialog, once it is added, or null. */
    private static postcard.PostcardCampaignDialog postcardOffer(MainActivity activity) {
        return (postcard.PostcardCampaignDialog) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof postcard.PostcardCampaignDialog).findFirst().orElse(null);
    }
}
