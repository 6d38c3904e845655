package photos.network;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A Google Photos Picker session: its id, the URI where the user picks, and whether the picking is
 * done (mediaItemsSet). Kept across restarts as JSON.
 */
public class PickingSession {

    @SerializedName("id")
    private String id;
    @SerializedName("pickerUri")
    private String pickerUri;
    @SerializedName("mediaItemsSet")
    private boolean mediaItemsSet;

    public String getId() {
        return id;
    }

    public String getPickerUri() {
        return pickerUri;
    }

    public boolean isMediaItemsSet() {
        return mediaItemsSet;
    }

    public static String toJson(PickingSession session) {
        return session != null ? new Gson().toJson(session) : null;
    }

    public static PickingSession fromJson(String json) {
        return json != null ? new Gson().fromJson(json, PickingSession.class) : null;
    }

    @Override
    public String toString() {
        return "{ id: " + id + " pickerUri: " + pickerUri + " mediaItemsSet: " + mediaItemsSet + " }";
    }
}
