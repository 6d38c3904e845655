package il.co.eltevik.instagram;

import java.util.ArrayList;

import tj.c_2;

/**
 * One page of media items and its paging block.
 */
public class MediaPage {
    @c_2("data")
    private ArrayList<MediaItem2> data;

    @c_2("paging")
    private Paging paging;

    public ArrayList<MediaItem2> getData() {
        return data;
    }

    public Paging getPaging() {
        return paging;
    }

    public static class Paging {
        @c_2("next")
        private String next;

        /**
         * Null when the response carried no next value.
         */
        public String getNext() {
            return next;
        }
    }
}
