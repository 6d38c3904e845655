/*
 * RxJava Consumer for a finished upload. Each AlbumImageResponse goes to
 * UploadService.handleUploadResult, together with the service and the single image data object
 * this instance was built with.
 */
package app.upload;

import il.co.eltevik.protocol.groupa.AlbumImageResponse;
import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Consumer;


public final class UploadSuccessConsumer implements Consumer {

    public final UploadService uploadService;
    public final UploadImageData imageData;

    public UploadSuccessConsumer(UploadService uploadService, final LoadFlow loadFlow, final RequestFlow requestFlow, UploadImageData imageData) {
        this.uploadService = uploadService;
        this.imageData = imageData;
    }

    @Override
    public final void accept(Object obj) {
        // The local shares its type's name, so inside this method the name refers to the variable.
        // An input that is not a response throws ClassCastException.
        AlbumImageResponse AlbumImageResponse = (AlbumImageResponse) obj;

        UploadService.handleUploadResult(uploadService, null, null, imageData, AlbumImageResponse);
    }
}
