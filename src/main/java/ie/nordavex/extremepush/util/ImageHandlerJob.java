/*
 * Adds downloaded images to a notification and then posts it. ImageHandlerJob bundles the builder,
 * message, intent and carousel flag. handleNotificationImage hands these to an AsyncTask that
 * fetches the icon, the big picture and the wearable background over HTTP off the main thread.
 * Back on the main thread, it applies whichever images arrived to the builder and posts the
 * notification through UrlUtils.postNotification. On Android M and later it posts only if a
 * notification with the message's id is still active.
 */
package ie.nordavex.extremepush.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHandlerJob {
    public static final String TAG = "ImageHandlerJob";
    public NotificationCompat.Builder mBuilder;
    public Message mMessage;
    public Intent mIntent;
    public boolean mCarouselNav = false;

    public ImageHandlerJob(NotificationCompat.Builder builder, Message message, Intent intent, boolean carouselNav) {
        mBuilder = builder;
        mMessage = message;
        mIntent = intent;
        mCarouselNav = carouselNav;
    }

    public static void handleNotificationImage(ImageHandlerJob job, Context context) {
        // Starts the download task at once; the caller gets no result back.
        new NotificationImageHandler(job, context).execute();
    }

    public static class NotificationImageHandler extends AsyncTask<Void, Void, Bitmap> {
        private NotificationCompat.Builder mBuilder;
        private Message mMessage;
        private Bitmap mIcon, mPicture, mWearableBackground;
        /**
         * Held weakly so a pending download does not keep the context alive; get() may return null
         * by the time onPostExecute runs.
         */
        private WeakReference<Context> mContextHolder;
        private Intent mIntent;
        private boolean mCarouselNav = false;


        public NotificationImageHandler(ImageHandlerJob job, Context context) {
            mBuilder = job.mBuilder;
            mMessage = job.mMessage;
            mContextHolder = new WeakReference<>(context);
            mIntent = job.mIntent;
            mCarouselNav = job.mCarouselNav;
        }

        private Bitmap getImage(String imgUrl) {
            // A null or empty URL returns null without a request. An IOException is logged and
            // also gives null, as does data that BitmapFactory cannot decode.
            if (!TextUtils.isEmpty(imgUrl)) {

                try {
                    URL url = new URL(imgUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                    return bitmap;
                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                    return null;
                }
            } else return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the context has been collected, checkNotificationExists hits its null-pointer
                // catch and returns false, so nothing is posted.
                if (mContextHolder == null || !checkNotificationExists(mContextHolder.get(), mMessage)) {
                    return;
                }
            }

            if (mIcon != null) {
                mBuilder.setLargeIcon(mIcon);
            }
            // With a picture, the message text becomes the summary under it; otherwise the text is
            // shown as expanded big text.
            if (mPicture != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mPicture).setSummaryText(mMessage.text));
            } else
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage.text));

            if (mWearableBackground != null) {
                NotificationCompat.WearableExtender wearableBackground = new NotificationCompat.WearableExtender().setBackground(mWearableBackground);
                mBuilder.extend(wearableBackground);
            }
            UrlUtils.postNotification(mBuilder, mMessage, mContextHolder.get(), mIntent, mCarouselNav);

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The three downloads run one after another. Results go into fields rather than into
            // the return value, and onPostExecute ignores its argument. message.data must be
            // non-null.
            mIcon = getImage(mMessage.icon);
            mPicture = getImage(mMessage.picture);
            mWearableBackground = getImage(mMessage.data.get("wearBackground"));
            return null;
        }
    }

    public static boolean checkNotificationExists(Context context, Message message) {
        try {
            // getSystemService(Class) exists from API 23 on, which matches the M check in
            // onPostExecute. A null context or manager is caught as NullPointerException and
            // reported as not found.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification activeNotification : activeNotifications) {
                // message.id is parsed as a decimal int and compared with each active
                // notification's id.
                if (activeNotification.getId() == Integer.parseInt(message.id)) {
                    return true;
                }
            }
        } catch (NullPointerException ex) {
            return false;
        }
        return false;
    }
}
