package il.co.eltevik.protocol.groupa;

import java.util.Map;

import validation.c_2;
import validation.e_2;
import validation.f_2;
import validation.l_2;
import validation.o_2;
import validation.q_2;
import validation.t_2;
import validation.u_2;

import okhttp3.MultipartBody;

import ln.i_2;

import calendar.CalendarPreviewResponse;
import calendar.CreateCalendarResponse;
import calendar.CurrentDateResponse;
import calendar.DateListResponse;
import calendar.PlacesResponse;
import calendar.RenderResponse;
import calendar.SettingsResponse;
import calendar.SkinsResponse;
import calendar.TreeUploadResponse;

import app.net.response.OptionalPayloadResponse;

/**
 * Every call takes the shared extras map first and then the user token. The calendarToken
 * parameter recurs in the render, pictures upload, addBasket and preview calls.
 */
public interface GroupaApi
{
    @f_2("/rest/api.aspx?method=getplacesunv")
    i_2<PlacesResponse> getPlacesUnverified(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token);

    /**
     * Returns the same response type as getDateList.
     */
    @f_2("/rest/api.aspx?method=datedelete")
    i_2<DateListResponse> deleteDate(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String userToken, @t_2("dateid") String dateToken);

    /**
     * The tree goes as a single JSON string field, not as a serialized object.
     */
    @e_2
    @o_2("/upload.aspx?uploader=tree")
    i_2<TreeUploadResponse> uploadTree(@u_2 Map<String,String> onlineGroupaExtras,
                                         @t_2("token") String token,
                                         @c_2("tree") String jsonBody);

    @f_2("/rest/api.aspx?method=settings")
    i_2<SettingsResponse> getSettings(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token);

    @f_2("/rest/api.aspx?method=datelist")
    i_2<DateListResponse> getDateList(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token);

    /**
     * Render uses upload.aspx rather than rest/api.aspx; the int i is sent as pageindex.
     */
    @f_2("/upload.aspx?uploader=render")
    i_2<RenderResponse> renderCalendarPage(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("calendarToken") String calendarToken, @t_2("pageindex") int i);

    @f_2("/rest/api.aspx?method=getskins")
    i_2<SkinsResponse> getSkins(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("format") String format);

    @f_2("/rest/api.aspx?method=currentdate")
    i_2<CurrentDateResponse> getCurrentDate(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token);

    @l_2
    @o_2("/upload.aspx?uploader=pictures")
    i_2<OptionalPayloadResponse> uploadPictures(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("calendarToken") String calendarToken, @q_2 MultipartBody.Part multipartBody);

    /**
     * addDate and updateDate share the same dateadd method. updateDate differs only in its
     * annotations and the extra image part. In both, imageToken is sent under "dateid", the name
     * deleteDate uses for dateToken.
     */
    @f_2("/rest/api.aspx?method=dateadd")
    i_2<OptionalPayloadResponse> addDate(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("month") int i, @t_2("day") int item, @t_2("text") String text, @t_2("dateid") String imageToken);

    @l_2
    @o_2("/rest/api.aspx?method=dateadd")
    i_2<OptionalPayloadResponse> updateDate(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("month") int i, @t_2("day") int item, @t_2("text") String text, @t_2("dateid") String imageToken, @q_2 MultipartBody.Part imagePart);

    @f_2("/rest/api.aspx?method=addBasket")
    i_2<OptionalPayloadResponse> addToBasket(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("calendarToken") String calendarToken);

    @f_2("/rest/api.aspx?method=calendarpreview")
    i_2<CalendarPreviewResponse> getCalendarPreview(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("calendarToken") String calendarToken);

    /**
     * Ten arguments follow the extras map, and ints and booleans are sent as plain values.
     */
    @f_2("/rest/api.aspx?method=createcalendar")
    i_2<CreateCalendarResponse> createCalendar(@u_2 Map<String, String> onlineGroupaExtras, @t_2("token") String token, @t_2("format") String format, @t_2("skin") int skin,
                                                @t_2("calendarname") String calendarName, @t_2("year") int year,
                                                @t_2("startmonth") int startMonth, @t_2("ishebrewdate") boolean isHebrewDate, @t_2("ishebrewhours") boolean isHebrewHours,
                                                @t_2("hebrewhourplace") String hebrewHourPlace, @t_2("version") int version);
}
