package app.api;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to currentdate: the first month a new calendar may start at, the one offered first, and
 * how many months a calendar holds.
 */
public class CalendarDateResponse extends ProtocolResponse<CalendarDateResponse.Data> {

    public static class Data {
        @SerializedName("start_year")
        private int startYear;
        @SerializedName("start_month")
        private int startMonth;
        @SerializedName("selected_year")
        private int selectedYear;
        @SerializedName("selected_month")
        private int selectedMonth;
        @SerializedName("month_count")
        private int monthCount;
        @SerializedName("name")
        private String name;

        public int getStartYear() {
            return startYear;
        }

        public int getStartMonth() {
            return startMonth;
        }

        public int getSelectedYear() {
            return selectedYear;
        }

        public int getSelectedMonth() {
            return selectedMonth;
        }

        public String getName() {
            return name;
        }

        public int getMonthCount() {
            return monthCount;
        }
    }
}
