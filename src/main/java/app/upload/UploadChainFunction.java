/*
 * Adapts one upload step to an RxJava Function. It takes a LabeledImage and returns what
 * UploadService.uploadImageFlow gives for it, using the service and image data fixed at
 * construction.
 */
package app.upload;

import app.image.LabeledImage;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Function;


public final class UploadChainFunction implements Function {

    public final UploadService uploadService;
    public final UploadImageData imageData;

    public UploadChainFunction(UploadService uploadService, final RequestFlow requestFlow, final LoadFlow loadFlow, UploadImageData imageData) {
        this.uploadService = uploadService;
        this.imageData = imageData;
    }

    @Override
    public final Object apply(Object obj) {
       // An input of any other type throws ClassCastException.
       LabeledImage uploadImage = (LabeledImage) obj;
        return UploadService.uploadImageFlow(uploadService, null, null, imageData, uploadImage);
    }
}
