/*
 * RxJava Function that takes a LoadedImage and returns UploadService.cropFlow for it, using the
 * image data stored at construction.
 */
package app.upload;

import app.image.LoadedImage;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.protocol.groupa.service.UploadService;
import io.reactivex.rxjava3.functions.Function;


public final class UploadImageFunction implements Function {

    public final UploadImageData imageData;

    public UploadImageFunction(final RequestFlow requestFlow, final LoadFlow loadFlow, UploadImageData imageData) {
        this.imageData = imageData;
    }

    @Override
    public final Object apply(Object obj) {

       LoadedImage sampledImage = (LoadedImage) obj;

        // The first two arguments are passed as null, and a non-LoadedImage input fails at the
        // cast above.
        return UploadService
                .cropFlow(null, null, imageData, sampledImage);
    }
}
