package protocol;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to datelist and datedelete: the user's personal dates (birthdays, anniversaries…), each
 * with its id, day, month, text and picture (an empty path when it has none).
 */
public class PersonalDatesResponse extends ProtocolResponse<PersonalDatesResponse.Data> {

    public static class Data {
        @SerializedName("dates")
        private ArrayList<WelsaVio> dates;

        public ArrayList<WelsaVio> getDates() {
            return dates;
        }
    }

    public static class WelsaVio {
        @SerializedName("dateid")
        private String dateId;
        @SerializedName("month")
        private int month;
        @SerializedName("day")
        private int day;
        @SerializedName("text")
        private String text;
        @SerializedName("image")
        private String image = "";

        public String getDateId() {
            return dateId;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        public String getText() {
            return text;
        }

        public String getImage() {
            return image;
        }
    }
}
