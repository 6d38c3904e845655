package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void aNewUserIsLoggedInAnonymouslyGetsTheConfigAndLeavesTheSplash() {
        server.state.config.put("whatsapp_uri", "https://wa.me/972500000001");

        MainActivity activity = StartDriver.startToFirstScreen(server);

        AppSettings settings = activity.getLupaApplication().getSettings();
        assertTrue(settings.isAnonymousUser());
        assertFalse(TextUtils.isEmpty(settings.getToken()));
        assertEquals(server.state.users.get(0).masterId, settings.getUserId());
        assertEquals("https://wa.me/972500000001", settings.whatsappUri.getValue());
        assertFalse(activity.getScreenManager().isSplash());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aConfigWhoseStoriesSayNotWhetherTheyAreOnIsTakenWholeWithStoriesOff() {
        ((Map<String, Object>) server.state.config.get("peltedor")).remove("enabled");
        server.state.config.put("whatsapp_uri", "https://wa.me/972500000001");

        MainActivity activity = StartDriver.startToFirstScreen(server);

        AppSettings settings = activity.getLupaApplication().getSettings();
        assertFalse(settings.peltedorEnabled.remoteFlag.getValue());
        assertEquals("https://wa.me/972500000001", settings.whatsappUri.getValue());
    }
}
