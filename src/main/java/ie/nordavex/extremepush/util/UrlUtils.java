/*
 * Builds and posts Android notifications for push messages, and opens message URLs in a browser, a
 * web view or as a deep link. Messages with carousel images pass through checkCarousel and
 * preloadImages. Those download each image in turn with BitmapFromURL, store them as Base64 PNG
 * strings in a JSON file under the app's files directory, and then call generateNotification.
 * generateNotification fills a NotificationCompat.Builder and posts it through postNotification,
 * either directly or together with image handling. postNotification picks a channel, sound and
 * delete intent, and swaps in the carousel layout via handleCarousel. The static maps
 * currentIndexes and largeIcons and the counters uniquePendingId and image_job_id are mutable
 * state shared across all these calls.
 */
package ie.nordavex.extremepush.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.ui.WebViewActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    private static final String TAG = "UrlUtils";
    /**
     * Action of the broadcast sent when a posted notification is dismissed; postNotification sets
     * it on the delete intent.
     */
    public static final String deleteIntentAction = "ie.nordavex.extremepush.NOTIFICATION_CLEARED";
    /**
     * Appended directly to the files directory path; the file holds one JSON object that maps each
     * message id to an object mapping an index string to a Base64 image.
     */
    public static final String carouselImageFile = "ie.nordavex.extremepush.CAROUSEL_IMAGES.json";
    /**
     * Carousel index currently shown per message id; preloadImages sets it to 0 and handleCarousel
     * stores the wrapped value.
     */
    public static HashMap<String, Integer> currentIndexes = new HashMap<String, Integer>();
    /**
     * Base64 PNG of each message's large icon by message id, filled by checkCarousel and cleared
     * by removeImagesFromFile.
     */
    public static HashMap<String, String> largeIcons = new HashMap<String, String>();
    /**
     * Added to the numeric message id to form the content PendingIntent request code, then
     * incremented, so message 42 gets codes 42, 43 and so on across successive notifications.
     */
    public static int uniquePendingId = 0;
    /** JobService data**/
    public static HashMap<Integer, ImageHandlerJob> imageJobData;
    public static boolean imageJobPending = false;
    /**
     * Next JobScheduler job id; generateNotification takes the current value and increments it, so
     * each scheduled job and its imageJobData entry share a fresh id.
     */
    public static int image_job_id = 1;

    /**
     * Any exception from parsing the URL or starting the activity, such as no app that handles it,
     * is logged and swallowed. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void openUrlInBrowser(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Unable to open URL");
        }
    }

    /**
     * Passes the URL to WebViewActivity as the extras_url extra; exceptions from startActivity
     * reach the caller.
     */
    public static void openUrlInWebView(Context context, String url) {
        Intent webviewIntent = new Intent(context, WebViewActivity
                .class).putExtra("extras_url", url);
        context.startActivity(webviewIntent);
    }

    /**
     * Relies on PushConnector.mPushConnector being set before this call.
     */
    public static void openUrlAsDeepLink(Context context, String url) {
        LogEventsUtils.sendLogTextMessage(TAG, "Handle as deeplink");
        PushConnector.mPushConnector.handleDeeplink(url);
    }

    /**
     * Never returns null: a missing file, a read error or invalid JSON all give an empty
     * JSONObject.
     */
    public static JSONObject readFileAsJson(String path) {
        JSONObject parsed = new JSONObject();
        String output = "";

        //read file from storage
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    output += line;
                }
            } catch (Exception err) {
                LogEventsUtils.sendLogErrorMessage(TAG, "error reading json from file");
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    //ignore...
                }
            }
            //convert to JSONObject
            try {
                // If reading failed partway, output holds only the lines read so far, and a parse
                // failure leaves parsed empty.
                parsed = new JSONObject(output);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }

    /**
     * A message whose data has carouselImages is preloaded before it is notified; other messages
     * are notified at once. carouselIndex defaults to "0" when absent. When message.icon is set,
     * the icon is downloaded first and its Base64 string, or null on failure, goes into largeIcons
     * before preloading starts at index 0.
     */
    public static void checkCarousel(final Message message, final Intent intent, final Context context) {
        if (message.data.containsKey("carouselImages")) {
            if (!message.data.containsKey("carouselIndex")) {
                message.data.put("carouselIndex", "0");
            }
            if (message.icon != null) {
                new BitmapFromURL(message.icon) {
                    @Override
                    protected void onPostExecute(String img) {
                        super.onPostExecute(img);
                        UrlUtils.largeIcons.put(message.id, img);
                        UrlUtils.preloadImages(message, intent, context, 0, null);
                    }
                }.execute();
            } else {
                UrlUtils.preloadImages(message, intent, context, 0, null);
            }
        } else {
            UrlUtils.generateNotification(context, message, intent);
        }
    }

    /**
     * Downloads the image at startIndex, adds it to carouselFinal under the message id and that
     * index, and calls itself for the next index from the download callback, so images load one at
     * a time in order. With three images, indexes 0, 1 and 2 are fetched. After index 2, nextIndex
     * is 3, so the JSON is written to the file and the notification is generated. The first call
     * passes null to read the file, and later calls pass the object along.
     */
    private static void preloadImages(final Message message, final Intent intent, final Context context, final int startIndex, JSONObject carousel) {
        try {
            //Get existing data from file
            final JSONObject carouselFinal;
            // The file must be read before the FileOutputStream is opened after the last image,
            // because opening the stream truncates it.
            if(carousel==null) {
                carouselFinal = UrlUtils.readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);
            } else {
                carouselFinal = carousel;
            }
            //Check if image file exists, otherwise create it
            File file = new File(context.getFilesDir().getPath() + carouselImageFile);
            // Created empty when absent, which readFileAsJson turns into an empty object on a
            // later read.
            if(!file.exists())
            {
                file.createNewFile();
            }
            // carouselImages is a JSON array string whose entries need an image key here and a
            // deeplink key in setCarouselDeeplink.
            final JSONArray images = new JSONArray(message.data.get("carouselImages"));
            // An empty array notifies straight away without writing the file.
            if(startIndex<images.length()) {
                JSONObject jObject = images.getJSONObject(startIndex);
                new BitmapFromURL(jObject.getString("image")) {
                    @Override
                    protected void onPostExecute(String img) {
                        super.onPostExecute(img);
                        // Set to 0 on each image callback, so the carousel opens on the first
                        // image.
                        UrlUtils.currentIndexes.put(message.id, 0);
                        JSONObject carouselObj = new JSONObject();
                        int nextIndex = startIndex;
                        try {
                            if (carouselFinal.has(message.id)) {
                                carouselObj = carouselFinal.getJSONObject(message.id);
                            }
                            // The key is the index as a string, e.g. "0" or "1"; if the download
                            // failed, img is null, and JSONObject.put with a null value removes
                            // that key.
                            carouselObj.put("" + nextIndex, img);
                            carouselFinal.put(message.id, carouselObj);
                            nextIndex++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(nextIndex < images.length()) {
                            preloadImages(message, intent, context, nextIndex, carouselFinal);
                        } else {
                            try {
                                // Opening the stream truncates the file, so the whole object is
                                // rewritten, including other messages' entries read earlier.
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(carouselFinal.toString().getBytes());
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            //Finishing actions after all preloading done
                            //Set the deeplink of the current image before notifying
                            Message updatedMessage = setCarouselDeeplink(message);
                            UrlUtils.generateNotification(context, updatedMessage, intent);
                        }
                    }
                }.execute();
            } else {
                UrlUtils.generateNotification(context, message, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UrlUtils.generateNotification(context, message, intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is rewritten and the cached large icon dropped only when the file holds an entry
     * for this message id; otherwise nothing changes.
     */
    public static void removeImagesFromFile(Context context, Message message) {
        //Get existing data from file
        JSONObject carousel = UrlUtils.readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);
        if(carousel.has(message.id)) {
            carousel.remove(message.id);
            try {
                if(largeIcons.containsKey(message.id)) {
                    largeIcons.remove(message.id);
                }
                //overwrite file with the remaining data
                File file = new File(context.getFilesDir().getPath() + carouselImageFile);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(carousel.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            } catch (IOException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            }
        }
    }

    /**
     * Posts with sound allowed.
     */
    public static void generateNotification(Context context, Message message, Intent intent) {
        generateNotification(context, message, intent, false);
    }

    /**
     * Drops a message with neither text nor title. It posts directly when the message has no icon,
     * picture or wearBackground; otherwise the builder goes through image handling.
     */
    public static void generateNotification(Context context, Message message, Intent intent, boolean suppressSound) {
        if (TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
            return;
        }

        // Starts from the app's launcher icon. A stored icon name overrides it when it resolves as
        // a drawable, else as a mipmap, and the same name is also looked up as a color resource,
        // with -1 meaning none.
        int icon = context.getApplicationContext().getApplicationInfo().icon;
        int color = -1;
        Resources res = context.getResources();

        if(SharedPrefUtils.getIcon(context) != null) {
            //check if drawable or mipmap
            int key = res.getIdentifier(SharedPrefUtils.getIcon(context), "drawable", context.getPackageName());
            if(key==0) {
                key = res.getIdentifier(SharedPrefUtils.getIcon(context), "mipmap", context.getPackageName());
            }
            if(key!=0) {
                icon = key;
            }
            int id = res.getIdentifier(SharedPrefUtils.getIcon(context), "color", context.getPackageName());
            if (id!=0) {
                color =  res.getColor(id);
            }
        }

        // Without a message title, the app_name string is used; if the lookup yields id 0, getText
        // throws Resources.NotFoundException, which is caught and leaves the title empty.
        CharSequence title = "";

        if(!TextUtils.isEmpty(message.title)){
            title = message.title;
        } else {
            try {
                int id = res.getIdentifier("app_name", "string", context.getPackageName());
                title = res.getText(id);
            } catch (RuntimeException error) {
                LogEventsUtils.sendLogErrorMessage(TAG, error);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message.text)
                .setAutoCancel(true);

        if(color!=-1) {
            builder.setColor(color);
        }

        Intent contentIntent = new Intent(context, OnclickPushActivity.class);
        // The action keeps the PendingIntents of two messages apart when their request codes meet.
        contentIntent.setAction(message.id);
        contentIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        // Integer.parseInt needs a numeric message id, and a non-numeric id throws
        // NumberFormatException out of this method.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(message.id) + uniquePendingId, contentIntent, PendingIntent.FLAG_IMMUTABLE);
        uniquePendingId++;
        builder.setContentIntent(resultPendingIntent);

        if (message.actions != null && !message.actions.isEmpty()) {
            for (MessageAction action : message.actions) {
                Intent clickIntent = new Intent(context, OnclickPushActivity.class);
                //set unique action to ensure pending intent isn't reused
                clickIntent.setAction(message.id+action.id);
                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                // Carries the tapped button's action id alongside the message.
                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action.id);
                // Every button uses the message id as request code; the distinct action keeps
                // their intents apart, and FLAG_CANCEL_CURRENT replaces an earlier intent with the
                // same action.
                PendingIntent clickPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(message.id), clickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.xpush_no_image, action.title, clickPendingIntent);
            }
        }

        builder.setAutoCancel(true);

        // The priority value must parse as an integer; a bad value is logged and the default
        // priority kept.
        if(message.data.containsKey("priority")) {
            try {
                builder.setPriority(Integer.parseInt(message.data.get("priority")));
            } catch (NumberFormatException e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Error parsing notification priority level");
            }
        }

        // Text-only messages get big-text style and, when a wear background name is stored, that
        // resource resolved as a drawable first, then a mipmap.
        if (message.icon == null && message.picture == null && !message.data.containsKey("wearBackground")) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                    .bigText(message.text);
            builder.setStyle(bigStyle);
            if(SharedPrefUtils.getWearNotificationBackground(context) != null) {
                //check if drawable or mipmap
                int res_id = res.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "drawable", context.getPackageName());
                if(res_id==0) {
                    res_id = res.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "mipmap", context.getPackageName());
                }
                if(res_id!=0) {
                    Bitmap background = BitmapFactory.decodeResource(res, res_id);
                    if(background!=null) {
                        builder.extend(new NotificationCompat.WearableExtender()
                                .setBackground(background));
                    }
                }
            }
            postNotification(builder, message, context, intent, suppressSound);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // use JobService to handle image downloading
            int jobId = image_job_id++;
            if(imageJobData==null) {
                imageJobData = new HashMap<>();
            }
            imageJobData.put(jobId, new ImageHandlerJob(builder, message, intent, suppressSound));

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo myJobInfo = new JobInfo.Builder(jobId, new ComponentName(context, ImageHandlerJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(myJobInfo);
            postNotification(builder, message, context, intent, suppressSound);
        } else {
            // Below API 23 the image handler runs directly, and nothing is posted here.
            ImageHandlerJob imageHandler = new ImageHandlerJob(builder, message, intent, suppressSound);
            ImageHandlerJob.handleNotificationImage(imageHandler, context);
        }
    }

    /**
     * Replaces the expanded view with the carousel layout, showing the stored image at the
     * message's current index. Indexes wrap: with 4 stored images, -1 becomes 3 and 4 becomes 0.
     * Any failure, such as no stored index (unboxing null) or no file entry for the id, is
     * swallowed and the notification is returned unchanged.
     */
    public static Notification handleCarousel(Message message, Notification builderNoti, Context context) {
        try {
            JSONObject carouselData = readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);
            int newIndex = currentIndexes.get(message.id);
            JSONObject carousel = carouselData.getJSONObject(message.id);
            //wrap the index around the available images
            if (newIndex < 0) {
                newIndex = carousel.names().length() - 1;
            }
            if (newIndex >= carousel.names().length()) {
                newIndex = 0;
            }
            currentIndexes.put(message.id, newIndex);
            //create custom layout for the notification
            RemoteViews notificationView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.xpush_sample_notification_layout);
            setListeners(context, notificationView, message);
            // Carousel images are decoded with DEFAULT flags and the large icon with NO_WRAP; both
            // were encoded NO_WRAP by BitmapFromURL.
            setBitmap(notificationView, R.id.bigPicImage, Base64.decode(carousel.getString("" + newIndex).getBytes(), Base64.DEFAULT));
            notificationView.setTextViewText(R.id.notificationTitle, message.title);
            notificationView.setTextViewText(R.id.notificationText, message.text);
            if (largeIcons.containsKey(message.id)) {
                byte[] decodedString = Base64.decode(largeIcons.get(message.id), Base64.NO_WRAP);
                Bitmap icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                notificationView.setImageViewBitmap(R.id.iconview, icon);
            } else {
                notificationView.setImageViewResource(R.id.iconview, context.getApplicationContext().getApplicationInfo().icon);
            }
            builderNoti.bigContentView = notificationView;
        } catch (Exception error) {
        }
        return builderNoti;
    }

    /**
     * On API 26 and up, chooses a channel. It then builds the notification, applies the carousel
     * layout, sound and delete intent, and notifies under the numeric message id, so a later post
     * with the same id replaces this one.
     */
    public static void postNotification(NotificationCompat.Builder builder, Message message, Context context, Intent intent, boolean suppressSound) {
        //sort out notification channel
        //Below API 26, no channel is set
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 0 means no priority; any non-zero parsed value picks a priority channel.
            int priorityLevel = 0;
            if(message.data.containsKey("priority")) {
                try {
                    priorityLevel = Integer.parseInt(message.data.get("priority"));
                } catch (NumberFormatException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Error parsing notification priority level");
                }
            }
            // The badge count is zeroed when badges are turned off in preferences.
            if(!SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                builder.setNumber(0);
            }
            // Stays empty when neither the app's own channels nor a matching sound channel apply,
            // and is passed that way to addChannelToNotification.
            String channel = "";
            //Each notification has a channel assigned based on specific conditions
            if(SharedPrefUtils.getOwnNotificationChannel(context)) {
                if(priorityLevel == 0) {
                    channel = SharedPrefUtils.getOwnDefaultChannel(context);
                } else {
                    channel = SharedPrefUtils.getOwnPriorityChannel(context);
                }
            } else {
                if(message.sound != null && !message.sound.equals("")) {
                    //Is the provided sound an available sound channel?
                    try {
                        if (SharedPrefUtils.getNotificationSoundChannels(context) != null) {
                            JSONObject soundChannels = new JSONObject(SharedPrefUtils.getNotificationSoundChannels(context));
                            // A sound such as "chime.mp3" maps to channel "chime", or
                            // "chimepriority" when a priority is set.
                            channel = soundName(message.sound);
                            // Sound channels are keyed by the sound's base name; a name not listed
                            // falls back to the empty channel.
                            if(soundChannels.has(channel)) {
                                if(priorityLevel != 0) {
                                    channel = channel +"priority";
                                }
                            } else {
                                channel = "";
                            }
                        }
                    } catch (JSONException err) {
                        channel = "";
                    }
                }
            }
            builder = NotificationUtils.addChannelToNotification(context, builder, channel, priorityLevel);
        }
        // Later notify calls for a notification that is still showing update it without alerting
        // again.
        builder.setOnlyAlertOnce(true);
        Notification builderNoti = builder.build();
        //if carousel images are available replace layout
        if (message.data.containsKey("carouselImages")) {
            builderNoti = handleCarousel(message, builderNoti, context);
        }
        if(!suppressSound){
            if (message.sound == null || message.sound.equals("") || message.sound.equals("default")) {
                builderNoti.defaults |= Notification.DEFAULT_SOUND;
            } else if (!message.sound.equals("silent")) {
                String sound_file = soundName(message.sound);
                String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound_file;
                builderNoti.sound = Uri.parse(uri);
            } //sound is "silent" so don't make noise!
        }

        Intent cancelIntent = new Intent(context, CoreBroadcastReceiver.class);
        cancelIntent.setAction(UrlUtils.deleteIntentAction);
        cancelIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        // Dismissal broadcasts the message to CoreBroadcastReceiver, with the message id as
        // request code.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(message.id), cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        builderNoti.deleteIntent = cancelPendingIntent;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(Integer.parseInt(message.id), builderNoti);
    }

    /**
     * The sound's name without its extension, which names both its channel and its raw resource.
     * A sound with no dot is taken whole.
     */
    private static String soundName(String sound) {
        // The cut is at the last dot, so "a.b.wav" gives "a.b".
        return sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
    }

    /**
     * Sets message.deeplink from the carousel entry at the message's current index, wrapped
     * against the array length; with no stored index the message is returned unchanged. A missing
     * deeplink key is caught and leaves deeplink as it was. The same object is changed and
     * returned.
     */
    public static Message setCarouselDeeplink(Message message) {
        try {
            JSONArray carousel = new JSONArray(message.data.get("carouselImages"));
            //set the deeplink of the current image on the message
            if (UrlUtils.currentIndexes.containsKey(message.id)) {
                int newIndex = UrlUtils.currentIndexes.get(message.id);
                if (newIndex < 0) {
                    newIndex = carousel.length() - 1;
                } else if (newIndex >= carousel.length()) {
                    newIndex = 0;
                }
                JSONObject currentImage = carousel.getJSONObject(newIndex);
                message.deeplink = currentImage.getString("deeplink");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Undecodable bytes give a null bitmap, which is still set on the view.
     */
    private static void setBitmap(RemoteViews views, int image, byte[] imgString) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        Bitmap pic = BitmapFactory.decodeByteArray(imgString, 0, imgString.length);
        views.setImageViewBitmap(image, pic);
    }

    //no listeners are attached to the carousel layout here
    public static void setListeners(Context context, RemoteViews view, Message message) {}

    /**
     * Downloads an image on a background thread and returns it as a NO_WRAP Base64 PNG string. It
     * returns null for an empty URL, an undecodable response or an IOException. Callers receive
     * the result in onPostExecute on the main thread.
     */
    public static class BitmapFromURL extends AsyncTask<Void, Void, String> {

        private String urlString;

        public BitmapFromURL(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!TextUtils.isEmpty(urlString)) {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    Bitmap decodedImage = BitmapFactory.decodeStream(connection.getInputStream());
                    connection.disconnect();
                    if (decodedImage == null) {
                        return null;
                    }
                    // PNG is lossless, so the quality value of 100 has no effect and only the
                    // format matters.
                    decodedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                } catch (IOException error) {
                    LogEventsUtils.sendLogErrorMessage(TAG, error.getMessage());
                }
            }
            return null;
        }
    }
}
