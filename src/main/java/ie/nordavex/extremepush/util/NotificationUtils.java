package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/**
 * Puts notifications on a channel (API 26 and up): the SDK's default or priority channel, a sound
 * channel, or the app's own channel.
 */
public class NotificationUtils {

    private static final String TAG = "NotificationUtils";
    public static final String DEFAULT_CHANNEL_ID = "xpush_default_channel";
    public static final String PRIORITY_CHANNEL_ID = "xpush_priority_channel";
    private static final String PRIORITY_SUFFIX = "priority";
    private static final String FALLBACK_CHANNEL_NAME = "Notifications";

    /**
     * An empty channel selects the SDK's default channel, or its priority channel when priority
     * is not 0. With the app's own channels on, a given channel id is used as it is. Any other
     * channel is a sound channel ("chime", or "chimepriority" with a priority) whose sound is the
     * app's raw resource of that name. Channels the SDK makes are created only once.
     */
    @TargetApi(26)
    public static NotificationCompat.Builder addChannelToNotification(Context context, NotificationCompat.Builder builder, String channel, int priority) {
        if (TextUtils.isEmpty(channel)) {
            // Any non-zero priority, negative included, selects the priority channel, which is
            // created with high importance.
            channel = priority != 0 ? PRIORITY_CHANNEL_ID : DEFAULT_CHANNEL_ID;
            createChannel(context, channel, priority, null);
        } else if (!SharedPrefUtils.getOwnNotificationChannel(context)) {
            String sound = channel;
            // The suffix is stripped only with a priority: "chimepriority" with priority 1 plays
            // raw "chime", but with priority 0 the sound sought is "chimepriority".
            if (priority != 0 && sound.endsWith(PRIORITY_SUFFIX)) {
                sound = sound.substring(0, sound.length() - PRIORITY_SUFFIX.length());
            }
            // The id keeps its suffix, so the plain and priority forms of one sound are separate
            // channels with their own importance.
            createChannel(context, channel, priority, sound);
        }
        // Set in every case, including an app channel that was not created here.
        builder.setChannelId(channel);
        return builder;
    }

    @TargetApi(26)
    private static void createChannel(Context context, String id, int priority, String sound) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel's importance and sound cannot be changed by the app once it exists, so a later
        // change of name, badge setting or sound never reaches an existing id.
        if (manager.getNotificationChannel(id) != null) {
            return;
        }
        String name = SharedPrefUtils.getNotificationChannelName(context);
        if (TextUtils.isEmpty(name)) {
            name = FALLBACK_CHANNEL_NAME;
        }
        NotificationChannel notificationChannel = new NotificationChannel(id, name,
                priority != 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(SharedPrefUtils.getNotificationBadgeEnabled(context));
        if (sound != null) {
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound);
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        }
        manager.createNotificationChannel(notificationChannel);
        LogEventsUtils.sendLogTextMessage(TAG, "Created notification channel " + id);
    }
}
