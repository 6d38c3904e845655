/*
 * Retrofit interface for the calendar and personal-date endpoints. Each method sends the caller's
 * extras map and a token as query parameters and returns a Single that emits the parsed response.
 * Most endpoints select their operation with a method query already in the path, while tree
 * upload, picture upload and rendering go to upload.aspx. The multipart and form methods put only
 * their file part or tree field in the body.
 */
package il.co.eltevik.protocol.groupa;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import okhttp3.MultipartBody;

import io.reactivex.rxjava3.core.Single;

import model.CalendarPagesResponse;
import calendar.CreateCalendarResponse;
import app.api.CalendarDateResponse;
import protocol.PersonalDatesResponse;
import app.api.SabbathZonesResponse;
import il.co.eltevik.protocol.api.RenderPageResponse;
import calendar.SettingsResponse;
import model.SkinsResponse;
import app.net.model.UploadTreeResponse;

import app.net.response.OptionalPayloadResponse;

public interface GroupaApi
{
    /**
     * The leading slash makes Retrofit resolve from the host root, dropping any path in the base
     * URL; the extras and token are appended after the method parameter already in the path.
     */
    @GET("/rest/api.aspx?method=getplacesunv")
    Single<SabbathZonesResponse> getPlacesUnverified(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token);

    /**
     * Returns the same response type as getDateList, so both replies can go through the same
     * handling.
     */
    @GET("/rest/api.aspx?method=datedelete")
    Single<PersonalDatesResponse> deleteDate(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String userToken, @Query("dateid") String dateToken);

    /**
     * Form-encoded POST: the JSON string is URL-encoded into the body as the tree field, while the
     * token stays in the query string.
     */
    @FormUrlEncoded
    @POST("/upload.aspx?uploader=tree")
    Single<UploadTreeResponse> uploadTree(@QueryMap Map<String,String> onlineGroupaExtras,
                                         @Query("token") String token,
                                         @Field("tree") String jsonBody);

    @GET("/rest/api.aspx?method=settings")
    Single<SettingsResponse> getSettings(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token);

    @GET("/rest/api.aspx?method=datelist")
    Single<PersonalDatesResponse> getDateList(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token);

    /**
     * Render uses upload.aspx rather than rest/api.aspx; pageIndex is sent as pageindex.
     */
    @GET("/upload.aspx?uploader=render")
    Single<RenderPageResponse> renderCalendarPage(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("calendarToken") String calendarToken, @Query("pageindex") int pageIndex);

    /**
     * format is sent as text here and in createCalendar.
     */
    @GET("/rest/api.aspx?method=getskins")
    Single<SkinsResponse> getSkins(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("format") String format);

    @GET("/rest/api.aspx?method=currentdate")
    Single<CalendarDateResponse> getCurrentDate(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token);

    @Multipart
    @POST("/upload.aspx?uploader=pictures")
    Single<OptionalPayloadResponse> uploadPictures(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("calendarToken") String calendarToken, @Part MultipartBody.Part multipartBody);

    /**
     * addDate and updateDate share the same dateadd method. updateDate differs only in its
     * annotations and the extra image part. In both, dateId is sent under "dateid", the name
     * deleteDate uses for dateToken.
     */
    @GET("/rest/api.aspx?method=dateadd")
    Single<OptionalPayloadResponse> addDate(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("month") int month, @Query("day") int day, @Query("text") String text, @Query("dateid") String dateId);

    /**
     * Although this is a multipart POST, month, day, text and dateid still travel in the query
     * string; only imagePart goes in the body.
     */
    @Multipart
    @POST("/rest/api.aspx?method=dateadd")
    Single<OptionalPayloadResponse> updateDate(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("month") int month, @Query("day") int day, @Query("text") String text, @Query("dateid") String dateId, @Part MultipartBody.Part imagePart);

    /**
     * Sends only the calendarToken besides the extras and token, on the rest path with
     * method=addBasket.
     */
    @GET("/rest/api.aspx?method=addBasket")
    Single<OptionalPayloadResponse> addToBasket(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("calendarToken") String calendarToken);

    @GET("/rest/api.aspx?method=calendarpreview")
    Single<CalendarPagesResponse> getCalendarPreview(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("calendarToken") String calendarToken);

    /**
     * Booleans are sent as the text true or false and ints as decimal text, both through
     * Retrofit's default string conversion.
     */
    @GET("/rest/api.aspx?method=createcalendar")
    Single<CreateCalendarResponse> createCalendar(@QueryMap Map<String, String> onlineGroupaExtras, @Query("token") String token, @Query("format") String format, @Query("skin") int skin,
                                                @Query("calendarname") String calendarName, @Query("year") int year,
                                                @Query("startmonth") int startMonth, @Query("ishebrewdate") boolean isHebrewDate, @Query("ishebrewhours") boolean isHebrewHours,
                                                @Query("hebrewhourplace") String hebrewHourPlace, @Query("version") int version);
}
