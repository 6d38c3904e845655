package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Photo tiles: what they are, then the design categories; out of stock and a full basket. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void aNewTileLinkShowsTheTilesAndThenTheirDesignCategories() {
        MainActivity activity = CalendarTest.signedIn(server);
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=newtile");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Photo tiles stick to the wall and move without a trace."));
        assertEquals("TILES_ABOUT", activity.getScreenManager().getCurrentScreen());
        assertTrue(StartDriver.visibleText(activity).contains("Up to 20 photo tiles in an order"));

        acceptTerms(activity);
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> StartDriver.findShown(CalendarTest.screen(activity), "Designs") != null);
        assertEquals("TILES_GALLERY_SOURCE", activity.getScreenManager().getCurrentScreen());
        assertTrue(StartDriver.visibleText(activity).contains("Phone gallery"));
        CalendarTest.click(CalendarTest.screen(activity), "Designs");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Cities"));
        assertEquals("TILES_GALLERY", activity.getScreenManager().getCurrentScreen());
        assertTrue(StartDriver.visibleText(activity).contains("Nature"));

        CalendarTest.click(CalendarTest.screen(activity), "Show all 4");
        StartDriver.runUntil(() -> "TILES_GALLERY_CATEGORY".equals(activity.getScreenManager().getCurrentScreen()));
    }

    @Test
    public void outOfStockTilesAndAFullBasketStopTheOrder() {
        MainActivity activity = CalendarTest.signedIn(server);
        server.state.tilesInStock = false;
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=newtile");
        StartDriver.runUntil(() -> "TILES_NO_INVENTORY".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(StartDriver.visibleText(activity).contains("Photo tiles are out of stock"));

        server.state.tilesInStock = true;
        CalendarTest.user.basketTiles = 20;
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=newtile");
        StartDriver.runUntil(() -> "TILES_ABOUT".equals(activity.getScreenManager().getCurrentScreen())
                && CalendarTest.dialogText().contains("Your basket already holds 20 tiles"));
        assertEquals(null, StartDriver.findShown(CalendarTest.screen(activity), "Next"));
    }

    /** The user accepted the terms before (the terms flow itself is the album area's). */
    private static void acceptTerms(MainActivity activity) {
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
    }

    /** The tiles' photo sources, as the about screen's Next opens them. */
    private static void openTileSources(MainActivity activity) {
        acceptTerms(activity);
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=newtile");
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> StartDriver.findShown(CalendarTest.screen(activity), "Designs") != null);
    }

    /** A signed-in user's first two Nature design tiles, chosen (each marked) in the tiles gallery, on the order summary. */
    private MainActivity summaryOfTwoNatureTiles() {
        MainActivity activity = CalendarTest.signedIn(server);
        openTileSources(activity);
        CalendarTest.click(CalendarTest.screen(activity), "Designs");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Nature"));
        androidx.recyclerview.widget.RecyclerView nature = CalendarTest.screen(activity).findViewById(IdRes.rll_tiles_list);
        StartDriver.runUntil(() -> nature.getChildCount() >= 2);
        StartDriver.tap(nature.getChildAt(0));
        StartDriver.tap(nature.getChildAt(1));
        assertEquals(View.VISIBLE, nature.getChildAt(0).findViewById(IdRes.vw_selection_overlay).getVisibility());
        assertEquals(View.VISIBLE, nature.getChildAt(1).findViewById(IdRes.vw_selection_overlay).getVisibility());
        StartDriver.tap(CalendarTest.screen(activity).findViewById(IdRes.bannerTitle));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Total: 118.0 ₪"));
        assertEquals("CALENDAR_UPLOAD_SUMMARY", activity.getScreenManager().getCurrentScreen());
        return activity;
    }

    @Test
    public void aBasketTheServerFindsFullLeavesTheTilesOnTheSummary() {
        MainActivity activity = summaryOfTwoNatureTiles();
        CalendarTest.user.basketTiles = 19;
        CalendarTest.next(activity, "Order");
        // (the summary is also the screen before: the order is over once the basket was asked)
        StartDriver.runUntil(() -> server.getReceived().stream().anyMatch(r -> "addbasket".equalsIgnoreCase(r.param("method")))
                && "CALENDAR_UPLOAD_SUMMARY".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(19, CalendarTest.user.basketTiles);
        assertTrue(server.state.tilesProjects.values().iterator().next().basket.isEmpty());
    }

    @Test
    public void addMoreTilesAddsThePickedTilesToTheSummarysOwn() {
        MainActivity activity = summaryOfTwoNatureTiles();
        CalendarTest.click(CalendarTest.screen(activity), "Add more tiles");
        StartDriver.runUntil(() -> StartDriver.findShown(CalendarTest.screen(activity), "Designs") != null);
        CalendarTest.click(CalendarTest.screen(activity), "Designs");
        StartDriver.runUntil(() -> citiesTiles(activity) != null && citiesTiles(activity).getChildCount() > 0);
        StartDriver.tap(citiesTiles(activity).getChildAt(0));
        StartDriver.tap(CalendarTest.screen(activity).findViewById(IdRes.bannerTitle));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("3 photos"));
        assertTrue(StartDriver.visibleText(activity).contains("Total: 177.0 ₪"));
        assertEquals("CALENDAR_UPLOAD_SUMMARY", activity.getScreenManager().getCurrentScreen());
    }

    @Test
    public void discardingTheSummaryClosesTheTilesGalleryAndItsPicks() {
        MainActivity activity = summaryOfTwoNatureTiles();
        StartDriver.runUntil(() -> activity.isClickAllowed());
        activity.onBackPressed();
        StartDriver.runUntil(() -> true);
        assertTrue(CalendarTest.dialogText().contains("Discard the photos you picked?"));
        CalendarTest.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // back where the photo sources were opened from; the next tiles gallery marks nothing
        StartDriver.runUntil(() -> "TILES_ABOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> StartDriver.findShown(CalendarTest.screen(activity), "Designs") != null);
        CalendarTest.click(CalendarTest.screen(activity), "Designs");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Nature"));
        assertEquals(false, CalendarTest.screen(activity).findViewById(IdRes.banner).isShown());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof app.tiles.TilesGalleryFragment).count());
    }

    @Test
    public void theSummaryKeepsItsTilesAndItsViewWhenThePhoneIsTurned() {
        MainActivity activity = summaryOfTwoNatureTiles();
        StartDriver.tap(GalleryTest.shownById(CalendarTest.screen(activity), LupaGroupResourceIds.full_view_toggle));
        assertTrue(StartDriver.visibleText(activity).contains("Showing one tile a row"));
        // turned, the activity is made anew from its saved state (the summary's tiles from its cache file)
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.util.ReflectionHelpers.getField(org.robolectric.Shadows.shadowOf(activity), "controller");
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        MainActivity turned = controller.recreate().get();
        StartDriver.runUntil(() -> StartDriver.visibleText(turned).contains("Total: 118.0 ₪"));
        assertTrue(StartDriver.visibleText(turned).containsAll(java.util.List.of("2 photos", "Showing one tile a row")));
        // one tile a row fills the landscape window: the second shows once the list is scrolled
        CalendarTest.recycler(turned.getScreenManager().getCurrentFragment().getView()).scrollToPosition(1);
        CalendarTest.next(turned, "Order");
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(turned.getScreenManager().getCurrentScreen()));
    }

    /** The tiles gallery's second category (Cities), once its row is shown. */
    private static androidx.recyclerview.widget.RecyclerView citiesTiles(MainActivity activity) {
        androidx.recyclerview.widget.RecyclerView categories = CalendarTest.screen(activity).findViewById(IdRes.rll_categories);
        return categories == null || categories.getChildCount() < 2 ? null : categories.getChildAt(1).findViewById(IdRes.rll_tiles_list);
    }

    @Test
    public void chosenDesignTilesGoToTheBasketAndTheTilesCheckout() throws Exception {
        MainActivity activity = summaryOfTwoNatureTiles();

        CalendarTest.next(activity, "Order");
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(2, CalendarTest.user.basketTiles);
        stubserver.TilesHandler.Project project = server.state.tilesProjects.values().iterator().next();
        assertEquals(java.util.Set.of("nature/1.jpg design", "nature/2.jpg design"), new java.util.HashSet<>(project.basket));
        app.tiles.TilesCheckoutFragment checkout = CheckoutTest.screen(activity);
        CheckoutTest.WebPage page = CheckoutTest.WebPage.open(checkout.getWebView(), checkout.getUrl());
        assertTrue(page.html.contains("2 tiles"));
        WebScreensTest.assertFillsTheScreen(activity, checkout.getWebView());
        page.click("exit");
        StartDriver.runUntil(() -> !"TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * Tiles paid on the tiles checkout leave the basket: the next tiles order may hold 20 again. Back on
     * the thanks page closes the checkout for the albums, as its Close does.
     */
    @Test
    public void paidTilesLeaveTheBasket() throws Exception {
        MainActivity activity = summaryOfTwoNatureTiles();
        CalendarTest.next(activity, "Order");
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        app.tiles.TilesCheckoutFragment checkout = CheckoutTest.screen(activity);
        CheckoutTest.WebPage thanks = CheckoutTest.WebPage.open(checkout.getWebView(), checkout.getUrl()).click("pay");
        assertEquals("thanks", checkout.currentPage);
        assertEquals(0, CalendarTest.user.basketTiles);

        activity.onBackPressed();
        thanks.called();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Back on the tiles checkout's basket leaves it for the tiles' about screen, the tiles in the basket once. */
    @Test
    public void backOnTheTilesCheckoutLeavesTheTilesInTheBasketOnce() {
        MainActivity activity = summaryOfTwoNatureTiles();
        CalendarTest.next(activity, "Order");
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()) && activity.isClickAllowed());
        activity.onBackPressed();
        StartDriver.runUntil(() -> "TILES_ABOUT".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(2, CalendarTest.user.basketTiles);
    }

    /** These photos, on the phone, picked in the tiles' phone gallery (the selection not yet confirmed). */
    private MainActivity phonePhotosPicked(String... names) throws java.io.IOException {
        stubserver.DeviceMediaStore media = stubserver.DeviceMediaStore.install();
        MainActivity activity = CalendarTest.signedIn(server);
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int i = 0; i < names.length; i++) {
            media.addPhoto(activity.getExternalFilesDir(null), "Camera", names[i], GalleryTest.jpeg(0xff3060c0 + i * 40), 1700000000000L + i);
        }
        openTileSources(activity);
        for (android.view.View photo : CalendarTest.phonePhotos(activity, names.length)) {
            StartDriver.tap(photo);
        }
        return activity;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aTileWhosePhotoIsGoneIsLeftOutOfTheOrderOnceTheUserAgrees() throws Exception {
        MainActivity activity = phonePhotosPicked("sea.jpg", "gone.jpg");
        new java.io.File(activity.getExternalFilesDir(null), "Camera/gone.jpg").delete();
        StartDriver.tap(GalleryTest.shownById(CalendarTest.screen(activity), IdRes.bannerTitle));
        StartDriver.runUntil(() -> "CALENDAR_UPLOAD_SUMMARY".equals(activity.getScreenManager().getCurrentScreen()));
        il.co.eltevik.lupagroupa.gallery.UploadSummaryFragment summary = (il.co.eltevik.lupagroupa.gallery.UploadSummaryFragment) activity.getScreenManager().getCurrentFragment();
        StartDriver.runUntil(() -> CalendarTest.slowly(summary.allItemsProcessed()));
        assertTrue(summary.hasErrorItems());

        // Order is disabled; pressing it asks whether to go on without the photo.
        CalendarTest.disabledAction(activity, "Order");
        assertTrue(CalendarTest.dialogText().contains("Some photos could not be opened"));
        CalendarTest.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        stubserver.TilesHandler.Project project = server.state.tilesProjects.values().iterator().next();
        assertEquals(1, project.images.size());
        assertEquals(java.util.List.of(project.images.keySet().iterator().next() + " photo"), project.basket);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void phonePhotoTilesAreDeletedOrFramedInTheTileEditor() throws Exception {
        MainActivity activity = phonePhotosPicked("sea.jpg", "sky.jpg");
        StartDriver.tap(GalleryTest.shownById(CalendarTest.screen(activity), IdRes.bannerTitle));
        // The summary prices tiles without a frame at 59 each once the photos are processed.
        StartDriver.runUntil(() -> CalendarTest.slowly(StartDriver.visibleText(activity).contains("Total: 118.0 ₪")));

        openFirstTile(activity);
        CalendarTest.click(CalendarTest.screen(activity), "Delete");
        StartDriver.runUntil(() -> CalendarTest.slowly(StartDriver.visibleText(activity).contains("Total: 59.0 ₪")));

        openFirstTile(activity);
        CalendarTest.click(CalendarTest.screen(activity), "Black frame");
        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Total: 49.0 ₪"));
        assertEquals("CALENDAR_UPLOAD_SUMMARY", activity.getScreenManager().getCurrentScreen());

        // Ordered: the photo left is uploaded and goes to the basket as a tile in a black frame.
        CalendarTest.next(activity, "Order");
        StartDriver.runUntil(() -> "TILES_CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        stubserver.TilesHandler.Project project = server.state.tilesProjects.values().iterator().next();
        assertEquals(java.util.List.of(project.images.keySet().iterator().next() + " photo black"), project.basket);
    }

    /** The summary's first tile in the tile editor, its photo and tile types shown. */
    private static void openFirstTile(MainActivity activity) {
        StartDriver.tap(GalleryTest.shownById(CalendarTest.screen(activity), LupaGroupResourceIds.Bg));
        StartDriver.runUntil(() -> "TILE_EDIT".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> CalendarTest.slowly(StartDriver.findShown(CalendarTest.screen(activity), "Black frame") != null
                && ((il.co.eltevik.view.CropImageView) activity.findViewById(LupaGroupResourceIds.cropImage)).getCropImageData() != null));
    }
}
