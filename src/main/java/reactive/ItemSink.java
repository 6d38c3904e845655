/*
 * Receiver for emitted items, adding nothing to NextConsumer's onNext.
 */
package reactive;

public interface ItemSink<T> extends NextConsumer<T> {


}
