package calendar;

import com.google.gson.annotations.SerializedName;

import app.export.CalendarExport;
import app.net.response.ProtocolResponse;

/**
 * Answer to createcalendar: the new calendar in its exchange form (format, name, skin, start, image
 * size limits, Hebrew dates and Sabbath hours, tree version, months), which CalendarStorage imports,
 * and the token the server keeps it under.
 */
public class CreateCalendarResponse extends ProtocolResponse<CreateCalendarResponse.Data> {

    public static class Data extends CalendarExport {
        @SerializedName("calendarToken")
        private String calendarToken;

        /** Gson fills the fields from the answer. */
        private Data() {
            super(null, null, 0, 0, 0, 0, 0, 0, 0, false, false, 0, null);
        }

        public String getCalendarToken() {
            return calendarToken;
        }
    }
}
