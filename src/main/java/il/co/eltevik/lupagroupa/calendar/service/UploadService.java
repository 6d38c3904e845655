package il.co.eltevik.lupagroupa.calendar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import il.co.eltevik.cache.ImageCache;
import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.DecodedImage;
import il.co.eltevik.image.ImageCompressTask;
import il.co.eltevik.image.ImageLoader;
import il.co.eltevik.image.ImageRequest;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.calendar.storage.CalendarDay;
import il.co.eltevik.lupagroupa.calendar.storage.CalendarStorage;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;
import il.co.eltevik.protocol.api.ProtocolApi;
import il.co.eltevik.protocol.api.RenderPageResponse;
import il.co.eltevik.protocol.api.UploadImageResponse;
import il.co.eltevik.protocol.api.UploadTreeResponse;

import java.util.ArrayList;

public class UploadService extends Service {
    private static final String TAG = "UploadService";

    /**
     * Retries after the first failure, so each request gets at most 3 attempts before the service
     * stops with an error.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Caps on image and page tasks in flight; process stops scanning once the image list reaches
     * its cap.
     */
    private static final int MAX_IMAGE_TASK_COUNT = 2;
    private static final int MAX_PAGE_TASK_COUNT = 3;


    private LocalBroadcastManager broadcastManager;

    /**
     * Used only by the tree upload and reset on every start command; images and pages keep their
     * own counts in their tasks.
     */
    int retryCount;

    private ArrayList<ImageTask> imageTasks;
    private ArrayList<PageTask> pageTasks;

