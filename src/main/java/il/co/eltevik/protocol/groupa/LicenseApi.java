/*
 * Retrofit interface with one GET that fetches the license template, sending only the caller's
 * extras map as query parameters.
 */
package il.co.eltevik.protocol.groupa;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import io.reactivex.rxjava3.core.Single;

public interface LicenseApi
{
    @GET("api/entry.aspx?method=getlicene")
    Single<LicenseResponse2> getLicense(@QueryMap Map<String, String> groupaExtras);
}
