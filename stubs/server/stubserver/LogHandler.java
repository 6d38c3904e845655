package stubserver;

import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The app's zipped logs (uploadLog.aspx, crash logs to uploadLogCrash.aspx), kept with their
 * description.
 */
public class LogHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("uploadlog.aspx", r -> AccountHandler.withUser(state, r, user -> store(state, r, false)));
        server.route("uploadlogcrash.aspx", r -> AccountHandler.withUser(state, r, user -> store(state, r, true)));
    }

    private static Response store(ServerState state, Request request, boolean crash) {
        Part log = request.parts.get("log");
        if (log == null || log.data.length == 0) {
            return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_LOG");
        }
        state.logs.add(new ServerState.Log(request.param("description"), crash, log.data));
        return Response.ok(null);
    }
}
