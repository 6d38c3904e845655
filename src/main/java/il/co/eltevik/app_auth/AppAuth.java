/*
 * Runs an OAuth authorization-code login through the AppAuth library and turns its results into
 * RxJava streams. setConfig must be called first, because it stores the client settings and builds
 * the endpoint configuration that the flow methods read. startAuthorization opens the browser
 * flow, and the result comes back to the activity as an intent that the host passes to
 * handleAuthResponse. That method hands a token-exchange request, or an error, to the single
 * emitter held by a tokenStream subscription, which turns it into Credentials through fetchToken.
 * refreshToken later trades a stored refresh token for a new access token.
 */
package il.co.eltevik.app_auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;

import il.co.eltevik.lupagroupa.Loggy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import instagram.Credentials;
import instagram.ImageLoadCallback;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenRequest;

public class AppAuth {
    public Context context;
    /**
     * Emitter of the current tokenStream subscriber. handleAuthResponse takes it, clears it before
     * emitting so it is never reused, and sends it one result. When it is null, responses are
     * still handled but their result goes nowhere.
     */
    public ObservableEmitter<TokenRequest> pendingTokenEmitter;
    /**
     * Holds the client id, secret, scopes, endpoints and redirect URI, and must be set through
     * setConfig before any flow method runs.
     */
    public ImageLoadCallback config;
    public AuthorizationService authService;
    public AuthorizationServiceConfiguration serviceConfig;
    /**
     * Set only by the two-argument constructor, and launchAuthFlow builds its return intents from
     * it, so authorization needs that constructor.
     */
    public Activity activity;
    /**
     * Request code for the completion PendingIntent; the cancel PendingIntent uses requestCode +
     * 1.
     */
    public int requestCode;

    /**
     * Delivered through tokenStream when the granted scope list lacks some configured scopes;
     * missingScopes holds the absent ones.
     */
    public static class ScopesDenied extends Exception {
        public final Set<String> missingScopes;

        public ScopesDenied(Set<String> missingScopes) {
            this.missingScopes = missingScopes;
        }
    }

    public AppAuth(Context context) {
        this.context = context;
    }

