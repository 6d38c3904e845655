/*
 * Tracks one month page render request: its month index, the retry count used by UploadService2,
 * and the subscription to cancel.
 */
package upload;

import io.reactivex.rxjava3.disposables.Disposable;

public class MonthRenderTask {

    public Disposable disposable;
    public int monthIndex;
    public int retryCount;

    public MonthRenderTask(int monthIndex) {
        this.monthIndex = monthIndex;
        retryCount = 0;
    }

    public int getMonthIndex() {
        return monthIndex;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Disposing clears the reference, so a second call does nothing.
     */
    public void dispose() {
        if (disposable != null) {
            Disposable d = disposable;
            d.dispose();
            disposable = null;
        }
    }


}
