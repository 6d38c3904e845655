package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

/** Calendars: format, design and set-up, then the personal dates the calendar prints. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    static ServerState.User user;

    /** A signed-in user's app at its first screen. */
    static MainActivity signedIn(StubServer server) {
        user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        user.firstName = "Dana";
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        return StartDriver.startToFirstScreen(server);
    }

    /** A link the user taps while the app runs. */
    static void openLink(MainActivity activity, String link) {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        StartDriver.runUntil(() -> true);
    }

    /** Clicks the shown view with this text (or its clickable parent). */
    static void click(View root, String text) {
        View view = StartDriver.findShown(root, text);
        assertNotNull("no view shows " + text, view);
        StartDriver.tap(view);
    }

    static void answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        StartDriver.runUntil(() -> true);
    }

    /** The latest dialog's words. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        if (ShadowDialog.getLatestDialog() == null) {
            return "";
        }
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The toolbar's next button, once the screen allows it (BaseFragment enables actions 500 ms after a resume). */
    static void next(MainActivity activity, String word) {
        // The item turns enabled when the menu is rebuilt on the main thread (after the Timer
        // thread's actionEnabled); its label follows then. A tap while the screen shows a
        // blocking loader (a request in flight) is ignored.
        StartDriver.runUntil(() -> {
            androidx.appcompat.widget.Toolbar toolbar = screen(activity).findViewById(IdRes.toolbar);
            android.view.MenuItem item = toolbar == null ? null : toolbar.getMenu().findItem(IdRes.menuNext);
            View label = StartDriver.findShown(screen(activity), word);
            return item != null && item.isEnabled() && label != null && label.isEnabled() && !blockingLoader(activity);
        });
        click(screen(activity), word);
    }

    /**
     * The toolbar's action with this word, tapped while it is disabled (the screen then says why),
     * once the screen shows no blocking loader: a tap during one is ignored.
     */
    static void disabledAction(MainActivity activity, String word) {
        StartDriver.runUntil(() -> StartDriver.findShown(screen(activity), word) != null && !blockingLoader(activity));
        click(screen(activity), word);
    }

    /** Whether the current screen shows the blocking loader of a request in flight. */
    static boolean blockingLoader(MainActivity activity) {
        Object current = CheckoutTest.screen(activity);
        return current instanceof BaseFragment && ((BaseFragment) current).isBlockingLoaderVisible(true);
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void aNewCalendarLinkGoesFromFormatThroughDesignAndSetUpToThePersonalDates() {
        MainActivity activity = signedIn(server);
        setUpCalendar(activity, "Family 2027");

        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        assertEquals("Family 2027", calendar.name);
        assertEquals("A3_P", calendar.format);
        assertEquals(2, calendar.skin);
        assertEquals("Family 2027", activity.getUploadQueue().getCalendarName());
    }

    @Test
    public void personalDatesAreListedAddedAndDeleted() {
        MainActivity activity = signedIn(server);
        user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Mom's birthday"));
        assertTrue(StartDriver.visibleText(activity).contains("March, 14"));

        click(screen(activity), "Add a date");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        click(screen(activity), "June");
        click(screen(activity), "21");
        ((TextView) screen(activity).findViewById(R.id.personal_date_name)).setText("Wedding day");
        StartDriver.runUntil(() -> true);
        next(activity, "Save");
        StartDriver.runUntil(() -> dialogText().contains("The date is saved"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Wedding day"));
        assertEquals("CALENDAR_PERSONAL_DATE_LIST", activity.getScreenManager().getCurrentScreen());
        assertEquals(2, user.dates.size());
        java.util.Map<String, Object> added = new java.util.ArrayList<>(user.dates.values()).get(1);
        assertEquals(java.util.List.of(6, 21, "Wedding day"), java.util.List.of(added.get("month"), added.get("day"), added.get("text")));

        click(screen(activity), "Delete");
        assertTrue(dialogText().contains("Delete this date?"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> !user.dates.containsKey("d1") && !StartDriver.visibleText(activity).contains("Mom's birthday"));
        assertEquals(1, user.dates.size());
    }

    @Test
    public void aCalendarNeedsANameBeforeItIsCreated() throws InterruptedException {
        MainActivity activity = signedIn(server);
        activity.getScreenManager().showCalendarSetup();
        StartDriver.runUntil(() -> screen(activity).findViewById(IdRes.monthSpinner) != null && screen(activity).findViewById(IdRes.monthSpinner).isShown());
        disabledAction(activity, "Next");
        assertTrue(dialogText().contains("Give the calendar a name"));
        assertEquals("CALENDAR_SETUP", activity.getScreenManager().getCurrentScreen());
        assertTrue(server.state.calendars.isEmpty());
    }

    /** In a short window the calendar's last format, brought into sight, lies whole in the window. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w470dp-h320dp-land")
    public void eachCalendarFormatCanBeScrolledIntoAShortWindow() {
        MainActivity activity = signedIn(server);
        openLink(activity, "photobook-example://app?showscreen=newcalendar");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Desk calendar"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        View row = StartDriver.findShown(screen(activity), "Desk calendar");
        row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), true);
        StartDriver.runUntil(() -> true);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
    }

    /** However many dates the user has, the set-up's personal dates keep Add a date whole in the window, above the selection's banner. */
    @Test
    public void addADateStaysInTheWindowBesideALongListOfDates() {
        MainActivity activity = signedIn(server);
        for (int i = 1; i <= 8; i++) {
            user.dates.put("d" + i, new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d" + i, "month", i, "day", i, "text", "Day " + i, "image", "")));
        }
        setUpCalendar(activity, "Family 2027");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Day 1") && activity.findViewById(IdRes.banner).isShown());
        View add = StartDriver.findShown(screen(activity), "Add a date");
        android.graphics.Rect shown = new android.graphics.Rect();
        android.graphics.Rect banner = new android.graphics.Rect();
        activity.findViewById(IdRes.banner).getGlobalVisibleRect(banner);
        assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight() && shown.bottom <= banner.top);
    }

    /** A new date's picture box says what it is for; its words open the way to the picture's gallery. */
    @Test
    public void aDatesPictureBoxSaysWhatItIsFor() {
        MainActivity activity = signedIn(server);
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.findShown(screen(activity), "Add a date") != null);
        click(screen(activity), "Add a date");
        click(screen(activity), "Tap to choose a picture");
        StartDriver.runUntil(() -> "LEGAL_NOTICE".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** With a date unticked in the set-up's dates, the banner's select-all shows its mark and words, and ticks them all again. */
    @Test
    public void theDatesBannersSelectAllIsShownAndTicksEveryDate() {
        MainActivity activity = signedIn(server);
        user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        user.dates.put("d2", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d2", "month", 5, "day", 1, "text", "Dad's birthday", "image", "")));
        setUpCalendar(activity, "Family 2027");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Dad's birthday"));
        StartDriver.tap(((View) StartDriver.findShown(screen(activity), "Dad's birthday").getParent()).findViewById(LupaGroupResourceIds.personal_date_check));
        android.widget.ImageView selectAll = activity.findViewById(IdRes.bannerActionButton);
        assertTrue(selectAll.isShown() && selectAll.getDrawable() != null);
        assertEquals("Select all", String.valueOf(selectAll.getContentDescription()));
        StartDriver.tap(selectAll);
        assertEquals(java.util.List.of("d1", "d2"), ((welsavio.PersonalDatesFragment) activity.getScreenManager().getCurrentFragment()).checkedDateIds);
    }

    /** Next on the set-up's dates with none ticked asks whether to make the calendar without them. */
    @Test
    public void nextWithNoDateTickedAsksToMakeTheCalendarWithoutDates() {
        MainActivity activity = signedIn(server);
        user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        setUpCalendar(activity, "Family 2027");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Mom's birthday"));
        StartDriver.tap(((View) StartDriver.findShown(screen(activity), "Mom's birthday").getParent()).findViewById(LupaGroupResourceIds.personal_date_check));
        next(activity, "Next");
        assertTrue(dialogText().contains("Make the calendar without any personal dates?"));
        assertEquals("No dates selected", AccountTest.dialogTitle());
    }

    /** Set-up as the user goes through it: format, design, name; ends on the personal dates. */
    static void setUpCalendar(MainActivity activity, String name) {
        openLink(activity, "photobook-example://app?showscreen=newcalendar");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Wall calendar"));
        // The calendar's format rows show no book format's warning ("Reduce photos", "Choose again").
        assertNull(StartDriver.findShown(screen(activity), activity.getString(R.string.format_reduce_photos)));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(screen(activity), "Large wall calendar");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Modern"));
        GridView skins = screen(activity).findViewById(LupaGroupResourceIds.skinGrid);
        skins.performItemClick(skins.getChildAt(1), 1, 1);
        StartDriver.runUntil(() -> true);
        next(activity, "Next");
        StartDriver.runUntil(() -> screen(activity).findViewById(IdRes.monthSpinner).isShown());
        ((TextView) screen(activity).findViewById(IdRes.nameInput)).setText(name);
        StartDriver.runUntil(() -> true);
        next(activity, "Next");
        StartDriver.runUntil(() -> "CALENDAR_PERSONAL_DATE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * A set-up calendar's photo gallery, reached from its personal dates (the user has one), where the
     * phone holds twelve photos, p0 to p11: the first {@code picked} are chosen, one a month, and the
     * upload summary opens.
     */
    static MainActivity summaryOfPhonePhotos(StubServer server, int picked) throws java.io.IOException {
        return summaryOfTheFirst(datesOfPhonePhotos(server), picked);
    }

    /** A set-up calendar's personal dates (the user has one), where the phone holds twelve photos, p0 to p11. */
    static MainActivity datesOfPhonePhotos(StubServer server) throws java.io.IOException {
        stubserver.DeviceMediaStore media = stubserver.DeviceMediaStore.install();
        MainActivity activity = signedIn(server);
        user.dates.put("g1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "g1", "month", 9, "day", 3, "text", "Grandpa Avi 80", "image", "")));
        setUpCalendar(media, activity);
        // the set-up's personal dates come selected; Next puts them in the calendar and opens its photo gallery
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Grandpa Avi 80"));
        return activity;
    }

    /** The phone's twelve photos, and the calendar "Family 2027" set up to its personal dates. */
    static void setUpCalendar(stubserver.DeviceMediaStore media, MainActivity activity) throws java.io.IOException {
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
        settings.calendarGalleryFirstView.setValue(true);
        settings.calendarPreviewFirstView.setValue(true);
        for (int i = 0; i < 12; i++) {
            media.addPhoto(activity.getExternalFilesDir(null), "Camera", "p" + i + ".jpg", GalleryTest.jpeg(0xff000000 | (i * 20) << 8), 1700000000000L + i);
        }
        setUpCalendar(activity, "Family 2027");
    }

    /** From the personal dates, the first {@code picked} phone photos chosen and the upload summary opened. */
    static MainActivity summaryOfTheFirst(MainActivity activity, int picked) {
        next(activity, "Next");
        java.util.List<View> photos = phonePhotos(activity, 12);
        for (View photo : photos.subList(0, picked)) {
            StartDriver.tap(photo);
        }
        // The first pick's cell, drawn again (as when it scrolls back into sight), still names the calendar's first month.
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        int first = grid.getChildAdapterPosition(photos.get(0));
        grid.getAdapter().notifyItemChanged(first);
        StartDriver.runUntil(() -> !grid.hasPendingAdapterUpdates() && ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) grid.findViewHolderForAdapterPosition(first)).isLoaded());
        assertEquals(java.time.Month.of(activity.getUploadQueue().getStartMonth()).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                ((TextView) grid.findViewHolderForAdapterPosition(first).itemView.findViewById(ViewIds.imageErrorLabel)).getText().toString());
        StartDriver.tap(GalleryTest.shownById(screen(activity), IdRes.bannerTitle));
        StartDriver.runUntil(() -> "CALENDAR_UPLOAD_SUMMARY".equals(activity.getScreenManager().getCurrentScreen()));
        return activity;
    }

    /** The open gallery's phone photos (its Camera album), once their thumbnails are in: before, a photo takes no tap. */
    static java.util.List<View> phonePhotos(MainActivity activity, int count) {
        StartDriver.runUntil(() -> StartDriver.findShown(screen(activity), "Phone gallery") != null);
        click(screen(activity), "Phone gallery");
        StartDriver.runUntil(() -> StartDriver.findShown(screen(activity), "Camera") != null);
        click(screen(activity), "Camera");
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == count && GalleryTest.photos(grid).stream().allMatch(v -> ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) grid.getChildViewHolder(v)).isLoaded()));
        return GalleryTest.photos(grid);
    }

    /** The phone turned on a calendar's photo gallery: the gallery is made anew (it crashed), the photo picked still picked. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void theCalendarsGalleryKeepsItsPickWhenThePhoneIsTurned() throws Exception {
        MainActivity activity = datesOfPhonePhotos(server);
        next(activity, "Next");
        StartDriver.tap(phonePhotos(activity, 12).get(0));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.util.ReflectionHelpers.getField(org.robolectric.Shadows.shadowOf(activity), "controller");
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        MainActivity turned = controller.recreate().get();
        StartDriver.runUntil(() -> StartDriver.visibleText(turned).contains("1 of 12 selected"));
        assertEquals("GALLERY_IMAGES_ALBUM", turned.getScreenManager().getCurrentScreen());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aCalendarsPhotosAreUploadedRenderedPreviewedAndPutInTheBasket() throws Exception {
        MainActivity activity = summaryOfPhonePhotos(server, 12);
        // The user scrolls through the months; each photo is loaded and cropped as it shows.
        monthsToTheLast(activity);
        untilNextIsEnabled(activity);
        next(activity, "Next");
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The preview uploads the tree and photos, renders each month, then offers the basket.
        StartDriver.runUntil(() -> "CALENDAR_PREVIEW".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> slowly(activity.getUploadQueue().areRenderUrlsComplete()));
        // The second month's dot shows its page, rendered (the page beside the first was live while it rendered).
        StartDriver.tap(((ViewGroup) activity.findViewById(R.id.pager_control)).getChildAt(1));
        androidx.viewpager.widget.ViewPager pages = activity.findViewById(R.id.pages);
        assertEquals(1, pages.getCurrentItem());
        View page = ((calendarpreview.CalendarPreviewFragment.CalendarPagerAdapter) pages.getAdapter()).getFragmentAt(1).getView();
        StartDriver.runUntil(() -> ((android.widget.ImageView) page.findViewById(R.id.preview_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        assertEquals(12, calendar.pictures.size());
        assertTrue(activity.getUploadQueue().toJson().contains("\"Grandpa Avi 80\""));
        next(activity, "Next");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> calendar.inBasket);
        assertEquals(1, user.basketBooks);
        // The drawer's Basket item counts the calendar.
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.openMenuWithButton(activity);
        TextView badge = activity.menuFragment.getView().findViewById(LupaGroupResourceIds.menuBasket).findViewById(LupaGroupResourceIds.menuBasketBadge);
        assertEquals("1", badge.getText().toString());
        assertTrue(badge.isShown());
    }

    /** The preview's upload keeps at most two photos in flight, also when a month's page comes back meanwhile. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aCalendarsPhotosAreUploadedAtMostTwoAtATime() throws Exception {
        MainActivity activity = summaryOfPhonePhotos(server, 12);
        monthsToTheLast(activity);
        untilNextIsEnabled(activity);
        next(activity, "Next");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        int[] most = {0};
        StartDriver.runUntil(() -> {
            if (activity.getScreenManager().getCurrentFragment() instanceof calendarpreview.CalendarPreviewFragment) {
                upload.UploadService2 service = ((calendarpreview.CalendarPreviewFragment) activity.getScreenManager().getCurrentFragment()).uploadService;
                most[0] = Math.max(most[0], service == null ? 0 : service.uploadTasks.size());
            }
            return slowly(activity.getUploadQueue().areRenderUrlsComplete());
        });
        assertTrue("in flight: " + most[0], most[0] <= 2);
    }

    /** Back on the preview leaves the calendar as set up: its months named on the photos, and previewed again with Next. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void backOnThePreviewKeepsTheCalendarToPreviewAgain() throws Exception {
        MainActivity activity = toThePreview(summaryOfPhonePhotos(server, 12));
        activity.onBackPressed();
        StartDriver.runUntil(() -> "CALENDAR_UPLOAD_SUMMARY".equals(activity.getScreenManager().getCurrentScreen()));
        int last = (server.state.calendars.values().iterator().next().startMonth + 10) % 12 + 1;
        assertEquals(java.time.Month.of(last).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                ((TextView) monthsToTheLast(activity).findViewHolderForAdapterPosition(11).itemView.findViewById(LupaGroupResourceIds.zg)).getText().toString());
        toThePreview(activity);
        assertEquals("Family 2027", server.state.calendars.values().stream().reduce((a, b) -> b).get().name);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aMonthWithoutAPhotoHoldsTheCalendarBackUntilItsOwnGalleryFillsIt() throws Exception {
        MainActivity activity = summaryOfPhonePhotos(server, 11);
        androidx.recyclerview.widget.RecyclerView months = monthsToTheLast(activity);
        disabledAction(activity, "Next");
        assertTrue(dialogText().contains("The calendar is not ready yet"));
        // The last tile is named for the calendar's last month (twelve from the one it starts at).
        int last = (server.state.calendars.values().iterator().next().startMonth + 10) % 12 + 1;
        assertEquals(java.time.Month.of(last).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                ((TextView) months.findViewHolderForAdapterPosition(11).itemView.findViewById(LupaGroupResourceIds.zg)).getText().toString());

        // The last month's empty tile opens a gallery for that month; its photo fills it.
        StartDriver.tap(months.findViewHolderForAdapterPosition(11).itemView.findViewById(LupaGroupResourceIds.xg));
        StartDriver.tap(phonePhotos(activity, 12).get(11));
        StartDriver.tap(GalleryTest.shownById(screen(activity), IdRes.bannerTitle));
        StartDriver.runUntil(() -> "CALENDAR_UPLOAD_SUMMARY".equals(activity.getScreenManager().getCurrentScreen()));
        il.co.eltevik.lupagroupa.gallery.UploadSummaryFragment summary = (il.co.eltevik.lupagroupa.gallery.UploadSummaryFragment) activity.getScreenManager().getCurrentFragment();
        assertTrue(summary.cropFiles.get(11).hasUrl());
        monthsToTheLast(activity);
        untilNextIsEnabled(activity);
    }

    /** A guest's calendar put in the basket asks for a login; logged in, the calendar is in the account's basket. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aGuestsCalendarGoesToTheBasketAfterLoggingIn() throws Exception {
        ServerState.User noa = AccountTest.member(server, "noa@example.com", "secret12");
        stubserver.DeviceMediaStore media = stubserver.DeviceMediaStore.install();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        setUpCalendar(media, activity);
        summaryOfTheFirst(activity, 12);
        toTheBasket(activity);
        AccountTest.runUntilScreen(activity, "LOGIN");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "noa@example.com");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BTN);
        StartDriver.runUntil(() -> server.state.calendars.values().iterator().next().inBasket);
        assertEquals(1, noa.basketBooks);
    }

    /** A calendar put in the basket is on the basket's page; paid, it leaves the basket. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aCalendarInTheBasketIsOnTheBasketsPageUntilPaid() throws Exception {
        CheckoutTest.WebPage page = basketPageOfACalendar(summaryOfPhonePhotos(server, 12));
        assertTrue(page.html.contains("Family 2027"));
        page.click("pay");
        assertTrue(!server.state.calendars.values().iterator().next().inBasket);
    }

    /** The basket page's Remove of a calendar takes it out of the basket, as a book's does. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aCalendarRemovedOnTheBasketsPageLeavesTheBasket() throws Exception {
        MainActivity activity = summaryOfPhonePhotos(server, 12);
        CheckoutTest.WebPage page = basketPageOfACalendar(activity);
        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        page = page.click("remove-" + calendar.token);
        assertTrue(!page.html.contains("Family 2027") && !calendar.inBasket);
        page.click("exit");
        StartDriver.runUntil(() -> activity.getBasketCount() == 0);
    }

    /** The basket page's Preview of a calendar opens the calendar's basket preview, at its first month. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aCalendarsPreviewOnTheBasketsPageShowsItFromItsFirstMonth() throws Exception {
        MainActivity activity = summaryOfPhonePhotos(server, 12);
        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        basketPageOfACalendar(activity).click("preview-" + calendar.token);
        StartDriver.runUntil(() -> "CALENDAR_BASKET_PREVIEW".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.viewpager.widget.ViewPager pages = activity.getScreenManager().getCurrentFragment().getView().findViewById(R.id.pages);
        StartDriver.runUntil(() -> pages.getAdapter() != null && ((calendarpreview.CalendarPreviewFragment.CalendarPagerAdapter) pages.getAdapter()).getFragmentAt(0) != null);
        View first = ((calendarpreview.CalendarPreviewFragment.CalendarPagerAdapter) pages.getAdapter()).getFragmentAt(0).getView();
        assertEquals(java.time.Month.of(calendar.startMonth).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
                ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    /** From the upload summary: the calendar put in the basket, and the basket opened from the menu, its page loaded. */
    static CheckoutTest.WebPage basketPageOfACalendar(MainActivity activity) throws java.io.IOException {
        toTheBasket(activity);
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        app.checkout.CheckoutFragment checkout = CheckoutTest.screen(activity);
        return CheckoutTest.WebPage.open(checkout.getWebView(), checkout.getUrl());
    }

    /** From the upload summary: the months' photos processed, the calendar previewed once rendered, and put in the basket. */
    static void toTheBasket(MainActivity activity) {
        toThePreview(activity);
        next(activity, "Next");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** From the upload summary: the months' photos processed, and the calendar previewed once rendered. */
    static MainActivity toThePreview(MainActivity activity) {
        monthsToTheLast(activity);
        untilNextIsEnabled(activity);
        next(activity, "Next");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> "CALENDAR_PREVIEW".equals(activity.getScreenManager().getCurrentScreen())
                && slowly(activity.getUploadQueue().areRenderUrlsComplete()));
        return activity;
    }

    /** The upload summary's months, scrolled to the last. */
    static androidx.recyclerview.widget.RecyclerView monthsToTheLast(MainActivity activity) {
        androidx.recyclerview.widget.RecyclerView months = recycler(activity.getScreenManager().getCurrentFragment().getView());
        StartDriver.runUntil(() -> months.getChildCount() > 0);
        months.scrollToPosition(11);
        StartDriver.runUntil(() -> months.findViewHolderForAdapterPosition(11) != null);
        return months;
    }

    /** Waits while the photos are processed on worker threads. */
    static void untilNextIsEnabled(MainActivity activity) {
        androidx.appcompat.widget.Toolbar toolbar = screen(activity).findViewById(IdRes.toolbar);
        StartDriver.runUntil(() -> slowly(toolbar.getMenu().findItem(IdRes.menuNext).isEnabled()));
    }

    static androidx.recyclerview.widget.RecyclerView recycler(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** For photo work on worker threads: gives them real time (50 ms a step) while waiting. */
    static boolean slowly(boolean done) {
        if (!done) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done;
    }
}
