/*
 * RxJava Function that takes a FacesResult and returns UploadService.resizeFlow for it, using the
 * image data captured at construction.
 */
package app.upload;

import app.image.FacesResult;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Function;


public final class UploadFinalizeFunction implements Function {
    public final UploadImageData imageData;

    public UploadFinalizeFunction(final RequestFlow requestFlow, final LoadFlow loadFlow, UploadImageData imageData) {

        this.imageData = imageData;
    }

    @Override
    public final Object apply(Object obj) {
       FacesResult facesResult = (FacesResult) obj;
        // No UploadService instance is passed here; the first two arguments are null.
        return UploadService.resizeFlow(null, null, imageData, facesResult);
    }
}
