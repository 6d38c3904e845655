/*
 * RxJava Consumer for upload errors. Each Throwable it receives goes to
 * UploadService.onProcessError, together with the service and image data stored at construction.
 */
package app.upload;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Consumer;


public final class UploadErrorConsumer implements Consumer {

    public final UploadService uploadService;
    public final UploadImageData imageData;

    public UploadErrorConsumer(UploadService uploadService, final LoadFlow loadFlow, final RequestFlow requestFlow, UploadImageData imageData) {

        this.uploadService = uploadService;
        this.imageData = imageData;
    }

    @Override
    public final void accept(Object obj) {

        // An input that is not a Throwable throws ClassCastException.
        Throwable throwable = (Throwable) obj;

        UploadService.onProcessError(uploadService, null, null, imageData, throwable);
    }

}
