package il.co.eltevik.image;

import pn.c_2;

/**
 * Cancelling only drops the stored request. The listeners check that field, so a response arriving
 * afterwards is ignored.
 */
class RemoteImageCanceller implements c_2 {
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
