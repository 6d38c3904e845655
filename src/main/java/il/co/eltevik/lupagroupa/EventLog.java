package il.co.eltevik.lupagroupa;

import java.util.ArrayDeque;

/**
 * The last events of the app's life (activity callbacks), kept for the logs.
 */
public class EventLog {
    public final ArrayDeque<String> events = new ArrayDeque<>();

    public synchronized void add(String event) {
        if (events.size() >= 100) {
            events.removeFirst();
        }
        events.addLast(event);
        Loggy.debug("EventLog", event);
    }
}
