package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Personal dates with their pictures, and the server's custom error screen. */
@RunWith(RobolectricTestRunner.class)
public class DatesAndErrorsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aDateIsAddedWithAPictureFromThePhoneGalleryOnceTheLegalNoticeIsAccepted() throws Exception {
        MainActivity activity = aDateWithAPictureFromThePhone();
        View screen = CalendarTest.screen(activity);
        // the chosen picture shows whole: the box's words lie under it, not across it
        View box = screen.findViewById(R.id.personal_date_image);
        assertTrue(StartDriver.findShown(screen, "Tap to choose a picture").getTop() >= box.getBottom());

        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> CalendarTest.dialogText().contains("The date is saved"));
        java.util.Map<String, Object> added = CalendarTest.user.dates.values().iterator().next();
        assertEquals(java.util.List.of(6, 21, "Wedding day", server.getBaseUri() + "dates/" + added.get("dateid") + ".jpg"),
                java.util.List.of(added.get("month"), added.get("day"), added.get("text"), added.get("image")));
        // the picture as the crop made it: the date frame's 311 x 215
        byte[] picture = CalendarTest.user.datePictures.get("dates/" + added.get("dateid") + ".jpg");
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(java.util.List.of(311, 215), java.util.List.of(bitmap.getWidth(), bitmap.getHeight()));
        // back on the list, the date's row shows its picture from the server
        CalendarTest.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Wedding day") != null
                && ((android.widget.ImageView) ((View) StartDriver.findShown(screen, "Wedding day").getParent()).findViewById(R.id.personal_date_image))
                        .getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The date's picture deleted from the phone before Save: the loader goes, an error shows, nothing is sent. */
    @Test
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aDatesPictureGoneFromThePhoneBeforeSaveLeavesTheScreenUsable() throws Exception {
        MainActivity activity = aDateWithAPictureFromThePhone();
        View screen = CalendarTest.screen(activity);

        assertTrue(new java.io.File(activity.getExternalFilesDir(null), "Camera/a.jpg").delete());
        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(R.string.sendDataError)));
        assertTrue(!activity.getScreenManager().getCurrentFragment().getView().findViewById(IdRes.blockingOverlay).isShown());
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        assertTrue(CalendarTest.user.dates.isEmpty());
    }

    @Test
    public void aDateNeedsADayAndANameBeforeItIsSent() throws InterruptedException {
        MainActivity activity = CalendarTest.signedIn(server);
        View screen = CalendarTest.screen(activity);
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Add a date") != null);
        CalendarTest.click(screen, "Add a date");

        CalendarTest.disabledAction(activity, "Save");
        assertTrue(StartDriver.visibleText(activity).contains("Choose a day"));
        CalendarTest.click(screen, "June");
        CalendarTest.click(screen, "21");
        CalendarTest.disabledAction(activity, "Save");
        assertTrue(CalendarTest.dialogText().contains("Give the day a name"));
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        assertTrue(CalendarTest.user.dates.isEmpty());
    }

    @Test
    public void editingADateDeletedElsewhereShowsTheServersErrorScreenWhoseButtonGoesBack() {
        MainActivity activity = CalendarTest.signedIn(server);
        CalendarTest.user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Mom's birthday"));
        CalendarTest.click(CalendarTest.screen(activity), "Edit");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());

        CalendarTest.user.dates.remove("d1"); // deleted on another device
        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> activity.getScreenManager().isShowingCustomError());
        assertTrue(StartDriver.visibleText(activity).containsAll(java.util.List.of("Date not found", "This date was deleted on another device.")));

        CalendarTest.click(CalendarTest.screen(activity), "Back");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        assertTrue(CalendarTest.user.dates.isEmpty());
    }

    @Test
    public void aStartNoticeOpensTheStoreListingOrClosesTheApp() {
        server.state.startNotice = java.util.Map.of("title", "Update needed", "description", "This version is no longer supported.",
                "button_approve", "Update", "button_approve_action", "store", "button_cancel", "Close", "button_cancel_action", "exit");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertTrue(activity.getScreenManager().isShowingCustomError());
        assertTrue(StartDriver.visibleText(activity).containsAll(java.util.List.of("Update needed", "This version is no longer supported.")));

        CalendarTest.click(CalendarTest.screen(activity), "Update");
        android.content.Intent store = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(java.util.List.of(android.content.Intent.ACTION_VIEW, "market://details?id=" + activity.getPackageName()),
                java.util.List.of(store.getAction(), store.getDataString()));
        assertTrue(!activity.isFinishing() && activity.getScreenManager().isShowingCustomError());

        CalendarTest.click(CalendarTest.screen(activity), "Close");
        assertTrue(activity.isFinishing());
    }

    /**
     * A maintenance notice that names no button words and no picture still shows its button, "OK", which closes the
     * app, and no empty picture box: the box shows only once a picture arrives.
     */
    @Test
    public void aMaintenanceNoticeWithoutButtonWordsOrPictureShowsOKAndNoPictureBox() {
        server.state.startNotice = java.util.Map.of("description", "Down for maintenance until 10:00.", "button_approve_action", "exit");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertTrue(StartDriver.visibleText(activity).contains("Down for maintenance until 10:00."));
        assertTrue(activity.getScreenManager().isShowingCustomError());
        assertTrue(!activity.findViewById(LupaGroupResourceIds.customErrorImageFrame).isShown());

        CalendarTest.click(CalendarTest.screen(activity), "OK");
        assertTrue(activity.isFinishing());
    }

    /** A date's picture first asks for the legal notice: Next needs its box checked, then the gallery opens and the license counts as accepted. */
    @Test
    public void theLegalNoticeMustBeAcceptedBeforeTheGallery() {
        server.state.licenseVersion = "3";
        MainActivity activity = CalendarTest.signedIn(server);
        View screen = CalendarTest.screen(activity);
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Add a date") != null);
        CalendarTest.click(screen, "Add a date");
        StartDriver.tap(screen.findViewById(R.id.personal_date_image_container));
        StartDriver.runUntil(() -> "LEGAL_NOTICE".equals(activity.getScreenManager().getCurrentScreen()));
        // the link words ("license", "license terms") are drawn in a visible colour
        for (int id : new int[] {LupaGroupResourceIds.h9, LupaGroupResourceIds.g9}) {
            assertEquals(0xFF, android.graphics.Color.alpha(StartDriver.linkColor(activity.findViewById(id))));
        }

        CalendarTest.next(activity, "Next");
        // the sentence is the dialog's message, under an OK button
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Please accept the license terms to continue.", ((TextView) dialog.findViewById(LupaGroupResourceIds.v1)).getText().toString());
        assertEquals("OK", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("LEGAL_NOTICE", activity.getScreenManager().getCurrentScreen());
        CalendarTest.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(LupaGroupResourceIds.f9).performClick();
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Phone gallery") != null);
        assertEquals("3", activity.getLupaApplication().getSettings().licenseVersionAccepted.getValue());
    }

    /**
     * A new date, June 21 "Wedding day", its picture picked from the phone gallery (the legal notice accepted
     * first) and cropped: back on the date's screen, not saved yet.
     */
    private MainActivity aDateWithAPictureFromThePhone() throws Exception {
        stubserver.DeviceMediaStore media = stubserver.DeviceMediaStore.install();
        MainActivity activity = CalendarTest.signedIn(server);
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        media.addPhoto(activity.getExternalFilesDir(null), "Camera", "a.jpg", GalleryTest.jpeg(android.graphics.Color.RED), 1700000000000L);
        View screen = CalendarTest.screen(activity);

        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Add a date") != null);
        CalendarTest.click(screen, "Add a date");
        CalendarTest.click(screen, "June");
        CalendarTest.click(screen, "21");
        ((TextView) screen.findViewById(R.id.personal_date_name)).setText("Wedding day");
        StartDriver.tap(screen.findViewById(R.id.personal_date_image_container));
        // the first picture asks for the legal notice; the gallery it opens serves the date
        StartDriver.runUntil(() -> "LEGAL_NOTICE".equals(activity.getScreenManager().getCurrentScreen()));
        activity.findViewById(LupaGroupResourceIds.f9).performClick();
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Phone gallery") != null);
        StartDriver.tap(StartDriver.findShown(screen, "Phone gallery"));
        StartDriver.runUntil(() -> StartDriver.findShown(screen, "Camera") != null);
        StartDriver.tap(StartDriver.findShown(screen, "Camera"));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == 1
                && ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) grid.getChildViewHolder(GalleryTest.photos(grid).get(0))).isLoaded());
        StartDriver.tap(GalleryTest.photos(grid).get(0));
        StartDriver.tap(GalleryTest.shownById(screen, IdRes.bannerTitle));
        StartDriver.runUntil(() -> "CALENDAR_CROP".equals(activity.getScreenManager().getCurrentScreen()));
        CalendarTest.next(activity, "Next");
        StartDriver.runUntil(() -> "CALENDAR_ADD_PERSONAL_DATE".equals(activity.getScreenManager().getCurrentScreen()));
        return activity;
    }
}
