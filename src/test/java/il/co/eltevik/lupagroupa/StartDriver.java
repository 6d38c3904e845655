package il.co.eltevik.lupagroupa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubserver.StubServer;

/**
 * Runs the app the way a device would: the application on the stand-in server (server_uri_main),
 * MainActivity through the splash (its video watchdog and 3 s gate run on Robolectric's clock) to
 * the first screen.
 */
final class StartDriver {

    static LupaApplication app(StubServer server) {
        LupaApplication app = (LupaApplication) RuntimeEnvironment.getApplication();
        // The user has already allowed notifications and location, so the splash asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // A device's large-heap class: the host JVM's own limit (Robolectric's default of 16 MB,
        // or any fixed size, can be less than the host JVM already uses after several app starts,
        // which would leave the image caches no memory).
        ShadowSystemProperties.override("dalvik.vm.heapsize", Runtime.getRuntime().maxMemory() / (1024 * 1024) + "m");
        // What the manifest's FirebaseInitProvider does on a device; Robolectric starts no providers.
        FirebaseApp.initializeApp(app);
        // A device starts each app in a process of its own, whose logging (logback, from the app's
        // assets/logback.xml) writes into that app's files folder (DATA_DIR, which logback-android reads
        // once a process); the test JVM stays, so its logging configures anew for this app.
        ch.qos.logback.classic.LoggerContext logging = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        logging.reset();
        new ch.qos.logback.core.android.AndroidContextUtil(app).setupProperties(logging);
        try {
            new ch.qos.logback.classic.util.ContextInitializer(logging).autoConfig();
        } catch (ch.qos.logback.core.joran.spi.JoranException e) {
            throw new IllegalStateException(e);
        }
        app.getSettings().serverUriMain.setValue(server.getBaseUri());
        app.configureServers();
        return app;
    }

    static MainActivity startToFirstScreen(StubServer server) {
        app(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> !activity.getScreenManager().isSplash() && !activity.getScreenManager().getCurrentScreen().isEmpty());
        return activity;
    }

    /**
     * Advances the main looper's clock in 100 ms steps (the requests answer on their own threads)
     * until done, for at most a minute of app time and at least 20 s of real time.
     */
    static void runUntil(BooleanSupplier done) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        for (int step = 0; (step < 600 || System.nanoTime() < end) && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there within a minute of its clock");
        }
    }

    static void savePng(MainActivity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static List<String> visibleText(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                lines.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }

    /** The menu entry with this text, clicked as a user does in the open drawer. */
    static void clickMenuItem(MainActivity activity, String text) {
        activity.toggleDrawer();
        View item = find(activity.menuFragment.getView(), text);
        if (item == null) {
            throw new AssertionError("no menu item " + text);
        }
        tap(item);
    }

    /** Taps the app bar's navigation (menu) button as a user does; the drawer slides open as it is drawn. */
    static void openMenuWithButton(MainActivity activity) {
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(IdRes.toolbar);
        View menuButton = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            menuButton = bar.getChildAt(i) instanceof android.widget.ImageButton ? bar.getChildAt(i) : menuButton;
        }
        if (menuButton == null) {
            throw new AssertionError("the app bar has no menu button");
        }
        menuButton.performClick();
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        runUntil(() -> {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            return activity.isDrawerOpen();
        });
    }

    /** Taps the view: the click goes to it or to the nearest parent that takes clicks. */
    static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        runUntil(() -> true);
    }

    /** The colour a text's first link is drawn in. */
    static int linkColor(TextView text) {
        android.text.TextPaint paint = new android.text.TextPaint();
        ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].updateDrawState(paint);
        return paint.getColor();
    }

    /** The shown view with this text, or null. */
    static View findShown(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private StartDriver() {
    }
}
