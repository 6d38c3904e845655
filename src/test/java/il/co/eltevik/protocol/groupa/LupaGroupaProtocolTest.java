package il.co.eltevik.protocol.groupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.LicenseInfo;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerApiDomain;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerId;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerInfo;
import stubserver.StubServer;

public class LupaGroupaProtocolTest {
    private StubServer server;
    private LupaGroupaProtocol protocol;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        protocol = new LupaGroupaProtocol(null, LupaGroupaProtocol.resolveServer(ServerId.PUBLIC, null, server.getBaseUri()));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void licenseFromTheServerGivesItsVersionAndLinks() {
        server.state.licenseVersion = "7";

        LicenseResponse2 response = protocol.getLicense().blockingGet();
        LicenseInfo info = LupaGroupaProtocol.parseLicense(response.getPayload(), "test");

        assertTrue(response.isSuccess());
        assertEquals("7", info.version);
        assertEquals(server.getBaseUri() + "terms.aspx", info.terms.uri);
        assertEquals("api/entry.aspx", server.getReceived().get(0).path.substring(1));
    }

    @Test
    public void configDomainsApplyUnlessTheMainServerUriIsSet() {
        ArrayList<AppConfigResponse.DomainInfo> domains = new Gson().fromJson(
                "[{\"name\":\"main\",\"domain\":\"api.example\",\"http\":true},{\"name\":\"img\",\"domain\":\"img.example\"},{\"name\":\"other\",\"domain\":\"x.example\"}]",
                new com.google.gson.reflect.TypeToken<ArrayList<AppConfigResponse.DomainInfo>>() {}.getType());
        ServerInfo remote = LupaGroupaProtocol.parseApiDomains(domains);

        ServerInfo fromConfig = LupaGroupaProtocol.resolveServer(ServerId.PUBLIC, remote, "");
        assertEquals("http://api.example", fromConfig.getDomainUri(ServerApiDomain.MAIN));
        assertEquals("https://img.example", fromConfig.getDomainUri(ServerApiDomain.IMG));
        assertEquals("http://api.example", fromConfig.getDomainUri(ServerApiDomain.BACKGROUND));

        ServerInfo local = LupaGroupaProtocol.resolveServer(ServerId.PUBLIC, remote, "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", local.getDomainUri(ServerApiDomain.MAIN));
        assertEquals("http://127.0.0.1:8080", local.getDomainUri(ServerApiDomain.IMG));
        assertEquals("http://127.0.0.1:8080/v1/checkout.aspx", local.checkoutUri);
    }
}
