package il.co.eltevik.protocol.groupa;

import il.co.eltevik.lupagroupa.Loggy;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call of the third-party photo clients (Google Photos, Instagram): method, URL path,
 * answer code and time taken. Query strings are left out, as they can carry access tokens.
 */
public final class LoggingInterceptor implements Interceptor
{
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        String call = request.method() + " " + request.url().host() + request.url().encodedPath();
        long start = System.nanoTime();
        try
        {
            Response response = chain.proceed(request);
            Loggy.verbose("HttpLog", call + " -> " + response.code() + " in " + (System.nanoTime() - start) / 1000000L + " ms");
            return response;
        }
        catch (IOException e)
        {
            Loggy.verbose("HttpLog", call + " failed: " + e);
            throw e;
        }
    }
}
