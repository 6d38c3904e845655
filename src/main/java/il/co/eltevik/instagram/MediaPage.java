/*
 * Gson model of one media page: the items plus a paging object whose next field holds the full URL
 * of the following page, usable with fetchMediaPage, and stays null when the key is absent.
 */
package il.co.eltevik.instagram;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class MediaPage {
    @SerializedName("data")
    private ArrayList<MediaItem2> data;

    @SerializedName("paging")
    private Paging paging;

    public ArrayList<MediaItem2> getData() {
        return data;
    }

    public Paging getPaging() {
        return paging;
    }

    public static class Paging {
        @SerializedName("next")
        private String next;

        public String getNext() {
            return next;
        }
    }
}
