package uploads;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import il.co.eltevik.protocol.groupa.service.UploadImageData;

/**
 * The album upload queue as the upload service keeps it in its file (UploadImage.json).
 */
public class UploadImageDataList {
    @SerializedName("list")
    private final ArrayList<UploadImageData> list;

    public UploadImageDataList(ArrayList<UploadImageData> list) {
        this.list = list;
    }

    /** The queued images; an empty list when the file held none. */
    public ArrayList<UploadImageData> getList() {
        return list != null ? list : new ArrayList<>();
    }
}
