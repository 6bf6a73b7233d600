package ie.nordavex.extremepush.util;

import static android.app.Notification.EXTRA_PICTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends SdkTestSupport {

    static Message msg(String json) throws Exception {
        return ResponseParser.parseMessage(new JSONObject(json));
    }

    NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    Notification posted(int id) {
        return shadowOf(nm()).getNotification(id);
    }

    /** Posts the message and returns the channel its notification went to. */
    String channelOf(String json) throws Exception {
        Message m = msg(json);
        UrlUtils.generateNotification(app, m, null);
        return posted(Integer.parseInt(m.id)).getChannelId();
    }

    HttpServer images;

    /** The URL of a width x 4 PNG, served from a loopback image server. */
    String png(int width) throws Exception {
        if (images == null) {
            images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            images.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap.createBitmap(Integer.parseInt(path.substring(1, path.indexOf('.'))), 4, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
                exchange.close();
            });
            images.start();
        }
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/" + width + ".png";
    }

    @After
    public void stopImages() {
        if (images != null) images.stop(0);
    }

    @Test
    public void textNotificationHasItsActionsPriorityAndChannel() throws Exception {
        SharedPrefUtils.setNotificationChannelName("Offers", app);
        assertEquals(NotificationUtils.PRIORITY_CHANNEL_ID, channelOf(
                "{id:'7',title:'Hi',text:'There',actions:[{id:'3',title:'Go'}],data:{priority:'1'}}"));
        Notification n = posted(7);
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("There", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.priority);
        assertEquals("Go", n.actions[0].title);
        assertEquals(OnclickPushActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("3", shadowOf(n.actions[0].actionIntent).getSavedIntent()
                .getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm().getNotificationChannel(NotificationUtils.PRIORITY_CHANNEL_ID).getImportance());

        // A channel is made once: a later name is given only to channels made later.
        SharedPrefUtils.setNotificationChannelName("News", app);
        channelOf("{id:'8',text:'x',data:{priority:'2'}}");
        assertEquals("Offers", nm().getNotificationChannel(NotificationUtils.PRIORITY_CHANNEL_ID).getName());
        assertEquals(NotificationUtils.DEFAULT_CHANNEL_ID, channelOf("{id:'9',text:'x'}"));
        assertEquals("News", nm().getNotificationChannel(NotificationUtils.DEFAULT_CHANNEL_ID).getName());
        // A priority that is no number is posted like one with no priority.
        assertEquals(NotificationUtils.DEFAULT_CHANNEL_ID, channelOf("{id:'15',text:'x',data:{priority:'high'}}"));

        // Sound channels: a known sound has its own channel (and one for priority), others the default.
        SharedPrefUtils.setNotificationSoundChannels("{chime:'chime.mp3'}", app);
        assertEquals("chime", channelOf("{id:'10',text:'x',sound:'chime.mp3'}"));
        assertEquals("chimepriority", channelOf("{id:'11',text:'x',sound:'chime.mp3',data:{priority:'1'}}"));
        assertEquals(NotificationUtils.DEFAULT_CHANNEL_ID, channelOf("{id:'12',text:'x',sound:'bell.mp3'}"));
        // A sound named without its extension is the same raw sound.
        assertEquals("chime", channelOf("{id:'16',text:'x',sound:'chime'}"));
        assertEquals("android.resource://ie.nordavex.extremepush/raw/chime", posted(16).sound.toString());
        assertEquals("android.resource://ie.nordavex.extremepush/raw/chime",
                nm().getNotificationChannel("chimepriority").getSound().toString());

        // The app's own channels are used as they are, and the SDK makes none of them.
        SharedPrefUtils.setOwnNotificationChannel(true, app);
        SharedPrefUtils.setOwnDefaultChannel("app_main", app);
        SharedPrefUtils.setOwnPriorityChannel("app_hot", app);
        assertEquals("app_hot", channelOf("{id:'13',text:'x',sound:'chime.mp3',data:{priority:'1'}}"));
        assertEquals("app_main", channelOf("{id:'14',text:'x'}"));
        assertNull(nm().getNotificationChannel("app_hot"));
    }

    @Test
    public void imagesAreFetchedByTheJobServiceAndThePictureReposted() throws Exception {
        String picture = png(6);
        int[] jobs = new int[2];
        for (int i = 0; i < 2; i++) {
            jobs[i] = UrlUtils.image_job_id;
            UrlUtils.generateNotification(app, msg("{id:'3" + i + "',title:'Pic',text:'T',picture:'" + picture + "'}"), null);
            assertNull(posted(30 + i).extras.get(EXTRA_PICTURE));
            assertEquals(ImageHandlerJobService.class.getName(),
                    app.getSystemService(JobScheduler.class).getPendingJob(jobs[i]).getService().getClassName());
        }
        // A notification dismissed while its images load is not brought back.
        nm().cancel(30);
        for (int job : jobs) {
            JobParameters params = Shadow.newInstanceOf(JobParameters.class);
            ReflectionHelpers.setField(params, "jobId", job);
            WeakReference<JobService> service = new WeakReference<>(Robolectric.buildService(ImageHandlerJobService.class).create().get());
            assertFalse(service.get().onStartJob(params));
            // Its job done, the service may go before the images come.
            for (int i = 0; i < 9 && service.get() != null; i++) System.gc();
            assertNull(service.get());
        }
        await(() -> posted(31).extras.get(EXTRA_PICTURE) != null);
        assertEquals(6, ((Bitmap) posted(31).extras.get(EXTRA_PICTURE)).getWidth());
        assertEquals("android.app.Notification$BigPictureStyle", posted(31).extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(posted(30));
    }

    int shownWidth(Notification n) {
        ImageView image = n.bigContentView.apply(app, null).findViewById(R.id.bigPicImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void carouselPreloadsPagesAndDropsItsCacheWhenDismissed() throws Exception {
        PushServer.Device device = startRegistered();
        Message m = msg("{id:'21',title:'C',text:'T',data:{carouselImages:[{image:'" + png(5)
                + "',deeplink:'app://a'},{image:'" + png(7) + "',deeplink:'app://b'}]}}");
        UrlUtils.checkCarousel(m, null, app);
        await(() -> posted(21) != null);
        Notification n = posted(21);
        assertEquals(R.layout.xpush_sample_notification_layout, n.bigContentView.getLayoutId());
        assertEquals(5, shownWidth(n));
        assertEquals("app://a", ((Message) shadowOf(n.contentIntent).getSavedIntent()
                .getSerializableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")).deeplink);
        String cache = app.getFilesDir().getPath() + UrlUtils.carouselImageFile;
        assertEquals(2, UrlUtils.readFileAsJson(cache).getJSONObject("21").length());
        // A carousel with no images is posted at once and leaves the other messages' images cached.
        UrlUtils.checkCarousel(msg("{id:'22',text:'E',data:{carouselImages:[]}}"), null, app);
        assertNotNull(posted(22));
        assertEquals(2, UrlUtils.readFileAsJson(cache).getJSONObject("21").length());

        // The index wraps around both ways.
        UrlUtils.currentIndexes.put("21", -1);
        assertEquals("app://b", UrlUtils.setCarouselDeeplink(m).deeplink);
        assertEquals(7, shownWidth(UrlUtils.handleCarousel(m, n, app)));
        UrlUtils.currentIndexes.put("21", 2);
        assertEquals("app://a", UrlUtils.setCarouselDeeplink(m).deeplink);
        assertEquals(5, shownWidth(UrlUtils.handleCarousel(m, n, app)));
        assertEquals(0, (int) UrlUtils.currentIndexes.get("21"));

        n.deleteIntent.send();
        await(() -> device.actions.size() == 1);
        Map<String, Object> close = device.actions.get(0);
        assertEquals("21", close.get("action_id"));
        assertEquals(1L, close.get("close"));
        assertFalse(UrlUtils.readFileAsJson(cache).has("21"));
        assertFalse(UrlUtils.currentIndexes.containsKey("21"));
    }
}
