/*
 * OkHttp interceptor that passes each request on unchanged and acts only when the SSL handshake
 * fails.
 */
package il.co.eltevik.protocol.groupa;

import android.content.Context;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Reports SSL handshake failures to the crash reporter and then propagates them.
 */
public final class SslFailureInterceptor implements Interceptor
{
    /**
     * Must be the LupaApplication instance, since intercept casts it to reach the crash reporter.
     */
    public Context context;

    public SslFailureInterceptor(Context context)
    {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        try
        {
            return chain.proceed(chain.request());
        }
        catch (SSLHandshakeException e)
        {
            Loggy.warn("TAG_LOG", "<-- HTTPS FAILED (SSL handshake failed): " + e);

            ((LupaApplication)context).getCrashReporter().recordException(e);
            // Rethrowing keeps the failure visible to the caller; any other IOException passes
            // through uncaught.
            throw e;
        }
    }
}
