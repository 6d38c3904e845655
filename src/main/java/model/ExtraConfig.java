package model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

/**
 * The calendar formats the server offers: the screen's title, the list's header and the formats,
 * each with its key, title, subtitle and picture.
 */
public class ExtraConfig {

    public static class Options {
        @SerializedName("title")
        private String title;
        @SerializedName("list_header_title")
        private String listHeaderTitle;
        @SerializedName("items")
        private ArrayList<Item> items;

        public String getTitle() {
            return title;
        }

        public String getListHeaderTitle() {
            return listHeaderTitle;
        }

        public ArrayList<Item> getItems() {
            return items;
        }
    }

    public static class Item {
        @SerializedName("key")
        private String key;
        @SerializedName("title")
        private String title;
        @SerializedName("subtitle")
        private String subtitle;
        @SerializedName("image_path")
        private String imagePath;

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getImagePath() {
            return imagePath;
        }
    }
}
