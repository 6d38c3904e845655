/*
 * Uploads a calendar to the server and has it render each month page, through RxJava requests that
 * run on io threads and report back on the Android main thread. start resets state and calls
 * processCalendar, which runs again after every successful tree upload, image upload and page
 * render. Each pass rescans the calendar and starts new work only within the upload and render
 * slot limits. Without a footer-text token, the calendar JSON is sent first to obtain one. A
 * failure past its retries cancels everything and reports onFinished(false).
 */
package upload;

import app.calendar2.CalendarImage;
import app.calendar2.CalendarStorage;
import app.image.ImageGenerator;
import app.image.LoadedImage;
import app.net.model.UploadTreeResponse;


import io.reactivex.rxjava3.disposables.Disposable;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.util.ArrayList;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


public class UploadService2 {

    private static final String TAG = "UploadService";


    /**
     * onProgress receives the index of the page just rendered, not a percentage; onReset follows a
     * successful tree upload.
     */
    public interface UploadCallback {

        void onReset();

        void onProgress(int completionRate);

        void onFinished(boolean success);
    }

    /**
     * Caps on concurrent image pipelines and page renders. A failed request is retried at most
     * MAX_RETRY times, so there are up to three attempts in all.
     */
    private static final int UPLOAD_PARALLEL_MAX = 2;
    private static final int RENDER_PARALLEL_MAX = 3;
    private static final int MAX_RETRY = 2;

    public LupaGroupaProtocol protocol;
    public ImageLoaderFactory imageLoaderFactory;
    public CalendarStorage calendar;
    /**
     * A uuid or month index present in these lists counts as in progress and is not started again.
     */
    public ArrayList<UploadTaskState> uploadTasks;
    public ArrayList<MonthRenderTask> renderTasks;
    public UploadCallback callback;
    /**
     * Counts failed tree uploads, not completed work; only start resets it.
     */
    public int completedCount;
    /**
     * Subscription for the tree upload, cleared once it answers.
     */
    public Disposable pendingDisposable;

    public UploadService2(LupaGroupaProtocol protocol, ImageLoaderFactory imageLoaderFactory) {
        this.protocol = protocol;
        this.imageLoaderFactory = imageLoaderFactory;
        this.uploadTasks = new ArrayList<>();
        this.renderTasks = new ArrayList<>();
    }

    public void start(CalendarStorage calendar, UploadCallback callback) {
        this.calendar = calendar;
        this.callback = callback;
        // Old subscriptions are disposed before the counter reset, so their callbacks cannot act
        // on the new run.
        cancelAll();
        this.completedCount = 0;

        processCalendar();
    }

    public void stop() {
        cancelAll();
    }

