/*
 * Emission callback handed an ItemSink to push items into; may throw.
 */
package reactive;

public interface SourceOnSubscribe<T> {

    void subscribe(ItemSink<T> sink) throws Exception;

}
