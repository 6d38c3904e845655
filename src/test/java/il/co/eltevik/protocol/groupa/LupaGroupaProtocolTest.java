package il.co.eltevik.protocol.groupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.LicenseInfo;
import il.co.eltevik.lupagroupa.account.ProfileFlowKind;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerApiDomain;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerId;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerInfo;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LupaGroupaProtocolTest {
    private StubServer server;
    private LupaGroupaProtocol protocol;

    /** The app's protocol, pointed at the stand-in server through the server_uri_main setting. */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.serverUriMain.setValue(server.getBaseUri());
        protocol = new LupaGroupaProtocol(RuntimeEnvironment.getApplication(), settings);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void anonymousUserRegistersThenLogsInWithTheNewPassword() {
        UserResponse anonymous = protocol.anonymousLogin().blockingGet();
        protocol.setToken(anonymous.getPayload().getToken());

        UserResponse registered = protocol.updateBookSettings("Dana", "Levi", "05/03/1990", "dana@example.com", "0501234567",
                "secret1", "he", true, false, ProfileFlowKind.V2).blockingGet();
        UserResponse loggedIn = protocol.fetchFlowItem("dana@example.com", "secret1", null, ProfileFlowKind.V2).blockingGet();

        assertTrue(registered.isSuccess());
        assertTrue(registered.getPayload().isJustRegistered());
        assertEquals(anonymous.getPayload().getMasterId(), registered.getPayload().getMasterId());
        assertEquals(anonymous.getPayload().getToken(), server.getReceived().get(1).param("temptoken"));
        assertEquals("Dana", loggedIn.getPayload().getUserFirstName());
    }

    @Test
    public void wrongPasswordComesBackAsTheServersError() {
        protocol.setToken(protocol.anonymousLogin().blockingGet().getPayload().getToken());
        protocol.updateBookSettings("Dana", "Levi", "", "dana@example.com", "", "secret1", null, false, false, ProfileFlowKind.V2).blockingGet();

        UserResponse response = protocol.fetchFlowItem("dana@example.com", "wrong", null, ProfileFlowKind.V2).blockingGet();

        assertFalse(response.isSuccess());
        assertEquals("ERROR_WRONG_CREDENTIALS", response.getErrorMessage());
    }

    @Test
    public void aRefusedTokenIsAServerErrorAndSendsTheUserToLogin() {
        protocol.setToken(protocol.anonymousLogin().blockingGet().getPayload().getToken());
        protocol.fetchAlbumCounts(null).blockingGet();
        AtomicInteger redirects = new AtomicInteger();
        protocol.addLoginListener(redirects::incrementAndGet);

        Throwable error = protocol.getProfile(ProfileFlowKind.V2).map(r -> new Throwable("answered")).onErrorReturn(e -> e).blockingGet();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(error instanceof LupaGroupaProtocol.ServerError);
        assertEquals(403, ((LupaGroupaProtocol.ServerError) error).getStatusCode());
        assertEquals(1, redirects.get());
    }

    @Test
    public void licenseFromTheServerGivesItsVersionAndLinks() {
        server.state.licenseVersion = "7";

        LicenseResponse2 response = protocol.getLicense().blockingGet();
        LicenseInfo info = LupaGroupaProtocol.parseLicense(response.getPayload(), "test");

        assertEquals("7", info.version);
        assertEquals(server.getBaseUri() + "terms.aspx", info.terms.uri);
    }

    @Test
    public void configDomainsApplyUnlessTheMainServerUriIsSet() {
        ArrayList<AppConfigResponse.DomainInfo> domains = new Gson().fromJson(
                "[{\"name\":\"main\",\"domain\":\"api.example\",\"http\":true},{\"name\":\"img\",\"domain\":\"img.example\"},{\"name\":\"other\",\"domain\":\"x.example\"}]",
                new TypeToken<ArrayList<AppConfigResponse.DomainInfo>>() {}.getType());
        ServerInfo remote = LupaGroupaProtocol.parseApiDomains(domains);

        ServerInfo fromConfig = LupaGroupaProtocol.resolveServer(ServerId.PUBLIC, remote, "");
        assertEquals("http://api.example", fromConfig.getDomainUri(ServerApiDomain.MAIN));
        assertEquals("https://img.example", fromConfig.getDomainUri(ServerApiDomain.IMG));
        assertEquals("http://api.example", fromConfig.getDomainUri(ServerApiDomain.BACKGROUND));

        ServerInfo local = LupaGroupaProtocol.resolveServer(ServerId.PUBLIC, remote, "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", local.getDomainUri(ServerApiDomain.MAIN));
        assertEquals("http://127.0.0.1:8080/v1/checkout.aspx", local.checkoutUri);
    }
}