    /**
     * Disposes the tree request and every task subscription and empties both lists; callback and
     * completedCount are kept.
     */
    public final void cancelAll() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
        for (UploadTaskState uploadTaskState : this.uploadTasks) {
            uploadTaskState.disposeAll();
        }
        this.uploadTasks.clear();
        for (MonthRenderTask monthRenderTask : this.renderTasks) {
            monthRenderTask.dispose();
        }
        this.renderTasks.clear();
    }

    /**
     * Called after a new token arrives, letting the listener start over for the new run.
     */
    public final void notifyReset() {
        if (callback != null) {
            callback.onReset();
        }
    }


    public final void processCalendar() {
        Loggy.debug(TAG, "process");
        // The footer text serves as the calendar token for every server call, and
        // handleUploadTreeResponse stores it.
        String calendarToken = calendar.getFooterText();
        if (calendarToken == null || calendarToken.isEmpty()) {
            uploadTree();
            return;
        }
        int monthCount = calendar.getMonthCount();
        int monthIndex = 0;
        // skip the leading months whose page is already rendered
        while (monthIndex < monthCount) {
            if (!hasPageImage(monthIndex)) {
                break;
            }
            monthIndex++;
        }
        // Every month has a render url, so the run is done; this is the only path to
        // onFinished(true).
        if (monthIndex == monthCount) {
            finishSuccess();
            return;
        }
        Loggy.debug(TAG, "processing month index " + monthIndex);
        // An image counts as uploaded when its uuid is in this list; uploadImage adds uuids
        // through calendar.addRenderUrl. The list is read once per pass.
        ArrayList<String> renderUrls = calendar.getRenderUrls();
        for (; monthIndex < monthCount; monthIndex++) {

            int dayCount = calendar.getDayCount(monthIndex);
            boolean monthUpToDate = true;
            // Only days with no date id and a nonempty image uuid carry an image to upload, and
            // any such image not yet uploaded keeps the month from rendering.
            for (int dayIndex = 0; dayIndex < dayCount; dayIndex++) {
                CalendarImage day = calendar.getDay(monthIndex, dayIndex);
                if (day.getDateId() == null) {
                    String imageUuid = day.getImageUuid();
                    if (imageUuid != null && !imageUuid.isEmpty()) {
                        if (!renderUrls.contains(imageUuid)) {
                            monthUpToDate = false;
                            if (!isUploadQueued(imageUuid)) {
                                // With no free slot the pass stops; a later completion calls
                                // processCalendar again and resumes the scan.
                                if (!hasUploadSlot()) {
                                    return;
                                }
                                // loadImage adds the task synchronously, so it is missing
                                // afterwards only if stopWithError ran and cleared the lists.
                                cropDayImage(monthIndex, dayIndex, imageUuid);
                                if (!isUploadQueued(imageUuid)) {
                                    // the run was stopped
                                    return;
                                }
                                if (hasUploadSlot()) {
                                    // Moves on to the next day while slots remain.
                                    continue;
                                }
                                return;
                            }
                        }
                    }
                }
            }
            // Each month needs its own image uuid, and a missing one ends the run as an error.
            String imageUuid = calendar.getMonth(monthIndex).getImageUuid();
            if (imageUuid == null || imageUuid.isEmpty()) {
                stopWithError("no month image uuid");
                return;
            }
            if (!renderUrls.contains(imageUuid)) {
                if (!isUploadQueued(imageUuid)) {
                    if (!hasUploadSlot()) {
                        return;
                    }
                    // If the month image is already queued but not uploaded, this branch is
                    // skipped and nothing else happens for the month.
                    cropMonthImage(monthIndex, imageUuid);
                    if (!isUploadQueued(imageUuid)) {
                        // the run was stopped
                        return;
                    }
                    if (hasUploadSlot()) {
                        // Skips to the next month, since this one cannot render until its image is
                        // uploaded.
                        continue;
                    }
                    return;
                }
            } else {
                // all images of the month are uploaded, so its page can be rendered
                if (monthUpToDate) {
                    // A render starts only when all the month's images are uploaded, its page has
                    // no render url, a render slot is free and no task exists for it. For example,
                    // with three renders running, the month waits for a later pass.
                    if (!hasPageImage(monthIndex) && hasRenderSlot()
                            && !isRenderingPage(monthIndex)) {
                        MonthRenderTask task = new MonthRenderTask(monthIndex);
                        renderTasks.add(task);
                        renderPage(calendarToken, monthIndex, task);
                    }
                }
            }
        }
    }

    public final boolean isRenderingPage(int pageIndex) {
        for (MonthRenderTask task : renderTasks) {
            if (task.getMonthIndex() == pageIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * A page is done once calendar.getRenderUrl returns a nonempty value.
     */
    public final boolean hasPageImage(int pageIndex) {
        String imageUuid = calendar.getRenderUrl(pageIndex);
        return imageUuid != null && !imageUuid.isEmpty();
    }

    /**
     * A linear scan is enough because hasUploadSlot keeps the list at two entries or fewer.
     */
    public final boolean isUploadQueued(String imageUuid) {
        for (UploadTaskState task : uploadTasks) {
            if (task.getToken().equals(imageUuid)) {
                return true;
            }
        }
        return false;
    }

    public final void cropDayImage(int monthIndex, int dayIndex, String imageUuid) {
        Loggy.debug(TAG, "cropDayImage " + monthIndex + " " + dayIndex + " " + imageUuid);
        // A null locator ends the run before any task is queued.
        ImageLocator locator = this.calendar.getDayImageLocator(monthIndex, dayIndex);
        if (locator == null) {
            stopWithError("no date image data " + monthIndex + " " + dayIndex);
            return;
        }
        loadImage(locator,this.calendar.getDayCropImageData(monthIndex, dayIndex),imageUuid);
    }

    public final void cropMonthImage(int monthIndex, String imageUuid) {
        Loggy.debug(TAG, "cropMonthImage " + monthIndex + " " + imageUuid);
        ImageLocator locator = this.calendar.getMonthImageLocator(monthIndex);
        // The month image also needs a path, which the day image check does not test.
        if (!(locator != null && locator.hasPath())) {
            stopWithError("no month image data " + monthIndex);
            return;
        }
        loadImage(locator,this.calendar.getMonthCropImageData(monthIndex),imageUuid);
    }

    public final void loadImage(ImageLocator locator, final CropImageData cropData, final String uuid) {

        String path = locator.getPath();
        Loggy.debug(TAG, "loadImage " + path);
        // The task is registered before subscribing, so processCalendar sees the uuid as queued as
        // soon as this returns.
        final UploadTaskState task = new UploadTaskState(uuid);
        this.uploadTasks.add(task);
        // First of three stages: the loaded image goes on to cropImage, and the subscription sits
        // in the task's crop slot.
        task.setCropDisposable(imageLoaderFactory.loadImage(path,locator.getImageSource())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadedImage -> {
                    cropImage(cropData,uuid,loadedImage);
                }, error -> {
                    stopWithError("loadImage error");
                }));
    }

    public final void cropImage(CropImageData cropData, String uuid, LoadedImage loadedImage) {
        Loggy.debug(TAG, "cropImage " + uuid);
        UploadTaskState task = findUploadTask(uuid);
        // The load has finished, so its slot is cleared, and the crop-and-encode subscription is
        // kept in the upload slot.
        task.setCropDisposable(null);
        task.setUploadDisposable(
                ImageGenerator.cropImage(loadedImage.getBytes(),cropData,85,0L,false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(encodedImage -> {
                            // The task is looked up again rather than reused, and a missing one
                            // ends the run.
                            UploadTaskState currentHolder = findUploadTask(uuid);
                            if (currentHolder == null) {
                                stopWithError("no uploadTaskState");
                                return;
                            }
                            currentHolder.setUploadDisposable(null);
                            uploadImage(uuid,encodedImage.getData(),currentHolder);
                        },error -> {
                            stopWithError("error generate image");
                        })
        );
    }

    public final UploadTaskState findUploadTask(String uuid) {
        for (UploadTaskState task : uploadTasks) {
            if (task.getToken().equals(uuid)) {
                return task;
            }
        }
        return null;
    }

    public final boolean hasUploadSlot() {
        return this.uploadTasks.size() < UPLOAD_PARALLEL_MAX;
    }

    public final void uploadImage(final String imageUuid, final byte[] imageBytes, final UploadTaskState uploadTaskState) {
        Loggy.debug(TAG, "uploadImage: imageUUID = " + imageUuid);
        // The token is read again on each attempt, because retries call this method again.
        String calendarToken = calendar.getFooterText();
        if (calendarToken == null || calendarToken.isEmpty()) {
            stopWithError("uploadImage no token");
            return;
        }
        Loggy.debug(TAG,"uploadImage: calendarToken = ***");
        // The upload subscription goes in the task's load slot, and a retry replaces it.
        uploadTaskState.setLoadDisposable(protocol
                .uploadCalendarImage(calendarToken,imageUuid,imageBytes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Loggy.debug(TAG,"scheduleUploadImage onResponse " + imageUuid);
                    if (response.isSuccess()){
                        // Frees the upload slot before rescanning, so processCalendar can start
                        // the next image.
                        removeUploadTask(imageUuid);
                        calendar.addRenderUrl(imageUuid);
                        processCalendar();
                    } else {
                        stopWithError("Response is not valid: " + response.getErrorCode());
                    }
                }, error -> {
                    String message = null;
                    if (error instanceof LupaGroupaProtocol.ServerError){
                        LupaGroupaProtocol.ServerError serverError = (LupaGroupaProtocol.ServerError)error;
                        message = Integer.toString(serverError.getStatusCode()) + ": "
                                + serverError.getMessage();
                    } else {
                        Loggy.errorThrowable(TAG,"image upload network error ",error);
                        message = error.getMessage();
                    }
                    // retryCount starts at 0, so retries 1 and 2 are made and the third failure
                    // stops the run with the message.
                    int retry = uploadTaskState.getRetryCount() + 1;
                    if (retry <= MAX_RETRY){
                        Loggy.error(TAG,"uploadImage error " + message + "retry=" + retry);
                        uploadTaskState.setRetryCount(retry);
                        uploadImage(imageUuid,imageBytes,uploadTaskState);
                    } else {
                        stopWithError(message);
                    }
                }));
    }

    public final void removeUploadTask(String imageUuid) {
        for (int index = 0; index < uploadTasks.size(); index++){
            UploadTaskState task = uploadTasks.get(index);
            if (task.getToken().equals(imageUuid)){
                // Removes only the first match; a uuid is never queued twice because
                // processCalendar checks isUploadQueued first.
                uploadTasks.remove(index);
                break;
            }
        }
    }

    public final void renderPage(final String calendarToken, final int pageIndex, final MonthRenderTask task) {
        Loggy.debug(TAG,"renderPage: renderPageIndex = " + pageIndex);
        task.setDisposable(protocol
                .fetchCalendarDay(calendarToken,pageIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess()){
                        // Freeing the render slot before storing the returned url and rescanning
                        // lets the next ready month start; the stored url marks this page done.
                        removeRenderTask(pageIndex);
                        String imageUuid = response.getPayload().getUrl();
                        calendar.setRenderUrl(pageIndex,imageUuid);
                        reportProgress(pageIndex);
                        Loggy.debug(TAG,"renderPage finished " + pageIndex);
                        processCalendar();
                    } else {
                        stopWithError("Response is not valid: " + response.getErrorCode());
                    }
                }, error -> {
                    String message = null;
                    if (error instanceof LupaGroupaProtocol.ServerError){
                        LupaGroupaProtocol.ServerError serverError = (LupaGroupaProtocol.ServerError)error;
                        message = Integer.toString(serverError.getStatusCode()) + ": "
                                + serverError.getMessage();
                    } else {
                        Loggy.errorThrowable(TAG,"image upload network error ",error);
                        message = error.getMessage();
                    }
                    // Same budget as uploads: at most three requests per page, counted on the
                    // MonthRenderTask.
                    int retry = task.getRetryCount() + 1;
                    if (retry <= MAX_RETRY){
                        Loggy.error(TAG,"renderPage error " + message + "retry=" + retry);
                        task.setRetryCount(retry);
                        renderPage(calendarToken,pageIndex,task);
                    } else {
                        stopWithError(message);
                    }
                }));
    }

    public final void removeRenderTask(int pageIndex) {
        for (int index = 0; index < renderTasks.size(); index++){
            MonthRenderTask task = renderTasks.get(index);
            if (task.getMonthIndex() == pageIndex){
                renderTasks.remove(index);
                break;
            }
        }
    }

    public final void uploadTree() {
        Loggy.debug(TAG,"uploadTree");
        // The whole calendar is serialized to JSON and sent, and the reply carries the token that
        // is stored as footer text.
        String tree = calendar.toJson();
        pendingDisposable = protocol
                .fetchCalendarPhoto(tree)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UploadTreeResponse>() {
                    @Override
                    public void accept(UploadTreeResponse response) throws Exception {
                        // Cleared first, so a later cancelAll does not dispose a finished
                        // subscription.
                        pendingDisposable = null;
                        handleUploadTreeResponse(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        pendingDisposable = null;
                        String message = null;
                        if (error instanceof LupaGroupaProtocol.ServerError) {
                            LupaGroupaProtocol.ServerError serverError = (LupaGroupaProtocol.ServerError) error;
                            message = Integer.toString(serverError.getStatusCode()) + ": "
                                    + serverError.getMessage();
                        } else {
                            Loggy.errorThrowable(TAG, "image upload network error ", error);
                            message = error.getMessage();
                        }
                        Loggy.error(TAG, "uploadTree error " + message );
                        // completedCount counts the failed tree upload attempts
                        completedCount++;
                        // Attempts continue while the counter is at most MAX_RETRY, so three
                        // failures in a row end the run.
                        if (completedCount <= MAX_RETRY) {
                            uploadTree();
                        } else {
                            stopWithError(message);
                        }
                    }
                });
    }

    public final void handleUploadTreeResponse(UploadTreeResponse response) {
        Loggy.debug(TAG,"processUploadTreeResponse");
        if (response.isSuccess()){
            UploadTreeResponse.Data responseData = response.getPayload();
            if (responseData != null){
                String token = responseData.getFooterText();
                // A nonempty token is required; once it is stored, processCalendar skips
                // uploadTree and starts on the months.
                if (token != null && !token.isEmpty()){
                    calendar.setFooterText(token);
                    calendar.setHeaderText(responseData.getHeaderText());
                    notifyReset();
                    processCalendar();
                } else {
                    stopWithError("uploadTree no token");
                }
            } else {
                stopWithError("uploadTree no responseData");
            }
        } else {
            stopWithError("Response is not valid: " + response.getErrorCode());
        }
    }

    public final void stopWithError(String message) {
        Loggy.error(TAG,"stopWithError " + message);
        // Cancelling before the callback means no further progress from this run reaches the
        // listener.
        cancelAll();
        if (callback!= null) {
            callback.onFinished(false);
        }
    }

    public final void finishSuccess() {
        Loggy.debug(TAG, "stopSuccess");
        // Reached only from processCalendar, when every page has a render url.
        cancelAll();
        if (callback!= null) {
            callback.onFinished(true);
        }
    }

    public final void reportProgress(int pageIndex) {
        if (callback != null) {
            callback.onProgress(pageIndex);
        }
    }

    public final boolean hasRenderSlot() {
        return this.renderTasks.size() < RENDER_PARALLEL_MAX;
    }
}
