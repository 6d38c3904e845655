/*
 * Service that turns a push intent into a system notification. Each start command reads the
 * intent's extras; if an image URL is present it downloads the bitmap on an I/O thread and posts a
 * big-picture notification back on the main thread, otherwise, or when the download fails, it
 * posts a big-text one at once. Posting builds a tap intent that reopens MainActivity with the
 * push's extras, then stops the service. The pending download is held in a field so onDestroy can
 * cancel it.
 */
package il.co.eltevik.lupagroupa.analytics.localytics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class responsible for rendering a Rich Push notification.
 */
public class LocalyticsRichPushService extends Service
{
    /**
     * Extra keys read from the push intent; a missing or empty title falls back to the app name.
     */
    private static final String JSON_KEY_TITLE = "ll_title";
    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * JSON tuple to be placed into a push campaign to specify an image url to be used with the push.
     * ***This key should not be present if no image is to be used***
     */
    private static final String JSON_KEY_IMAGE_URL = "image_url";

    /**
     * Non-null only while a download is in flight; each new start command with an image replaces
     * it.
     */
    private Disposable imageSubscription;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        handleIntent(intent);

        // If the process is killed, the system does not recreate the service for this command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Start-only service; binding is refused.
        return null;
    }

    // loads the image to be used with the Rich Push and then calls postNotification() to display the push
    private void handleIntent(final Intent intent)
    {
        final String imageURLString = intent.getStringExtra(JSON_KEY_IMAGE_URL);

        // isEmpty treats both a missing extra and an empty string as no image.
        if (!TextUtils.isEmpty(imageURLString))
        {
            imageSubscription = loadBitmap(imageURLString)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>()
                    {
                        @Override
                        public void accept(final Bitmap bitmap) throws Exception
                        {
                            // Cleared first so onDestroy, reached through the stopSelf in
                            // postNotification, has nothing left to dispose.
                            imageSubscription = null;
                            postNotification(intent, bitmap);
                        }
                    }, new Consumer<Throwable>()
                    {
                        @Override
                        public void accept(final Throwable throwable) throws Exception
                        {
                            imageSubscription = null;
                            // A failed download still yields a notification, just without the
                            // picture.
                            postNotification(intent, null);
                            Log.e("LocalyticsPushService", "error while loading image from network: " + throwable.getMessage(), throwable);
                        }
                    });
        }
        else
        {
            // display a basic Rich Push without an image
            postNotification(intent, null);
        }
    }

    // renders and posts a notification into the device's Notification Center
    private void postNotification(final Intent intent, final Bitmap bitmap)
    {
        final Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtras(intent);
        // Fixed request code 100 with FLAG_UPDATE_CURRENT means each new push rewrites the extras
        // of the same pending intent, and FLAG_ONE_SHOT lets it fire only once.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 100, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        final String defaultTitle = getString(R.string.app_name);
        String title = intent.getStringExtra(JSON_KEY_TITLE);
        if (TextUtils.isEmpty(title))
        {
            title = defaultTitle;
        }
        final String message = intent.getStringExtra(JSON_KEY_MESSAGE);

        final NotificationCompat.Builder bb = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(3)
                .setContentIntent(resultPendingIntent);

        // With a picture the message becomes the summary under it; without one the message is
        // shown as expandable big text.
        if (bitmap != null)
        {
            final NotificationCompat.BigPictureStyle richPush = new NotificationCompat.BigPictureStyle();
            richPush.bigPicture(bitmap);
            richPush.setSummaryText(message);
            bb.setStyle(richPush);
        }
        else
        {
            final NotificationCompat.BigTextStyle bigTextRichPush = new NotificationCompat.BigTextStyle();
            bigTextRichPush.bigText(message);
            bb.setStyle(bigTextRichPush);
        }

        final String actionCategory = intent.getStringExtra("action_category");
        if (!TextUtils.isEmpty(actionCategory))
        {
            switch (actionCategory)
            {
                case "product":
                    break;

                default:
                    break;
            }
            Log.v("LocalyticsPushService", "do nothing for actionCategory - " + actionCategory);
        }

        final NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1001, so each push replaces the notification posted before it instead of
        // stacking.
        mNotificationManager.notify(1001, bb.build());

        // we are done processing our Rich Push intent, so we terminate
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (imageSubscription != null)
        {
            // Disposing stops delivery, so no notification is posted from a service already
            // destroyed.
            imageSubscription.dispose();
            imageSubscription = null;
        }
        super.onDestroy();
    }

    private Observable<Bitmap> loadBitmap(final String url)
    {
        // Cold observable: nothing is fetched until handleIntent subscribes, and subscribeOn moves
        // the network work to the I/O scheduler.
        return Observable.create(new ObservableOnSubscribe<Bitmap>()
        {
            @Override
            public void subscribe(final ObservableEmitter<Bitmap> emitter) throws Exception
            {
                // Exceptions thrown here, from a bad URL or failed connection, reach the
                // subscriber's error consumer.
                URL myFileUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
                try
                {
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    try
                    {
                        emitter.onNext(BitmapFactory.decodeStream(is));
                    }
                    finally
                    {
                        // Both finally blocks close the stream and disconnect even when decoding
                        // or reading throws.
                        is.close();
                    }
                    // Completes after the single bitmap, so the stream emits at most one item.
                    emitter.onComplete();
                }
                finally
                {
                    conn.disconnect();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

}
