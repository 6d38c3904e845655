package il.co.eltevik.lupagroupa;

import java.util.HashMap;

/**
 * Data kept for the signed-in user's session; logout clears it.
 */
public class SessionManager {
    public final HashMap<String, Object> values = new HashMap<>();

    public void clear() {
        values.clear();
    }
}
