/*
 * Request body holding a list of upload image data, which Gson serializes under the key "Data".
 */
package app.upload;

import il.co.eltevik.protocol.groupa.service.UploadImageData;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class UploadRequest {

    @SerializedName("Data")
    private ArrayList<UploadImageData> images;

    public UploadRequest(ArrayList<UploadImageData> images) {
        this.images = images;
    }

    public UploadRequest() {
        // Gson uses this no-argument constructor when it exists, so a body without "Data"
        // deserializes to an empty list, not null.
        this.images = new ArrayList<UploadImageData>();
    }

    public ArrayList<UploadImageData> getImages() {
        // Returns the held list itself, so adding to it changes what is serialized.
        return this.images;
    }

}
