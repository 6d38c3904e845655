package il.co.eltevik.protocol.groupa.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import il.co.eltevik.protocol.groupa.AlbumImageResponse;
import il.co.eltevik.protocol.groupa.UploadListener;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import media.cache.FileManager;

import uploads.UploadImageDataList;

/**
 * What this device sent to each album: the upload queue UploadService keeps in its file
 * (UploadImage.json) and the source ids and addresses of the images it finished (UploadedImages.json, kept
 * here as the protocol's upload listener hears them). The gallery marks these as picked (Google Photos keys
 * its images by id, the phone gallery by address) and the upload batch skips them, so an image is not sent
 * to an album twice.
 */
public class UploadStore implements UploadListener {
    /** UploadService's queue file, in the app's files folder. */
    private static final String QUEUE_FILENAME = "UploadImage.json";
    private static final String UPLOADED_FILENAME = "UploadedImages.json";

    private final FileManager storage;
    private final Gson gson = new Gson();
    /** Source ids and addresses of finished uploads, by album event token (read from its file on first use). */
    private HashMap<String, ArrayList<String>> uploaded;

    public UploadStore(FileManager storage) {
        this.storage = storage;
    }

    /**
     * Source ids (gallery or Google Photos ids) and addresses of the album's images uploaded from this
     * device or still in its upload queue, read on the io scheduler.
     */
    public Single<List<String>> loadImageIds(String eventToken) {
        return Single.fromCallable(() -> getImageIds(eventToken)).subscribeOn(Schedulers.io());
    }

    public synchronized List<String> getImageIds(String eventToken) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> done = getUploaded().get(eventToken);
        if (done != null) {
            ids.addAll(done);
        }
        for (UploadImageData data : getQueuedUploads(eventToken)) {
            if (data.getImageId() != null && !ids.contains(data.getImageId())) {
                ids.add(data.getImageId());
            }
            if (data.getOriginalFileName() != null && !ids.contains(data.getOriginalFileName())) {
                ids.add(data.getOriginalFileName());
            }
        }
        return ids;
    }

    /** The album's images still in the upload queue file, in queue order. */
    public List<UploadImageData> getQueuedUploads(String eventToken) {
        ArrayList<UploadImageData> queued = new ArrayList<>();
        String json = readFile(QUEUE_FILENAME);
        UploadImageDataList list = json != null ? gson.fromJson(json, UploadImageDataList.class) : null;
        if (list != null) {
            for (UploadImageData data : list.getList()) {
                if (eventToken.equals(data.getEventToken())) {
                    queued.add(data);
                }
            }
        }
        return queued;
    }

    /** Keeps the finished image's source id and address under its album. */
    @Override
    public synchronized void onImageUploaded(String imageId, UploadImageData data) {
        if (data.getImageId() == null && data.getOriginalFileName() == null) {
            return;
        }
        ArrayList<String> ids = getUploaded().get(data.getEventToken());
        if (ids == null) {
            ids = new ArrayList<>();
            getUploaded().put(data.getEventToken(), ids);
        }
        boolean changed = false;
        if (data.getImageId() != null && !ids.contains(data.getImageId())) {
            ids.add(data.getImageId());
            changed = true;
        }
        if (data.getOriginalFileName() != null && !ids.contains(data.getOriginalFileName())) {
            ids.add(data.getOriginalFileName());
            changed = true;
        }
        if (changed) {
            storage.writeTextFile(path(UPLOADED_FILENAME), "UTF-8", gson.toJson(uploaded));
        }
    }

    @Override
    public void onImageFailed(UploadImageData data, AlbumImageResponse response, Throwable error) {
    }

    @Override
    public void onUploadFinished(HashMap<String, Integer> successCounts, HashMap<String, Integer> failureCounts) {
    }

    private HashMap<String, ArrayList<String>> getUploaded() {
        if (uploaded == null) {
            String json = readFile(UPLOADED_FILENAME);
            uploaded = json != null ? gson.fromJson(json, new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType()) : null;
            if (uploaded == null) {
                uploaded = new HashMap<>();
            }
        }
        return uploaded;
    }

    private String readFile(String name) {
        String filePath = path(name);
        return storage.fileExists(filePath) ? storage.readTextFile(filePath, "UTF-8") : null;
    }

    private String path(String name) {
        return storage.getFilesPath() + File.separator + name;
    }
}
