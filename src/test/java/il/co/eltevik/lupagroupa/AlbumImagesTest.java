package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DeviceMediaStore;
import stubserver.ServerState;
import stubserver.StubServer;

/** The image list of an album: captions, renaming, adding images, the prolog and epilog, the grid. */
@RunWith(RobolectricTestRunner.class)
public class AlbumImagesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void theOwnerCaptionsAnImageAndRenamesTheAlbum() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        StartDriver.app(server).getSettings().imageListEditImageAllowed.setValue(true);
        MainActivity activity = openAlbum("Trip");
        RecyclerView images = activity.findViewById(R.id.list_view);

        images.getChildAt(0).findViewById(R.id.image_highlight).performClick();
        StartDriver.runUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("At the beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("At the beach"));
        assertEquals("At the beach", trip.images.get(0).text);

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Trip"));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(LupaGroupResourceIds.textEditInput)).setText("Beach trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Beach trip"));
        assertEquals("Beach trip", trip.name);
    }

    /** Left while a caption is still being saved, the list starts no album load that nothing would cancel. */
    @Test
    public void aListLeftWhileACaptionSavesStartsNoAlbumLoad() {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        StartDriver.app(server).getSettings().imageListEditImageAllowed.setValue(true);
        MainActivity activity = openAlbum("Trip");
        album.images.ImageListFragment list = (album.images.ImageListFragment) activity.getScreenManager().currentFragment();
        java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        // The caption's save waits until the list has been left.
        answerBusyAfter("settext", saved);
        RecyclerView images = activity.findViewById(R.id.list_view);
        images.getChildAt(0).findViewById(R.id.image_highlight).performClick();
        StartDriver.runUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("At the beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> list.textRequest != null);

        org.robolectric.util.ReflectionHelpers.<org.robolectric.android.controller.ActivityController<MainActivity>>getField(shadowOf(activity), "controller").pause();
        assertNull(list.albumRequest);
        saved.countDown();
    }

    /**
     * The "+" of the image list goes through the album's start screen to the phone gallery, where
     * the room left counts the album's images; the first pick asks to accept the terms, and the
     * photo then uploads on the list, there once. Legacy graphics: the host's
     * native ones abort the JVM from the upload's worker threads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = DeviceMediaStore.HostOs.class)
    public void theOwnerAddsAPhotoAfterAcceptingTheTerms() throws Exception {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        DeviceMediaStore media = DeviceMediaStore.install();
        MainActivity activity = openAlbum("Trip");
        RecyclerView grid = phoneGallery(activity, media, 1);
        StartDriver.tap(GalleryTest.photos(grid).get(0));
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.okButton)));
        assertTrue(StartDriver.visibleText(activity).contains("1 of 98 selected"));
        StartDriver.tap(activity.findViewById(IdRes.bannerTitle));

        acceptTerms();
        // Back on the list, whose upload bar counts the photo with numbers while it uploads.
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        GalleryTest.startUploadService(activity);
        LupaApplication app = (LupaApplication) activity.getApplication();
        StartDriver.runUntil(() -> trip.images.size() == 3 && app.getProtocol().isUploadFinished());
        assertTrue(app.getSettings().isLicenseVersionAccepted());
        assertEquals("0 of 1 uploaded", ((TextView) activity.findViewById(R.id.total_count)).getText().toString());
        // The list is there once: Back leaves the album for the album list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A mini album over its limit cannot go on; its owner is offered the regular type, which holds it. */
    @Test
    public void anOverfullMiniAlbumBecomesRegularWhenItsOwnerAgrees() {
        ServerState.Album mini = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Mini", 26);
        mini.type = "MINI_LUPA";
        mini.customSettings = BookSetupTest.allFixed();
        MainActivity activity = openAlbum("Mini");

        unblocked(activity);
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), false);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.change_album_type)));
        StartDriver.runUntil(() -> "REGULAR".equals(mini.type));

        // The type change's request shows a blocking loader until it answers, which clickText waits out.
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), true);
        StartDriver.runUntil(() -> "ALBUM_PROCESS".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A regular album over its limit cannot go on: Next's dialog is titled "Too many photos" and says what to do. */
    @Test
    public void anOverfullAlbumsNextIsTitledTooManyPhotos() {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 101);
        MainActivity activity = openAlbum("Trip");

        unblocked(activity);
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), false);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Too many photos", AccountTest.dialogTitle());
        assertEquals("Remove some photos to go on.", ((TextView) ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.v1)).getText().toString());
    }

    /**
     * A mini album one photo short of its limit: the second of three picked photos asks to change the
     * album to a regular one, and once changed the album takes all three, up to a regular album's limit.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = DeviceMediaStore.HostOs.class)
    public void aFullMiniAlbumChangedToRegularTakesThePickedPhotos() throws Exception {
        ServerState.Album mini = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Mini", 23);
        mini.type = "MINI_LUPA";
        DeviceMediaStore media = DeviceMediaStore.install();
        MainActivity activity = openAlbum("Mini");
        RecyclerView grid = phoneGallery(activity, media, 3);
        StartDriver.tap(GalleryTest.photos(grid).get(0));
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.okButton)));

        StartDriver.tap(GalleryTest.photos(grid).get(1));
        assertTrue(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A regular album holds up to 100 photos") != null);
        confirm(activity, activity.getString(StringIds.upgradeAlbumConfirm));
        StartDriver.runUntil(() -> "REGULAR".equals(mini.type));
        unblocked(activity);
        StartDriver.tap(GalleryTest.photos(grid).get(1));
        StartDriver.tap(GalleryTest.photos(grid).get(2));
        assertTrue(StartDriver.visibleText(activity).contains("3 of 77 selected"));
        StartDriver.tap(activity.findViewById(IdRes.bannerTitle));
        acceptTerms();
        GalleryTest.startUploadService(activity);
        LupaApplication app = (LupaApplication) activity.getApplication();
        StartDriver.runUntil(() -> mini.images.size() == 26 && app.getProtocol().isUploadFinished());
    }

    /** The owner removes the album's opening and closing text pages from the arrange panes. */
    @Test
    public void theOwnerDeletesThePrologAndTheEpilog() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        trip.textPages.put(false, "{}");
        trip.textPages.put(true, "{}");
        MainActivity activity = openAlbum("Trip");
        StartDriver.tap(activity.findViewById(R.id.arrange_view_toggle));
        assertTrue(activity.findViewById(R.id.view_prolog_layout).isShown());

        StartDriver.tap(activity.findViewById(R.id.button_delete_prolog));
        confirm(activity, activity.getString(R.string.epilog_prolog_delete_message));
        StartDriver.runUntil(() -> activity.findViewById(R.id.button_add_prolog).isShown());
        assertEquals(java.util.Set.of(true), trip.textPages.keySet());

        StartDriver.tap(activity.findViewById(R.id.button_delete_epilog));
        confirm(activity, activity.getString(R.string.epilog_prolog_delete_message));
        StartDriver.runUntil(() -> activity.findViewById(R.id.button_add_epilog).isShown());
        assertTrue(trip.textPages.isEmpty());
        assertFalse(activity.findViewById(R.id.view_prolog_layout).isShown());
    }

    /**
     * The owner writes an opening page (a two-line title, centred and made bold before its words are edited, and a
     * body too long for the list's row), previews it and saves it: the server stores the page as written.
     */
    @Test
    public void theOwnerWritesPreviewsAndSavesAProlog() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = openAlbum("Trip");
        StartDriver.tap(activity.findViewById(R.id.arrange_view_toggle));
        StartDriver.tap(activity.findViewById(R.id.button_add_prolog));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip"));
        String body = "We drove north along the coast for three days.\nThe sea was cold, the wind was strong, and the nights were long.\nNext year we go south.";
        write(activity, LupaGroupResourceIds.headerItem, "Our summer");
        write(activity, LupaGroupResourceIds.bodyItem, body);
        // The user centres the title in its align menu and makes it bold in its style menu, then edits its words.
        StartDriver.tap(activity.findViewById(LupaGroupResourceIds.headerItem));
        pick(activity.findViewById(LupaGroupResourceIds.alignDropdown), 1);
        pick(activity.findViewById(LupaGroupResourceIds.styleDropdown), 0);
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) activity.findViewById(LupaGroupResourceIds.editorText)).getTypeface().getStyle());
        CalendarTest.next(activity, activity.getString(StringIds2.doneButton));
        write(activity, LupaGroupResourceIds.headerItem, "Our summer\nby the sea");
        CalendarTest.next(activity, activity.getString(StringIds2.nextButton));

        // The preview shows the page as written.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Our summer\nby the sea\n\n" + body));
        AlbumsTest.clickText(activity, activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> trip.textPages.containsKey(false) && "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        com.google.gson.JsonObject page = com.google.gson.JsonParser.parseString(trip.textPages.get(false)).getAsJsonObject();
        assertEquals("Our summer\nby the sea", page.getAsJsonObject("title").get("text").getAsString());
        assertEquals("center", page.getAsJsonObject("title").get("align").getAsString());
        assertEquals(body, page.getAsJsonObject("body").get("text").getAsString());
    }

    /** Opens the menu of this dropdown and taps its entry at this position. */
    private static void pick(android.widget.AutoCompleteTextView dropdown, int position) {
        dropdown.showDropDown();
        android.widget.ListPopupWindow menu = org.robolectric.util.ReflectionHelpers.getField(dropdown, "mPopup");
        StartDriver.runUntil(() -> menu.getListView().getChildCount() > position);
        menu.performItemClick(position);
    }

    /** Taps a field of the text page, types the text into its editor and confirms it. */
    private static void write(MainActivity activity, int field, String text) {
        StartDriver.tap(activity.findViewById(field));
        ((EditText) activity.findViewById(LupaGroupResourceIds.editorText)).setText(text);
        CalendarTest.next(activity, activity.getString(StringIds2.doneButton));
    }

    /** Sorted by the date taken, the list shows the older photo first. */
    @Test
    public void theListSortsByTheDateThePhotosWereTaken() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = sortedByTheDateTaken(trip, "2023", "2021");

        RecyclerView list = activity.findViewById(R.id.list_view);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null && trip.images.get(1).id.equals(
                ((il.co.eltevik.lupagroupa.album.Image) list.findViewHolderForAdapterPosition(0).itemView.getTag()).getImageId()));
    }

    /** The album's two photos taken in these years, its list sorted by the date taken. */
    private MainActivity sortedByTheDateTaken(ServerState.Album trip, String first, String second) {
        trip.images.get(0).dateTaken = first + "-07-01T10:00:00.000Z";
        trip.images.get(1).dateTaken = second + "-07-01T10:00:00.000Z";
        MainActivity activity = openAlbum("Trip");
        StartDriver.tap(activity.findViewById(R.id.sort));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.image_list_sort_taken)));
        return activity;
    }

    /** The list's grid shows every image; a tap goes back to the list at that image. */
    @Test
    public void theGridShowsTheAlbumAndATapReturnsToTheListAtThatImage() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 6);
        MainActivity activity = openAlbum("Trip");

        StartDriver.tap(activity.findViewById(R.id.button_grid));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.getAdapter().getItemCount() == 6 && grid.findViewHolderForAdapterPosition(5) != null);
        assertTrue(StartDriver.visibleText(activity).contains("Trip"));
        StartDriver.tap(grid.findViewHolderForAdapterPosition(5).itemView);

        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView list = activity.findViewById(R.id.list_view);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(5) != null);
        assertEquals(trip.images.get(5).id, ((il.co.eltevik.lupagroupa.album.Image) list.findViewHolderForAdapterPosition(5).itemView.getTag()).getImageId());
    }

    /** The grid opens at the photo the list shows, not at the album's start. */
    @Test
    public void theGridOpensAtThePhotoTheListShows() {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 30);
        MainActivity activity = openAlbum("Trip");
        ((RecyclerView) activity.findViewById(R.id.list_view)).scrollToPosition(25);
        StartDriver.runUntil(() -> true);

        StartDriver.tap(activity.findViewById(R.id.button_grid));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.getAdapter().getItemCount() == 30 && grid.getChildCount() > 0);
        assertTrue(grid.findViewHolderForAdapterPosition(25) != null && grid.findViewHolderForAdapterPosition(25).itemView.isShown());
    }

    /** A photo rotated in the photo editor keeps its place when the list is sorted by the date it was taken. */
    @Test
    public void aRotatedPhotoKeepsItsPlaceInTheDateOrder() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = sortedByTheDateTaken(trip, "2021", "2023");
        RecyclerView list = activity.findViewById(R.id.list_view);
        StartDriver.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_overlay));
        StartDriver.runUntil(() -> activity.findViewById(ViewIds.photoEditor_rotate_button) != null && activity.findViewById(ViewIds.photoEditor_rotate_button).isEnabled());
        StartDriver.tap(activity.findViewById(ViewIds.photoEditor_rotate_button));
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));

        // Back on the list once it holds the rotated (portrait) photo the server now has.
        StartDriver.runUntil(() -> activity.getScreenManager().currentFragment() instanceof album.images.ImageListFragment
                && ((album.images.ImageListFragment) activity.getScreenManager().currentFragment()).images.stream().anyMatch(image -> image.getImageHeight() > image.getImageWidth()));
        RecyclerView shown = activity.findViewById(R.id.list_view);
        assertEquals(trip.images.get(0).id, ((album.images.ImageListAdapter) shown.getAdapter()).images.get(0).getImageId());
    }

    /** A photo rotated in the photo editor of an album closed meanwhile: the editor says the album is closed for editing. */
    @Test
    public void aPhotoEditedInAClosedAlbumShowsItIsClosed() {
        MainActivity activity = editAPhotoOfAnAlbumClosedMeanwhile();
        StartDriver.tap(activity.findViewById(ViewIds.photoEditor_rotate_button));
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));

        assertTrue(AccountTest.dialogText().contains(activity.getString(StringIds.str_album_closed_for_editing)));
    }

    /** A photo deleted in the photo editor of an album closed meanwhile: the editor says the album is closed for editing. */
    @Test
    public void aPhotoDeletedInAClosedAlbumShowsItIsClosed() {
        MainActivity activity = editAPhotoOfAnAlbumClosedMeanwhile();
        StartDriver.tap(activity.findViewById(ViewIds.photoEditor_delete_button));
        confirm(activity, activity.getString(StringIds.str_77_yes));

        assertTrue(AccountTest.dialogText().contains(activity.getString(StringIds.str_album_closed_for_editing)));
    }

    /** The owner's album of two photos, its first photo open in the photo editor, then closed on the server. */
    private MainActivity editAPhotoOfAnAlbumClosedMeanwhile() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = openAlbum("Trip");
        RecyclerView list = activity.findViewById(R.id.list_view);
        StartDriver.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_overlay));
        StartDriver.runUntil(() -> activity.findViewById(ViewIds.photoEditor_rotate_button) != null && activity.findViewById(ViewIds.photoEditor_rotate_button).isEnabled());
        trip.status = "CLOSED";
        return activity;
    }

    /**
     * Too many photos for the chosen book: the grid asks for exactly that many to remove (the
     * cover stays), and deletes them together.
     */
    @Test
    public void theReductionGridDeletesExactlyTheImagesOverTheLimit() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 5);
        trip.coverId = trip.images.get(0).id;
        java.util.List<String> kept = trip.images.stream().map(i -> i.id).collect(java.util.stream.Collectors.toList());
        MainActivity activity = openAlbum("Trip");
        // What the book format screen does when the chosen cover holds 3 photos fewer.
        activity.getScreenManager().showPhotoReduction(null, trip.token, 2, java.util.List.of(trip.coverId));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.getChildCount() == 5);

        StartDriver.tap(grid.findViewHolderForAdapterPosition(1).itemView);
        StartDriver.tap(grid.findViewHolderForAdapterPosition(2).itemView);
        StartDriver.tap(grid.findViewHolderForAdapterPosition(3).itemView);
        assertTrue(StartDriver.visibleText(activity).contains("2 selected"));
        StartDriver.tap(activity.findViewById(IdRes.bannerBackButton));
        confirm(activity, activity.getString(R.string.advanced_alerts_upload_picks_delete_ok));

        StartDriver.runUntil(() -> trip.images.size() == 3 && "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(java.util.List.of(kept.get(0), kept.get(3), kept.get(4)), trip.images.stream().map(i -> i.id).collect(java.util.stream.Collectors.toList()));
    }

    /** The list row's menu deletes an album once the owner agrees; one in the basket stays, and the user is told. */
    @Test
    public void theOwnerDeletesAnAlbumFromTheListButNotOneInTheBasket() {
        ServerState.User user = AlbumsTest.loggedIn(server);
        ServerState.Album trip = AlbumsTest.album(server, user, "Trip", 2);
        ServerState.Album ordered = AlbumsTest.album(server, user, "Ordered", 2);
        ordered.inBasket = true;
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Ordered"));

        menu(activity, "Trip", activity.getString(R.string.album_menu_delete));
        confirm(activity, activity.getString(R.string.album_menu_delete));
        StartDriver.runUntil(() -> !AlbumsTest.listText(activity).contains("Trip"));
        assertFalse(server.state.albums.containsKey(trip.token));

        menu(activity, "Ordered", activity.getString(R.string.album_menu_delete));
        confirm(activity, activity.getString(R.string.album_menu_delete));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(R.string.sendDataError)));
        assertTrue(server.state.albums.containsKey(ordered.token));
    }

    /** The list row's menu duplicates a private album once the owner agrees; the copy shows in the list. */
    @Test
    public void theOwnerDuplicatesAnAlbumFromTheList() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        trip.images.get(1).text = "Sunset";
        // Only a private album is duplicated (a public one asks to be made private first).
        trip.linkType = "private";
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));

        RecyclerView list = activity.findViewById(LupaGroupResourceIds.albumList);
        int rows = list.getAdapter().getItemCount();
        menu(activity, "Trip", activity.getString(R.string.album_menu_duplicate));
        confirm(activity, activity.getString(R.string.duplicateConfirmButton));
        StartDriver.runUntil(() -> list.getAdapter().getItemCount() == rows + 1);
        ServerState.Album copy = server.state.albums.values().stream().filter(a -> a != trip).findFirst().get();
        assertEquals("Sunset", copy.images.get(1).text);
    }

    /** The list row's menu renames the album. */
    @Test
    public void theOwnerRenamesAnAlbumFromTheList() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));

        menu(activity, "Trip", activity.getString(R.string.album_menu_rename));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.textEditInput) != null);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(LupaGroupResourceIds.textEditInput)).setText("Beach trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Beach trip"));
        assertEquals("Beach trip", trip.name);
    }

    /** A photo shared into the app goes into the album the user chooses for it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = DeviceMediaStore.HostOs.class)
    public void aSharedPhotoGoesIntoTheChosenAlbum() throws Exception {
        ServerState.User user = AlbumsTest.loggedIn(server);
        AlbumsTest.album(server, user, "Birthday", 1);
        ServerState.Album trip = AlbumsTest.album(server, user, "Trip", 2);
        DeviceMediaStore media = DeviceMediaStore.install();
        LupaApplication app = StartDriver.app(server);
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, media.addPhoto(app.getExternalFilesDir(null), "Camera", "a.jpg", GalleryTest.jpeg(Color.RED), 1700000000000L));
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, share).setup().get();
        StartDriver.runUntil(() -> "ALBUM_CHOOSE".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView albums = activity.findViewById(LupaGroupResourceIds.albumsRecycler);
        StartDriver.runUntil(() -> albums.getChildCount() == 2);
        // The tiles are the albums to choose from, without the album list row's buttons.
        assertNull(StartDriver.findShown(albums, activity.getString(R.string.album_more)));

        StartDriver.tap(AlbumsTest.rowOf(activity, "Trip"));
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), true);
        acceptTerms();
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> trip.images.size() == 3 && app.getProtocol().isUploadFinished());
    }

    /** From the album's "+", the Camera folder of the phone gallery holding this many new photos, all loaded. */
    private static RecyclerView phoneGallery(MainActivity activity, DeviceMediaStore media, int count) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int i = 0; i < count; i++) {
            media.addPhoto(activity.getExternalFilesDir(null), "Camera", i + ".jpg", GalleryTest.jpeg(Color.rgb(200, 40 * i, 0)), 1700000000000L + i);
        }
        StartDriver.tap(activity.findViewById(R.id.action_add));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Phone gallery"));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Camera") != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Camera"));
        RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == count && GalleryTest.photos(grid).stream()
                .allMatch(photo -> ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) grid.getChildViewHolder(photo)).isLoaded()));
        return grid;
    }

    /** Waits until the current screen shows no blocking loader: its Next is a no-op while one shows. */
    private static void unblocked(MainActivity activity) {
        StartDriver.runUntil(() -> !((BaseFragment) activity.getScreenManager().currentFragment()).isBlockingLoaderVisible(true));
    }

    /** Ticks the terms box, which enables Accept, and accepts. */
    private static void acceptTerms() {
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.licenseCheckBox) != null);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        StartDriver.tap(terms.findViewById(LupaGroupResourceIds.licenseCheckBox));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> true);
    }

    /** Opens the "More" menu of the album's row and taps the entry. */
    private static void menu(MainActivity activity, String album, String entry) {
        View row = AlbumsTest.rowOf(activity, album);
        StartDriver.tap(row.findViewById(R.id.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, entry));
    }

    /** Taps the button with this text in the latest dialog. */
    private static void confirm(MainActivity activity, String text) {
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Starts the app, logged in, and opens the album with this name from the album list. */
    private MainActivity openAlbum(String name) {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains(name));
        AlbumsTest.rowOf(activity, name).findViewById(IdRes.album_cover_ratio_layout).performClick();
        RecyclerView[] images = new RecyclerView[1];
        StartDriver.runUntil(() -> (images[0] = activity.findViewById(R.id.list_view)) != null
                && (images[0].getChildCount() > 0 || activity.findViewById(R.id.epis_empty_message).isShown()));
        return activity;
    }

    /** Turned, an album's bar shows its name as when it was opened, not the app's name "Lupa" before it. */
    @Test
    public void aTurnedAlbumsBarShowsOnlyItsName() {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Banias falls", 6);
        MainActivity activity = openAlbum("Banias falls");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        MainActivity turned = controller.recreate().get();
        StartDriver.runUntil(() -> turned.findViewById(R.id.list_view) != null);
        View bar = turned.getScreenManager().getCurrentFragment().getView().findViewById(IdRes.toolbar);
        assertTrue(StartDriver.findShown(bar, "Banias falls") != null);
        assertNull(StartDriver.findShown(bar, turned.getString(R.string.app_name)));
    }

    /** An empty album says so, with no "Try again" as if its load failed; its button reloads it and shows the photo added since. */
    @Test
    public void anEmptyAlbumOffersToReloadNotToTryAgain() {
        ServerState.User user = AlbumsTest.loggedIn(server);
        ServerState.Album trip = AlbumsTest.album(server, user, "Trip", 0);
        MainActivity activity = openAlbum("Trip");
        assertTrue(StartDriver.visibleText(activity).contains("The album is empty. Add up to 100 photos."));
        assertFalse(StartDriver.visibleText(activity).contains(activity.getString(StringIds.retryButton)));

        server.state.addImage(trip, user, AlbumsTest.jpeg(40));
        StartDriver.tap(activity.findViewById(R.id.error_cell_retry_button));
        RecyclerView list = activity.findViewById(R.id.list_view);
        StartDriver.runUntil(() -> list.isShown() && !activity.findViewById(R.id.epis_empty_message).isShown());
    }

    /** A just-opened album shows no upload count or Cancel upload while it loads. */
    @Test
    public void aJustOpenedAlbumShowsNoUploadBarWhileItLoads() throws Exception {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        // The album's load waits until the test has looked.
        answerBusyAfter("albumsbyeventtoken", loaded);
        AlbumsTest.rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        StartDriver.runUntil(() -> activity.findViewById(R.id.upload_cancel_button) != null);
        assertFalse(StartDriver.visibleText(activity).contains(activity.getString(R.string.image_list_cancel_upload)));
        loaded.countDown();
        // The answer is handled before the test ends, not on its worker thread after the teardown.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(R.string.serverError)));
    }

    /** The server holds the method's requests until the latch opens, then answers them busy. */
    private void answerBusyAfter(String method, java.util.concurrent.CountDownLatch latch) {
        server.route("api.aspx?method=" + method, r -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return StubServer.Response.status(503, "busy");
        });
    }
}
