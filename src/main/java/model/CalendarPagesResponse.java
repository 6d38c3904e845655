package model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to calendarpreview: the calendar's title and its rendered pages in order, each with its
 * month (1-12) and the label its preview image goes by.
 */
public class CalendarPagesResponse extends ProtocolResponse<CalendarPagesResponse.Payload> {

    public static class Payload {
        @SerializedName("title")
        private String title;
        @SerializedName("pages")
        private ArrayList<Page> pages;

        public String getTitle() {
            return title;
        }

        public ArrayList<Page> getPages() {
            return pages;
        }
    }

    public static class Page {
        @SerializedName("label")
        private String label;
        @SerializedName("month")
        private int monthIndex;

        public String getLabel() {
            return label;
        }

        public int getMonthIndex() {
            return monthIndex;
        }
    }
}