    private Request<UploadTreeResponse> uploadTreeRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        imageTasks = new ArrayList<ImageTask>();
        pageTasks = new ArrayList<PageTask>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command begins from scratch: pending requests are dropped and process works
        // out what is left from storage.
        cancelTasks();
        retryCount = 0;
        process();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelTasks();
        super.onDestroy();
    }

    private LupaApplication getLupaApplication() {
        return (LupaApplication)getApplication();
    }

    private ProtocolApi getProtocolApi() {
        return getLupaApplication().getProtocol();
    }

    private CalendarStorage getCalendarStorage() {
        return getLupaApplication().getCalendarStorage();
    }

    private ImageCache getImageCache() {
        return getLupaApplication().getImageCache();
    }

    private String getCalendarToken() {
        return getCalendarStorage().getToken();
    }

    /**
     * Both lists are cleared after cancelling so the slot and running checks see no stale tasks.
     */
    private void cancelTasks() {
        //Cancel upload tree
        if (uploadTreeRequest != null) {
            uploadTreeRequest.cancel();
            uploadTreeRequest = null;
        }
        //Cancel image tasks
        for (ImageTask imageTask : imageTasks) {
            imageTask.cancel();
        }
        imageTasks.clear();
        //Cancel page tasks
        for (PageTask pageTask : pageTasks) {
            pageTask.cancel();
        }
        pageTasks.clear();
    }

    private void uploadTree() {
        Log.d(TAG, "uploadTree");

        String calendarToken = getCalendarToken();

        uploadTreeRequest = getProtocolApi().uploadTree(calendarToken, new Response.Listener<UploadTreeResponse>() {
            @Override
            public void onResponse(UploadTreeResponse response) {
                // Cleared before handling, so a later cancelTasks does not cancel a finished
                // request.
                uploadTreeRequest = null;
                handleUploadTreeResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                uploadTreeRequest = null;
                Log.e(TAG, "uploadTree error " + volleyError.toString());
                // With MAX_RETRY_COUNT 2, failures 1 and 2 retry and the third stops the service.
                retryCount++;
                if (retryCount <= MAX_RETRY_COUNT) {
                    uploadTree();
                } else {
                    stopWithError(volleyError.getMessage());
                }
            }
        });
    }

    private void handleUploadTreeResponse(UploadTreeResponse response) {
        Log.d(TAG, "processUploadTreeResponse");
        if (!response.isSuccess()) {
            stopWithError(response.getErrorMessage());
            return;
        }
        UploadTreeResponse.Data responseData = response.getData();
        if (responseData == null) {
            stopWithError("uploadTree no responseData");
            return;
        }
        String calendarToken = responseData.getToken();
        if ((calendarToken == null) || calendarToken.isEmpty()) {
            stopWithError("uploadTree no token");
            return;
        }
        // Once the token is stored, the next process call skips uploadTree and moves on to images.
        getCalendarStorage().setCalendarToken(calendarToken);
        process();
    }

    private void stopWithCancel() {
        Log.d(TAG, "stopWithCancel");
        cancelTasks();
        stopSelf();
    }

    private void stopSuccess() {
        Log.d(TAG, "stopSuccess");
        cancelTasks();
        stopSelf();
    }

    private void stopWithError(String message) {
        Log.e(TAG, "stopWithError " + message);
        cancelTasks();
        Intent intent = new Intent();
        intent.setAction("BROADCAST_CALENDAR_UPLOAD_STOPPED_WITH_ERROR");
        // The error is broadcast only through LocalBroadcastManager, so only receivers in this
        // process get it.
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Both conditions stop through stopWithCancel, which sends no error broadcast.
     */
    private boolean shouldStop(CalendarStorage calendarStorage) {
        //If calendar storage is empty
        if (calendarStorage.getMonthCount() == 0) {
            stopWithCancel();
            return true;
        }
        //If calendar storage is not loaded
        if (!calendarStorage.isLoaded()) {
            stopWithCancel();
            return true;
        }
        //Enable process
        return false;
    }

    private boolean hasFreeImageSlot() {
        return (imageTasks.size() < MAX_IMAGE_TASK_COUNT);
    }

    private boolean isImageTaskRunning(String imageUuid) {
        for (ImageTask imageTask : imageTasks) {
            if (imageTask.getImageUuid().equals(imageUuid)) {
                return true;
            }
        }
        return false;
    }

    private ImageTask findImageTask(String imageUuid) {
        for (ImageTask imageTask : imageTasks) {
            if (imageTask.getImageUuid().equals(imageUuid)) {
                return imageTask;
            }
        }
        return null;
    }

    private void removeImageTask(String imageUuid) {
        for (int i=0; i<imageTasks.size(); i++) {
            if (imageTasks.get(i).getImageUuid().equals(imageUuid)) {
                imageTasks.remove(i);
                break;
            }
        }
    }

    private boolean hasFreePageSlot() {
        return (pageTasks.size() < MAX_PAGE_TASK_COUNT);
    }

    private boolean isPageRendering(int pageIndex) {
        for (PageTask pageTask : pageTasks) {
            if (pageTask.getPageIndex() == pageIndex) {
                return true;
            }
        }
        return false;
    }

    private void removePageTask(int page) {
        for (int i=0; i<pageTasks.size(); i++) {
            if (pageTasks.get(i).getPageIndex() == page) {
                pageTasks.remove(i);
                break;
            }
        }
    }

    /**
     * process treats a month with a non-empty stored image uuid as finished.
     */
    private boolean hasStoredImage(int monthIndex) {
        String imageUuid = getCalendarStorage().getStoredImageUuid(monthIndex);
        return ((imageUuid != null) && !imageUuid.isEmpty());
    }


    /**
     * Advances the upload: uploads the tree if there is no token, then the day and month
     * images, then renders the pages whose images are all uploaded.
     */
    private void process() {
        Log.d(TAG, "process");

        //Fetch calendar storage
        CalendarStorage calendarStorage = getCalendarStorage();
        //If we should stop
        if (shouldStop(calendarStorage)) {
            return;
        }

        //If no token -> uploadTree
        String calendarToken = calendarStorage.getCalendarToken();
        if ((calendarToken == null) || calendarToken.isEmpty()) {
            uploadTree();
            return;
        }

        //Process months
        int monthCount = calendarStorage.getMonthCount();

        //Find first month without stored image
        int monthIndex = 0;
        // Leading finished months are skipped. Later finished months are caught by the
        // hasStoredImage check before rendering.
        while((monthIndex < monthCount) && hasStoredImage(monthIndex)) {
            monthIndex++;
        }
        //If all months have a stored image
        if (monthIndex == monthCount) {
            stopSuccess();
            return;
        }

        Log.d(TAG, "processing month index " + monthIndex);

        ArrayList<String> uploadedUuids = calendarStorage.getUploadedUuids();

        // Runs at least once; monthIndex < monthCount is certain here because the all-finished
        // case already returned.
        do {
            //Define that all images for month were uploaded
            boolean areAllDayImagesUploaded = true;
            //Process days for the month
            {
                //Start uploading day images that are not uploaded yet
                int dayCount = calendarStorage.getDayCount(monthIndex);
                for (int dayIndex=0; dayIndex<dayCount; dayIndex++) {
                    CalendarDay day = calendarStorage.getDay(monthIndex, dayIndex);
                    // Days that already have a rendered page need no image upload.
                    if (day.getRenderedPage() == null) {
                        String dayImageUuid = day.getImageUuid();
                        if ((dayImageUuid != null) && !dayImageUuid.isEmpty() && !uploadedUuids.contains(dayImageUuid)) {
                            areAllDayImagesUploaded = false;
                            // An image already in flight still counts as not uploaded but is not
                            // started twice.
                            if (!isImageTaskRunning(dayImageUuid)) {
                                cropDayImage(calendarStorage, monthIndex, dayIndex, dayImageUuid);
                                // The slot check comes after starting a task. When the list is
                                // full the scan ends here, and the next finished upload calls
                                // process again from the first unfinished month.
                                if (!hasFreeImageSlot()) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            boolean monthImageUploaded = true;
            //Process month image
            {
                //Fetch month image
                String monthImageUuid = calendarStorage.getMonth(monthIndex).getImageUuid();
                // Every month must have an image uuid; a missing one ends the whole upload with an
                // error.
                if ((monthImageUuid == null) || (monthImageUuid.isEmpty())) {
                    stopWithError("no month image uuid");
                    return;
                }
                //Upload month image if not uploaded yet
                if (!uploadedUuids.contains(monthImageUuid)) {
                    monthImageUploaded = false;
                    //If it's not uploading already
                    if (!isImageTaskRunning(monthImageUuid)) {
                        cropMonthImage(calendarStorage, monthIndex, monthImageUuid);
                        if (!hasFreeImageSlot()) {
                            return;
                        }
                    }
                }
            }
            //If all images are uploaded
            if (monthImageUploaded && areAllDayImagesUploaded) {
                //If month page is not rendered
                if (!hasStoredImage(monthIndex) && hasFreePageSlot() && !isPageRendering(monthIndex)) {
                    // Reached only when all of this month's images are uploaded, the page is not
                    // stored or rendering, and a page slot is free. The page index equals the
                    // month index. The task is added before the request so isPageRendering sees it
                    // at once.
                    PageTask pageTask = new PageTask(monthIndex);
                    pageTasks.add(pageTask);
                    renderPage(calendarToken, monthIndex, pageTask);
                }
            }
            monthIndex++;
        } while(monthIndex < monthCount);
    }

    private void cropMonthImage(CalendarStorage calendarStorage, int monthIndex, String imageUuid) {
        Log.d(TAG, "cropMonthImage " + monthIndex + " " + imageUuid);
        ImageLocator locator = calendarStorage.getMonthLocator(monthIndex);
        // A month locator must also have data, while a day locator is only checked for null.
        if (!((locator != null) && locator.hasData())) {
            stopWithError("no month image data " + monthIndex);
            return;
        }
        CropImageData cropData = calendarStorage.getMonthCropData(monthIndex);
        loadImage(locator, cropData, imageUuid);
    }

    private void cropDayImage(CalendarStorage calendarStorage, int monthIndex, int dayIndex, String imageUuid) {
        Log.d(TAG, "cropDayImage " + monthIndex + " " + dayIndex + " " + imageUuid);
        ImageLocator locator = calendarStorage.getDayLocator(monthIndex, dayIndex);
        if (locator == null) {
            stopWithError("no date image data " + monthIndex + " " + dayIndex);
            return;
        }
        CropImageData cropData = calendarStorage.getDayCropData(monthIndex, dayIndex);
        loadImage(locator, cropData, imageUuid);
    }

    private void loadImage(ImageLocator locator, final CropImageData cropData, final String imageUuid) {
        final String locatorUuid = locator.getUuid();
        Log.d(TAG, "loadImage " + locatorUuid);
        // The task is registered before loading so the callbacks and isImageTaskRunning can find
        // it by uuid.
        ImageTask imageTask = new ImageTask(imageUuid);
        imageTasks.add(imageTask);
        //Load raw image
        ImageRequest imageRequest = new ImageLoader(
                getImageCache(), getLupaApplication().getImageStorage(), getLupaApplication().getImageDownloader()
            ).load(
                locatorUuid, locator.getSource(), new ImageRequest.Callback() {
                    @Override
                    public void onLoaded(DecodedImage decodedImage) {
                        if (decodedImage != null) {
                            cropImage(cropData, imageUuid, decodedImage);
                        } else {
                            stopWithError("ReadByteArrayFileTask error");
                        }
                    }
                }
            );
        // Kept on the task so cancelTasks can cancel the load.
        imageTask.setImageRequest(imageRequest);
    }

    private void cropImage(CropImageData cropData, final String imageUuid, DecodedImage decodedImage) {
        Log.d(TAG, "cropImage " + imageUuid);
        final ImageTask imageTask = findImageTask(imageUuid);
        imageTask.setImageRequest(null);

        //Crop image
        ImageCompressTask compressTask = new ImageCompressTask(
            decodedImage.getImage(), cropData, 85, 0L,
            new ImageCompressTask.Callback() {
                @Override
                public void onCompressed(CropImageData cropImageData, byte[] imageCompressedData) {
                    if (imageCompressedData == null) {
                        stopWithError("no imageCompressedData");
                        return;
                    }
                    CalendarStorage calendarStorage = getCalendarStorage();
                    // Storage may change while compressing, so it is checked again before
                    // uploading.
                    if (shouldStop(calendarStorage)) {
                        return;
                    }
                    // cancelTasks may have cleared the list during compression; a missing task
                    // counts as an error.
                    ImageTask imageTask = findImageTask(imageUuid);
                    if (imageTask == null) {
                        stopWithError("no uploadTaskState");
                        return;
                    }
                    imageTask.setCompressTask(null);
                    uploadImage(calendarStorage, imageUuid, imageCompressedData, imageTask);
                }
            }
        );
        imageTask.setCompressTask(compressTask);
        compressTask.execute();
    }

    private void uploadImage(final CalendarStorage calendarStorage, final String imageUuid, final byte[] imageCompressedData, final ImageTask imageTask) {
        Log.d(TAG, "uploadImage: imageUUID = " + imageUuid);
        String calendarToken = calendarStorage.getCalendarToken();
        if ((calendarToken == null) || calendarToken.isEmpty()) {
            stopWithError("uploadImage no token");
            return;
        }
        Request<UploadImageResponse> request = getProtocolApi().uploadImage(calendarToken, imageUuid, imageCompressedData, new Response.Listener<UploadImageResponse>() {
            @Override
            public void onResponse(UploadImageResponse response) {
                Log.d(TAG, "scheduleUploadImage onResponse " + imageUuid);
                if (!response.isSuccess()) {
                    stopWithError(response.getErrorMessage());
                    return;
                }
                CalendarStorage calendarStorage = getCalendarStorage();
                if (shouldStop(calendarStorage)) {
                    return;
                }
                // Removing the task frees a slot before process scans again, so another image can
                // start.
                removeImageTask(imageUuid);
                calendarStorage.markUploaded(imageUuid);
                process();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CalendarStorage calendarStorage = getCalendarStorage();
                if (shouldStop(calendarStorage)) {
                    return;
                }
                // Each image has its own retry budget on its task.
                int retry = imageTask.getRetryCount();
                retry++;
                if (retry <= MAX_RETRY_COUNT) {
                    Log.e(TAG, "uploadImage error " + volleyError.toString() + "retry=" + retry);
                    imageTask.setRetryCount(retry);
                    // The retry resends the same compressed bytes without loading or cropping
                    // again.
                    uploadImage(calendarStorage, imageUuid, imageCompressedData, imageTask);
                } else {
                    stopWithError(volleyError.getMessage());
                }
            }
        }
    );
    imageTask.setRequest(request);
}

    private void renderPage(final String calendarToken, final int pageIndex, final PageTask pageTask) {
        Log.d(TAG, "renderPage: renderPageIndex = " + pageIndex);

        Request<RenderPageResponse> request = getProtocolApi().renderPage(calendarToken, pageIndex, new Response.Listener<RenderPageResponse>() {
            @Override
            public void onResponse(RenderPageResponse renderPageResponse) {
                if (!renderPageResponse.isSuccess()) {
                    stopWithError(renderPageResponse.getErrorMessage());
                    return;
                }
                CalendarStorage calendarStorage = getCalendarStorage();
                if (shouldStop(calendarStorage)) {
                    return;
                }
                removePageTask(pageIndex);
                String renderedToken = renderPageResponse.getData().getToken();
                // The page is stored before the broadcast, so listeners see the rendered page;
                // process then starts the next work.
                calendarStorage.setRenderedPage(pageIndex , renderedToken);
                broadcastRenderPageComplete(pageIndex);
                Log.d(TAG, "renderPage finished " + pageIndex);
                process();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CalendarStorage calendarStorage = getCalendarStorage();
                if (shouldStop(calendarStorage)) {
                    return;
                }
                int retry = pageTask.getRetryCount();
                retry++;
                if (retry <= MAX_RETRY_COUNT) {
                    Log.e(TAG, "renderPage error " + volleyError.toString() + "retry=" + retry);
                    pageTask.setRetryCount(retry);
                    renderPage(calendarToken, pageIndex, pageTask);
                } else {
                    stopWithError(volleyError.getMessage());
                }
            }
        }
    );
        pageTask.setRequest(request);
    }


    private void broadcastRenderPageComplete(int pageIndex) {
        Intent intent = new Intent("BROADCAST_MESSAGE_RENDER_PAGE_COMPLETE");
        intent.putExtra("PARAM_PAGE_INDEX", pageIndex);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
