package calendar;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to createcalendar: the new calendar's token and what it was made of.
 */
public class CreateCalendarResponse extends ProtocolResponse<CreateCalendarResponse.Data> {

    public static class Data {
        @SerializedName("calendarToken")
        private String calendarToken;
        @SerializedName("format")
        private String format;
        @SerializedName("skin")
        private int skin;
        @SerializedName("calendarname")
        private String calendarName;
        @SerializedName("year")
        private int year;
        @SerializedName("startmonth")
        private int startMonth;

        public String getCalendarToken() {
            return calendarToken;
        }

        public String getFormat() {
            return format;
        }

        public int getSkin() {
            return skin;
        }

        public String getCalendarName() {
            return calendarName;
        }

        public int getYear() {
            return year;
        }

        public int getStartMonth() {
            return startMonth;
        }
    }
}