    public AppAuth(Activity activity, int requestCode) {
        this.context = activity;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Returns the exception unchanged when it already has a cause. Otherwise it copies type, code,
     * error, description and URI into a new exception whose cause is a bare Throwable, so
     * getCause() is non-null for subscribers.
     */
    public final AuthorizationException ensureCause(AuthorizationException exc) {
        if (exc.getCause() == null)
            return new AuthorizationException(exc.type, exc.code, exc.error, exc.errorDescription, exc.errorUri, new Throwable());
        else
            return exc;
    }

    /**
     * Created lazily with a default configuration on first use, then reused.
     */
    public final AuthorizationService getAuthService() {
        if (authService == null) {
            AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder().build();
            authService = new AuthorizationService(context, appAuthConfig);
        }
        return authService;
    }

    public ImageLoadCallback getConfig() {
        return config;
    }

    /**
     * Splits the ID token on dots, base64url-decodes the second segment (the payload) and reads it
     * as a JSON object, keeping the "email" string and skipping every other claim. For "h.p.s" the
     * segment "p" is decoded. Returns null for a null token, a token without a dot, a parse or
     * encoding failure, or a payload without "email".
     */
    public final String extractEmail(String idToken) {
        String email = null;
        if (idToken != null) {
            String[] parts = idToken.split("\\.");
            if (parts.length >= 2) {
                byte[] claimBase64 = Base64.decode(parts[1], Base64.URL_SAFE);
                try {
                    ByteArrayInputStream claimStream = new ByteArrayInputStream(claimBase64);
                    JsonReader claimReader = new JsonReader(new InputStreamReader(claimStream, "UTF-8"));
                    try {
                        claimReader.beginObject();
                        while (claimReader.hasNext()) {
                            String name = claimReader.nextName();
                            if (name.equals("email"))
                                email = claimReader.nextString();
                            else
                                claimReader.skipValue();
                        }
                        claimReader.endObject();
                    } catch (IOException e) {
                        Loggy.errorThrowable("AppAuth", "parse", e);
                    } finally {
                        try {
                            claimReader.close();
                        } catch (IOException e) {
                            Loggy.errorThrowable("AppAuth","reader cloe",e);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Loggy.errorThrowable("AppAuth", "utf wtf", e);
                }
            }
        }
        return email;
    }

    /**
     * Does nothing until subscribed, then performs the token request and either emits one
     * Credentials and completes, or errors.
     */
    public final Observable<Credentials> fetchToken(TokenRequest tokenRequest) {
        Loggy.debug("AppAuth", "getToken");
        return Observable.<Credentials>create(emitter ->
                getAuthService().performTokenRequest(tokenRequest,
                        (tokenResponse, exc) -> {
                            String token = "";
                            String email = null;
                            String refreshToken = null;
                            if (tokenResponse != null) {
                                token = tokenResponse.accessToken;
                                email = extractEmail(tokenResponse.idToken);
                                refreshToken = tokenResponse.refreshToken;
                                Loggy.debug("AppAuth", "getToken:"
                                        + "\n - email: " + email
                                        + "\n - scope: " + tokenResponse.scope
                                        + "\n - scope set: " + Optional.ofNullable(tokenResponse.getScopeSet()).orElseGet(HashSet::new)
                                        .stream().sorted().collect(Collectors.joining(", ")));
                            } else {
                                Loggy.errorThrowable("AppAuth", "get token fail", exc);
                            }
                            // Success needs all three values non-empty, so a response with an
                            // access token but no refresh token or no email claim ends in an
                            // error. That error is the library's exception when one is present,
                            // otherwise a generic "Fail".
                            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) {
                                if (exc != null)
                                    emitter.onError(ensureCause(exc));
                                else
                                    emitter.onError(new Exception("Fail"));
                            } else {
                                emitter.onNext(new Credentials(email, token, refreshToken));
                                emitter.onComplete();
                            }
                        }));
    }

    /**
     * Returns true when the intent carried an authorization result, an authorization error, or the
     * bare result action. It returns false for unrelated intents, so the caller can handle those
     * itself.
     */
    public boolean handleAuthResponse(Intent intent) {
        AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(intent);
        if (authorizationResponse != null) {
            // With configured scopes {a, b} and a granted set {a}, missing becomes {b} and the
            // subscriber gets ScopesDenied. A null granted set counts as empty.
            Set<String> required = new HashSet<>(config.getScopes());
            Set<String> actual = Optional.ofNullable(authorizationResponse.getScopeSet()).orElseGet(HashSet::new);
            Set<String> missing = required.stream().filter(s -> !actual.contains(s)).collect(Collectors.toSet());
            Loggy.debug("AppAuth", "onNewIntent: authorization succeeded"
                    + "\n - state     : " + authorizationResponse.state
                    + "\n - tokenType : " + authorizationResponse.tokenType
                    + "\n - scope     : " + authorizationResponse.scope
                    + "\n - scope set : " + actual.stream().sorted().collect(Collectors.joining(", "))
                    + "\n - scope miss: " + missing.stream().sorted().collect(Collectors.joining(", "))
            );
            // A response with no scope parameter skips the check, since its empty granted set
            // would otherwise mark every scope missing.
            if (authorizationResponse.scope != null && !missing.isEmpty()) {
                // some requested scopes were not granted
                ObservableEmitter<TokenRequest> emitter = pendingTokenEmitter;
                if (emitter != null) {
                    pendingTokenEmitter = null;
                    if (!emitter.isDisposed()) {
                        emitter.onError(new ScopesDenied(missing));
                        emitter.onComplete();
                    }
                }
                return true;
            }

            // The client secret, when configured, is sent as an extra client_secret parameter.
            HashMap<String, String> additionalParameters = new HashMap<>();
            String clientSecret = config.getClientSecret();
            if (clientSecret != null) {
                additionalParameters.put("client_secret", clientSecret);
            }
            // The request is built from the response's code but not performed here. It goes to the
            // tokenStream subscriber, whose flatMap runs it.
            TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest(additionalParameters);

            ObservableEmitter<TokenRequest> emitter = pendingTokenEmitter;
            if (emitter != null) {
                pendingTokenEmitter = null;
                if (!emitter.isDisposed()) {
                    emitter.onNext(tokenRequest);
                    emitter.onComplete();
                }
            }
            return true;
        }
        else {
            AuthorizationException authException = AuthorizationException.fromIntent(intent);
            if (authException != null) {
                // authorization failed
                Loggy.errorThrowable("AppAuth", "onNewIntent: authorization failed ", authException);
                ObservableEmitter<TokenRequest> emitter = pendingTokenEmitter;
                if (emitter != null) {
                    pendingTokenEmitter = null;
                    if (!emitter.isDisposed()) {
                        emitter.onError(ensureCause(authException));
                    }
                }
                return true;
            }

            // Both pending intents carry this action. Arriving here means the library attached
            // neither a response nor an error, which is taken as the user cancelling.
            if ("APP_AUTH_RESULT_INTENT_ACTION".equals(intent.getAction())) {
                // returned without a response, treated as cancellation
                Loggy.debug("AppAuth", "onNewIntent: RESULT_INTENT_ACTION ");
                ObservableEmitter<TokenRequest> emitter = pendingTokenEmitter;
                if (emitter != null) {
                    pendingTokenEmitter = null;
                    if (!emitter.isDisposed()) {
                        emitter.onError(new Exception("Cancelled"));
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Lazily sends a refresh_token grant built from serviceConfig, the client id, the scopes and
     * the optional secret. It emits only the new access token.
     */
    public Observable<String> refreshToken(String refreshToken) {
        return Observable.<String>create(emitter -> {
            HashMap<String, String> additionalParameters = new HashMap<>();
            String clientSecret = config.getClientSecret();
            if (clientSecret != null) {
                additionalParameters.put("client_secret", clientSecret);
            }


            TokenRequest tokenRequest =
                    new TokenRequest.Builder(serviceConfig, config.getClientId())
                            .setGrantType("refresh_token")
                            .setScopes(config.getScopes())
                            .setRefreshToken(refreshToken)
                            .setAdditionalParameters(additionalParameters)
                            .build();

            getAuthService().performTokenRequest(tokenRequest, (tokenResponse, exc) -> {
                String token = null;
                if (tokenResponse != null) {
                    token = tokenResponse.accessToken;
                    Loggy.debug("AppAuth", "get token success");
                } else {
                    Loggy.errorThrowable("AppAuth", "get token fail", exc);
                }
                // Missing response or missing access token ends in an error: the library's
                // exception when present, otherwise "Fail".
                if (token != null) {
                    emitter.onNext(token);
                    emitter.onComplete();
                } else {
                    if (exc != null)
                        emitter.onError(ensureCause(exc));
                    else
                        emitter.onError(new Exception("Fail"));
                }
            });
        });
    }

    public void setConfig(ImageLoadCallback config) {
        this.config = config;
        // The third argument is the registration endpoint, left null.
        this.serviceConfig =
            new AuthorizationServiceConfiguration(
                Uri.parse(config.getAuthEndpoint()),  // authorization endpoint
                Uri.parse(this.config.getTokenEndpoint()), // token endpoint
                null);
    }

    public Observable<Object> startAuthorization() {
        return launchAuthFlow(serviceConfig);
    }

    /**
     * Launches the browser authorization and emits a placeholder Object once the request is handed
     * off. The code arrives later through handleAuthResponse, so a tokenStream subscription must
     * be active by then.
     */
    public final Observable<Object> launchAuthFlow(AuthorizationServiceConfiguration serviceConfig) {
        return Observable.<Object>create(emitter -> {
            try {
                Uri authRedirectUri = Uri.parse(config.getRedirectUri());
                AuthorizationRequest authRequest =
                        new AuthorizationRequest.Builder(serviceConfig,
                                config.getClientId(),
                                "code", // the response_type value: we want a code
                                authRedirectUri).setScopes(config.getScopes())
                                .build();

                // Returns to the same activity class. CLEAR_TOP with SINGLE_TOP reuses a running
                // instance, which then receives the result as a new intent.
                Intent completionIntent = new Intent(activity, activity.getClass());
                completionIntent.setAction("APP_AUTH_RESULT_INTENT_ACTION");
                completionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Intent cancelIntent = new Intent(activity, activity.getClass());
                cancelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                cancelIntent.setAction("APP_AUTH_RESULT_INTENT_ACTION");

                // Mutable because the library adds the response or error to this intent. The
                // distinct request codes keep the two PendingIntents apart, since their intents
                // are otherwise equal and would map to one PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity,
                        requestCode,
                        completionIntent,
                        PendingIntent.FLAG_MUTABLE);

                PendingIntent cancelPendingIntent = PendingIntent.getActivity(activity,
                        requestCode + 1,
                        cancelIntent,
                        PendingIntent.FLAG_IMMUTABLE);

                AuthorizationService authService = getAuthService();
                authService.performAuthorizationRequest(authRequest, pendingIntent, cancelPendingIntent);
                emitter.onNext(new Object());
                emitter.onComplete();
            } catch (ActivityNotFoundException e) {
                Loggy.error("AppAuth", "No suitable browser is available to perform the authorization flow");
                emitter.onError(new BrowserNotFoundException(e));
            }
        });
    }

    /**
     * Only one pending emitter is kept. Subscribing again replaces it, and the earlier subscriber
     * then receives nothing. Disposal clears the field while it still holds that subscriber's
     * emitter. The received request is exchanged for
     * credentials by fetchToken.
     */
    public Observable<Credentials> tokenStream() {
        return Observable.<TokenRequest>create(emitter -> {
            // Makes this subscriber the receiver of the next handleAuthResponse result.
            pendingTokenEmitter = emitter;
            emitter.setCancellable(() -> {
                if (pendingTokenEmitter == emitter) {
                    pendingTokenEmitter = null;
                }
            });
        })
        .flatMap(request -> fetchToken(request));
    }
}
