/*
 * RxJava Function that takes an ExifBitmap and returns UploadService.prepareFlow for it, using the
 * image data stored at construction.
 */
package app.upload;

import app.image.ExifBitmap;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Function;


public final class UploadRequestFunction implements Function {

    public final UploadImageData imageData;

    public UploadRequestFunction(final RequestFlow requestFlow, final LoadFlow loadFlow, UploadImageData imageData) {
        this.imageData = imageData;
    }

    @Override
    public final Object apply(Object obj) {
        // An input of any other type throws ClassCastException.
        ExifBitmap bitmapImage = (ExifBitmap) obj;
        return UploadService.prepareFlow(null, null, imageData, bitmapImage);
    }
}
