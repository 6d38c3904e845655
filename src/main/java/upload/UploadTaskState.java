/*
 * Holds one image's upload pipeline: the image uuid as token, a retry count and one subscription
 * slot per stage. UploadService2 stores the image load in cropDisposable, the crop and encode in
 * uploadDisposable, and the network upload in loadDisposable.
 */
package upload;

import io.reactivex.rxjava3.disposables.Disposable;

public class UploadTaskState {

    public String token;
    public Disposable loadDisposable;
    public Disposable cropDisposable;
    public Disposable uploadDisposable;
    /**
     * Failed upload attempts so far; UploadService2 retries while this stays within MAX_RETRY.
     */
    public int retryCount;

    public UploadTaskState(String token) {
        this.token = token;
        retryCount = 0;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getToken() {
        return token;
    }

    public void setUploadDisposable(Disposable uploadDisposable) {
        this.uploadDisposable = uploadDisposable;
    }

    public void setCropDisposable(Disposable cropDisposable) {
        this.cropDisposable = cropDisposable;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLoadDisposable(Disposable loadDisposable) {
        this.loadDisposable = loadDisposable;
    }

    /**
     * Disposes whichever stages are set and nulls each slot, so a repeated call disposes nothing
     * twice.
     */
    public void disposeAll() {
        if (uploadDisposable != null) {
            Disposable d = uploadDisposable;
            d.dispose();
            uploadDisposable = null;
        }
        if (cropDisposable != null) {
            Disposable d = cropDisposable;
            d.dispose();
            cropDisposable = null;
        }
        if (loadDisposable != null) {
            Disposable d = loadDisposable;
            d.dispose();
            loadDisposable = null;
        }
    }
}
