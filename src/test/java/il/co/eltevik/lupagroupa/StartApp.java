package il.co.eltevik.lupagroupa;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (README "Start"): the stand-in server on loopback, MainActivity through the
 * splash to its first screen, saved as target/start-screen.png, its visible text printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StubServer server = StubServer.start()) {
            MainActivity activity = StartDriver.startToFirstScreen(server);
            File png = new File("target/start-screen.png");
            StartDriver.savePng(activity, png);
            System.out.println("First screen: " + activity.getScreenManager().getCurrentScreen() + " (" + png.getPath() + ")");
            for (String line : StartDriver.visibleText(activity)) {
                System.out.println(line);
            }
        }
    }
}
