/*
 * Cancellable that a BitmapSubscriber registers on its emitter. On disposal it clears the
 * subscriber's stored request, so BitmapListener then drops any late bitmap.
 */
package il.co.eltevik.image;

import io.reactivex.rxjava3.functions.Cancellable;


class BitmapCanceller implements Cancellable {
    private final BitmapSubscriber subscriber;

    public BitmapCanceller(BitmapSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void cancel() throws Exception {
        if (subscriber.getRequest() != null) {
            subscriber
                    .setRequest(null);
        }
    }
}
