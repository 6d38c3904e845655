/*
 * Builds the fixed set of ServerInfo definitions once, when the class is initialised. publicServer
 * comes from explicit URLs, public2Server is derived from it, and a chain of aliases picks which
 * server the rest of the code treats as active.
 */
package il.co.eltevik.protocol.groupa;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerApiDomain;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol.ServerInfo;

public class GroupaServers {
    public static final ServerInfo publicServer;
    public static final ServerInfo public2Server;
    public static final ServerInfo defaultServer;
    public static final ServerInfo productionServer;
    public static final ServerInfo currentServer;
    public static final ServerInfo activeServer;

    static {
        // Assigned first because public2Server and the alias chain below read it; each static
        // final field must be assigned exactly once in this block.
        publicServer = new ServerInfo("public", "Public Cloud", "https://main.service.example",
                ServerInfo.MAIN_MARKER, ServerInfo.MAIN_MARKER,
                "https://calendar.service.example", "https://payments3.service.example/v1/checkout.aspx",
                "https://payments4-api.service.example", "https://tiles.service.example",
                "https://payments3.service.example/v1tiles/checkout.aspx", "https://connect.service.example");
        // Built by chaining with* calls on publicServer, setting its code, title, three domain
        // URIs and options.
        public2Server = publicServer.withCode("public2").withTitle("Public2 Cloud")
                .withDomainUri(ServerApiDomain.MAIN, "https://mirror.example")
                .withDomainUri(ServerApiDomain.IMG, "https://img.mirror.example")
                .withDomainUri(ServerApiDomain.BACKGROUND, "https://img.mirror.example")
                .withOptions(3);

        // Each alias refers to the one before it, so all four currently resolve to publicServer;
        // pointing defaultServer elsewhere would move activeServer with it.
        defaultServer = publicServer;
        productionServer = defaultServer;
        currentServer = productionServer;

        activeServer = currentServer;
    }
}
