/*
 * Cancellable that a RemoteImageSubscriber registers on its emitter. On disposal it clears the
 * stored request, so RemoteImageListener drops any later response.
 */
package il.co.eltevik.image;

import io.reactivex.rxjava3.functions.Cancellable;


class RemoteImageCanceller implements Cancellable {
    private final RemoteImageSubscriber subscriber;

    public RemoteImageCanceller(RemoteImageSubscriber subscriber) {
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
