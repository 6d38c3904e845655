/*
 * Retrofit endpoints for a project guid, design tiles, settings, file upload and adding to the
 * basket, each returning an RxJava Single that yields one parsed response or an error. Every call
 * sends the mandatoryParams entries and a token as query parameters.
 */
package il.co.eltevik.protocol.groupa;

import java.util.Map;

import app.net.response.OptionalPayloadResponse;

import io.reactivex.rxjava3.core.Single;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface LupaApi {
  @GET("/api.aspx?method=projectguid")
  Single<ProjectGuidResponse> fetchProjectGuid(@QueryMap Map<String, String> mandatoryParams, @Query("token") String token);

  @GET("/api.aspx?method=designtiles")
  Single<DesignTilesResponse> fetchDesignTiles(@QueryMap Map<String, String> mandatoryParams, @Query("token") String token);

  @GET("/api.aspx?method=settings")
  Single<ProductConfigResponse> fetchSettings(@QueryMap Map<String, String> mandatoryParams, @Query("token") String token);

  /**
   * The file travels as one multipart part, while guid is sent as a query parameter alongside
   * token.
   */
  @Multipart
  @POST("/upload.aspx")
  Single<StringValueResponse> uploadFile(@QueryMap Map<String, String> mandatoryParams, @Query("token") String token, @Query("guid") String guid, @Part MultipartBody.Part file);

  /**
   * Sends data as a form-encoded body field, while the other values stay in the query string.
   */
  @FormUrlEncoded
  @POST("/api.aspx?method=addbasket")
  Single<OptionalPayloadResponse> addToBasket(@QueryMap Map<String, String> manadatoryParams, @Query("token") String token, @Query("guid") String guid, @Field("data") String data);


}
