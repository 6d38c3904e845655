package functions;

/**
 * An action run at the end of a request chain; may throw.
 */
public interface RxAction {

    void run() throws Exception;

}
