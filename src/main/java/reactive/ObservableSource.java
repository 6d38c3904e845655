package reactive;

import io.reactivex.rxjava3.core.Maybe;

/**
 * What a request handler hands back to continue a chain: a Single, or one of Single's statics
 * (just, never, empty).
 */
public interface ObservableSource<T> {

    Maybe<T> toMaybe();

}
