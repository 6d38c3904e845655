package il.co.eltevik.protocol.groupa;

import java.util.HashMap;

import il.co.eltevik.protocol.groupa.service.UploadImageData;

/**
 * Hears each image the album upload service (service.UploadService) finishes, in the app's process:
 * the uploaded image's id, a failed image with the answer or error it got, and at the end the
 * counts of uploaded and failed images by album event token.
 */
public interface UploadListener {
    void onImageUploaded(String imageId, UploadImageData data);

    void onImageFailed(UploadImageData data, AlbumImageResponse response, Throwable error);

    void onUploadFinished(HashMap<String, Integer> successCounts, HashMap<String, Integer> failureCounts);
}
