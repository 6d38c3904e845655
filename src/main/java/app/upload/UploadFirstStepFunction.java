/*
 * RxJava Function that takes an UploadImageData and returns UploadService.loadImageFlow for it,
 * using the service stored at construction. The image data comes from the stream item, not from a
 * field.
 */
package app.upload;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Function;


public final class UploadFirstStepFunction implements Function {

    public final UploadService uploadService;

    public UploadFirstStepFunction(UploadService uploadService, final LoadFlow loadFlow) {
        this.uploadService = uploadService;
    }

    @Override
    public final Object apply(Object obj) {

        // An input of any other type throws ClassCastException.
        UploadImageData img = (UploadImageData) obj;

        return UploadService.loadImageFlow(uploadService, null, img);
    }
}
