package il.co.eltevik.image;

import pn.c_2;

/**
 * Same contract as RemoteImageCanceller: clearing the request makes BitmapListener drop any later
 * response.
 */
class BitmapCanceller implements c_2 {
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
