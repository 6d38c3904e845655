package app.api;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to getplacesunv: the places whose sabbath hours a calendar can show, their ids and, in
 * the same order, their labels.
 */
public class SabbathZonesResponse extends ProtocolResponse<SabbathZonesResponse.Data> {

    public static class Data {
        @SerializedName("names")
        private ArrayList<String> zoneNames;
        @SerializedName("labels")
        private ArrayList<String> zoneLabels;

        public ArrayList<String> getZoneNames() {
            return zoneNames;
        }

        public ArrayList<String> getZoneLabels() {
            return zoneLabels;
        }
    }
}
