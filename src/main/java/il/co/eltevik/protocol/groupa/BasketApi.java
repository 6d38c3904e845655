/*
 * Retrofit interface with one POST that adds an order to the basket; every option travels as a
 * query parameter next to the caller's extras map, and the reply arrives as a Single of
 * OrderResponse.
 */
package il.co.eltevik.protocol.groupa;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import io.reactivex.rxjava3.core.Single;

public interface BasketApi {
    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path rather
     * than the host root. Integer options are sent as their decimal text.
     */
    @POST("api.aspx?method=add_basket")
    Single<OrderResponse> addBasketOrder(@QueryMap Map<String, String> groupaExtras,
            @Query("token") String userToken,
            @Query("event_token") String eventToken,
            @Query("eventtype") String eventType,
            @Query("format") int format,
            @Query("cover_type") int coverType,
            @Query("page_type") int pageType,
            @Query("theme") String theme,
            @Query("pages") int pages,
            @Query("quantity") int quantity,
            @Query("platform") String platform,
            @Query("source_type") String sourceType,
            @Query("source_device") String sourceDevice,
            @Query("op_id") String opId, @Query("flow") String flow);
}
