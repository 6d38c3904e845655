/*
 * OkHttp interceptor that lets a request set its own read timeout through header values, then
 * strips every header with the x-settings- prefix before the request goes on.
 */
package il.co.eltevik.protocol.groupa;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Applies the x-settings-read-sec / x-settings-read-ms header values to the chain
 * and rebuilds the request for every x-settings-* header found.
 */
public class SettingsHeaderInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The one-element array lets the lambda assign the builder, since captured locals must be
        // effectively final.
        Request.Builder[] builder = {null};
        Request request = chain.request();

        // Creates the builder only on first use, so a request with no matching header proceeds as
        // the original object.
        Supplier<Request.Builder> getBuilder = () -> {
            if (builder[0] == null)
                 builder[0] = request.newBuilder();

            return builder[0];
        };

        // A missing header counts as 0 and leaves the timeout untouched; a non-numeric value
        // throws NumberFormatException.
        int readSeconds = Integer.parseInt(Optional.ofNullable(request.header("x-settings-read-sec")).orElse("0"));

        if (readSeconds > 0)
            chain = chain.withReadTimeout(readSeconds, TimeUnit.SECONDS);

        // Applied after the seconds value, so when both headers are present the milliseconds value
        // wins.
        int readMillis = Integer.parseInt(Optional.ofNullable(request.header("x-settings-read-ms")).orElse("0"));

        if (readMillis > 0)
            chain = chain.withReadTimeout(readMillis, TimeUnit.MILLISECONDS);

        Headers headers = request.headers();
        int size = headers.size();
        for (int i = 0; i < size; ++i)
        {
            String header = headers.name(i);
            // The prefix match is case-sensitive, while request.header lookups are not.
            if (header.startsWith("x-settings-"))
                getBuilder.get().removeHeader(header);
        }

        return chain.proceed(builder[0] != null ? builder[0].build() : request);
    }
}
