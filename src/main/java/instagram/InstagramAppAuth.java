/*
 * Bridges an AppAuth redirect to Rx: requestAuthCode returns an Observable, and each subscriber's
 * emitter is parked in pendingEmitter. Later, handleAuthResponse pulls the authorization code out
 * of the incoming Intent and delivers it to that emitter as one value followed by completion. Only
 * one emitter is held at a time, so a new subscription replaces the previous one, and disposing a
 * subscription clears the slot.
 */
package instagram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import il.co.eltevik.app_auth.AppAuth;
import il.co.eltevik.lupagroupa.Loggy;

import io.reactivex.rxjava3.functions.Cancellable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public class InstagramAppAuth extends AppAuth {

    public ObservableEmitter<String> pendingEmitter;

    public InstagramAppAuth(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    public static void setEmitter(InstagramAppAuth auth, ObservableEmitter emitter) {
        auth.pendingEmitter = emitter;
    }

    @Override
    public boolean handleAuthResponse(Intent intent) {
        Loggy.debug("InstagramAppAuth", "onNewIntent");
        String authCode = extractAuthCode(intent);
        if (authCode != null) {
            Loggy.debug("InstagramAppAuth", "auth code received");
            ObservableEmitter<String> p = pendingEmitter;
            if (p != null) {
                // The slot is emptied before emitting so a repeated redirect cannot push a second
                // value into an already completed emitter.
                pendingEmitter = null;
                if (!p.isDisposed()) {
                    p.onNext(authCode);
                    p.onComplete();
                }
            }
            return true;
        }
        return false;
    }

    public final String extractAuthCode(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String redirectUrl = getConfig().getRedirectUri();
            if (uri.toString().startsWith(redirectUrl)) {
                return uri.getQueryParameter("code");
            }
        }
        return null;
    }

    public Observable<String> requestAuthCode() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                setEmitter(InstagramAppAuth.this, emitter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        setEmitter(InstagramAppAuth.this, null);
                    }
                });
            }
        });
    }

}
