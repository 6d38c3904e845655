/*
 * Accepts a Disposable and does nothing with it.
 */
package app.util;

import io.reactivex.rxjava3.disposables.Disposable;

public class DisposableUtil {
  public static void ignoreDisposable(Disposable disposable) {
    // ignore
  }
}
