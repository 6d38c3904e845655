package model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to getskins: the skins (designs) of a calendar format.
 */
public class SkinsResponse extends ProtocolResponse<SkinsResponse.Data> {

    public static class Data {
        @SerializedName("skins")
        private ArrayList<Skin> skins;

        public ArrayList<Skin> getSkins() {
            return skins;
        }
    }

    public static class Skin {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("title")
        private String title;
        @SerializedName("image_url")
        private String imageUrl;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
