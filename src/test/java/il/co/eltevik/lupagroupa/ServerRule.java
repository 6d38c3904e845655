package il.co.eltevik.lupagroupa;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

/**
 * The stand-in server of one test, as a JUnit rule: started with the test's instance (so the
 * test's fields can use it), closed after the test and its @After, with what alsoClose was given.
 * <pre>
 *     &#64;Rule public final ServerRule rule = new ServerRule();
 *     private final StubServer server = rule.server;
 * </pre>
 */
final class ServerRule extends ExternalResource {
    final StubServer server = make(StubServer::start);
    private final List<AutoCloseable> others = new ArrayList<>();

    /** Another stand-in the test uses, closed (before the server) after the test. */
    <T extends AutoCloseable> T alsoClose(Callable<T> start) {
        T other = make(start);
        others.add(0, other);
        return other;
    }

    /**
     * Material's SnackbarManager is process-wide and Robolectric runs the tests of a class in one process: a snackbar
     * a test leaves showing (its timeout dropped with the test's main looper) would hold the next test's snackbars in
     * the manager's queue, where they are held weakly and can be lost. Each test starts with none, as a new process.
     */
    @Override
    protected void before() throws Exception {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Override
    protected void after() {
        others.add(server);
        for (AutoCloseable other : others) {
            try {
                other.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user signed in on this device before, as the login screen leaves the settings (the app is not started). */
    static LupaApplication signIn(StubServer server, ServerState.User user) {
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        return app;
    }

    private static <T> T make(Callable<T> start) {
        try {
            return start.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
