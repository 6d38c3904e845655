package stubserver;

import java.util.Map;

import stubserver.StubServer.Response;

/**
 * The user's basket: its counters (getBasketCount2).
 */
public class BasketHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=getBasketCount2", r -> AccountHandler.withUser(state, r,
                user -> Response.ok(Map.of("counterBooks", user.basketBooks, "counterTiles", user.basketTiles))));
    }
}
