/*
 * Single-method callback that receives each emitted item through onNext.
 */
package reactive;

public interface NextConsumer<T> {

    void onNext(T t);

}
