package functions;

/**
 * Maps a value; may throw.
 */
public interface Function<T, R> {

    R apply(T t) throws Exception;

}
