package il.co.eltevik.lupagroupa.analytics.localytics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.z;
import android.text.TextUtils;
import android.util.Log;

import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.rx.ObservableFactory;

import io.reactivex.a.b.a_2;
import io.reactivex.c.e;
import io.reactivex.disposables.b;
import io.reactivex.h;
import io.reactivex.i;
import io.reactivex.j;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class responsible for rendering a Rich Push notification.
 */
public class LocalyticsRichPushService extends Service
{
    private static final String JSON_KEY_TITLE = "ll_title";
    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * JSON tuple to be placed into a push campaign to specify an image url to be used with the push.
     * ***This key should not be present if no image is to be used***
     */
    private static final String JSON_KEY_IMAGE_URL = "image_url";

    private b imageSubscription;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        handleIntent(intent);

        // The system does not recreate this service after a kill, so a restart never reaches
        // handleIntent with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    // loads the image to be used with the Rich Push and then calls postNotification() to display the push
    private void handleIntent(final Intent intent)
    {
        // A missing or empty URL skips loading and posts a text-only notification straight away.
        final String imageURLString = intent.getStringExtra(JSON_KEY_IMAGE_URL);

        if (!TextUtils.isEmpty(imageURLString))
        {
            imageSubscription = loadBitmap(imageURLString)
                    .a(a_2.a())
                    .a(new e<Bitmap>()
                    {
                        @Override
                        public void a(final Bitmap bitmap) throws Exception
                        {
                            // Cleared before posting because postNotification calls stopSelf, and
                            // onDestroy must then find no pending subscription.
                            imageSubscription = null;
                            postNotification(intent, bitmap);
                        }
                    }, new e<Throwable>()
                    {
                        @Override
                        public void a(final Throwable throwable) throws Exception
                        {
                            imageSubscription = null;
                            // A failed image download still posts the notification, just without a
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
        // All extras of the push are forwarded to MainActivity; FLAG_ONE_SHOT lets the pending
        // intent fire only once.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 100, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        final String defaultTitle = getString(R.string.app_name);
        String title = intent.getStringExtra(JSON_KEY_TITLE);
        // A missing or empty title falls back to the app name.
        if (TextUtils.isEmpty(title))
        {
            title = defaultTitle;
        }
        final String message = intent.getStringExtra(JSON_KEY_MESSAGE);

        final z.d bb = new z.d(this)
                .a(R.drawable.notification_icon)
                .a(title)
                .b(message)
                .a(true)
                .b(3)
                .a(resultPendingIntent);

        // With a bitmap the message is attached alongside the image; otherwise a second style
        // object carries the message alone.
        if (bitmap != null)
        {
            final z.b richPush = new z.b();
            richPush.a(bitmap);
            richPush.a(message);
            bb.a(richPush);
        }
        else
        {
            final z.c bigTextRichPush = new z.c();
            bigTextRichPush.a(message);
            bb.a(bigTextRichPush);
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
        // The fixed id 1001 means a newer push replaces any earlier one still showing.
        mNotificationManager.notify(1001, bb.a());

        // we are done processing our Rich Push intent, so we terminate
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        // Null when no image was requested or when either callback has already run.
        if (imageSubscription != null)
        {
            imageSubscription.c();
            imageSubscription = null;
        }
        super.onDestroy();
    }

    private h<Bitmap> loadBitmap(final String url)
    {
        return ObservableFactory.create(new j<Bitmap>()
        {
            @Override
            public void a(final i<Bitmap> emitter) throws Exception
            {
                URL myFileUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                emitter.a(BitmapFactory.decodeStream(is));
                emitter.a();
            }
        }).b(io.reactivex.g.a_2.b());
    }

}
