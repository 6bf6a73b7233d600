/*
 * Queues outgoing SDK requests as task objects and runs them one after another on a single
 * background HandlerThread. The requests cover tags, impressions, events, actions, inbox,
 * locations, beacons, users and device updates, and each task builds a response handler and calls
 * XtremeRestClient or, for geo and beacon data when a stored preference says so, FCMSender. Public
 * methods wrap their arguments in a TaskObject, offer it to mQueue and post mRunnable, which
 * drains the queue only while mRegistered is true. init creates the tag and impression HitStrategy
 * objects and configures the REST client; when no server device id is stored, it marks the manager
 * unregistered and starts server registration, so queued tasks wait until setRegistered(true).
 * Device updates pass first through deviceUpdateQueue and are handed to mQueue only when no update
 * is marked ongoing, while failed tag and impression bundles put their items back into the
 * strategy.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import static ie.nordavex.extremepush.util.FingerPrintManager.getChangedFields;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogErrorMessage;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;
import static ie.nordavex.extremepush.util.SharedPrefUtils.getDefaultBeaconXMPP;
import static ie.nordavex.extremepush.util.SharedPrefUtils.getDefaultGeoXMPP;
import static ie.nordavex.extremepush.util.SharedPrefUtils.getGCMEnabled;
import static ie.nordavex.extremepush.util.SharedPrefUtils.getRegisteredVersion;
import static ie.nordavex.extremepush.util.SharedPrefUtils.getServerDeviceId;
import static ie.nordavex.extremepush.util.SharedPrefUtils.setRegisteredVersion;
import static ie.nordavex.extremepush.util.SharedPrefUtils.setRegistrationId;

/**
 * Process-wide singleton reached through getInstance. init must run first: hitTag, hitImpression
 * and the release methods call the strategies it creates, and tasks built from appContext are
 * skipped while it is still null.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * Created on the first getInstance call; its constructor starts the background thread.
     */
    private static ConnectionManager mInstance = null;

    /**
     * Decides when single impressions are kept and when they are released; HitStrategyFactory
     * builds it with a reference to this manager.
     */
    private HitStrategy<ImpressionItem> impressionStrategy;

    /**
     * Decides when single tags are kept and when they are released; HitStrategyFactory builds it
     * with a reference to this manager.
     */
    private HitStrategy<TagItem> tagStrategy;

    /**
     * Application context taken in init; it stays null until then, and tasks built from it then
     * hold a null reference and send nothing.
     */
    private Context appContext;

    /**
     * Starts true so tasks run at once; init sets it false only when no server device id is
     * stored, and while it is false mRunnable leaves queued tasks in mQueue.
     */
    private boolean mRegistered = true;

    /**
     * Set when an UpdateTask is handed to mQueue and cleared when an update ends without sending
     * or through setUpdateOngoing; volatile because it is written on the handler thread and read
     * by updateDevice on whichever thread calls it.
     */
    private volatile boolean updateOngoing = false;

    /**
     * Holds device UpdateTasks not yet handed to mQueue; it is touched only inside the
     * synchronized updateDevice and processDUpdateQueue, which is why a plain ArrayDeque is
     * enough.
     */
    private ArrayDeque<TaskObject> deviceUpdateQueue = new ArrayDeque<TaskObject>();

    /**
     * Thread-safe FIFO: any thread may offer tasks, and they are taken and run in order only by
     * mRunnable on mThread.
     */
    private BlockingQueue<TaskObject> mQueue = new LinkedBlockingQueue<TaskObject>();

    /**
     * Drains mQueue on mThread. Several posts of this same Runnable may be pending at once; each
     * later run either finds the queue empty and ends or carries on where the previous run
     * stopped. It reaches the queue through getInstance, which returns this same instance.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            // mRegistered is rechecked before every task, so setRegistered(false) pauses the drain
            // between tasks, and tasks left behind run on the next post after setRegistered(true).
            // Only this Runnable takes from the queue and the emptiness check comes first, so
            // take() finds an element instead of waiting.
            while (!ConnectionManager.getInstance().mQueue.isEmpty()
                    && mRegistered) {
                try {
                    // Requests report back through AsyncHttpResponseHandler callbacks, so the loop
                    // moves on without waiting for responses. Only InterruptedException is caught
                    // here; the location, beacon and import tasks wrap their own work in try/catch
                    // so an exception does not end this loop.
                    ConnectionManager.getInstance().mQueue.take().doTask();
                } catch (InterruptedException e) {
                    sendLogTextMessage(TAG, "Error retrieving task in mQueue");
                }
            }
        }
    };

    private final HandlerThread mThread;

    /**
     * Started here so that its Looper exists by the time processPendingRequests asks for it.
     */
    private ConnectionManager() {
        mThread = new HandlerThread("apiHandlerThread");
        mThread.start();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ConnectionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConnectionManager();
        }

        return mInstance;
    }

    @SuppressWarnings("rawtypes")
    public void init(Context context, HitStrategy.Type tagStrategyType,
                     HitStrategy.Type impressionStrategyType, Set containerEndpoints, int tagLimit, int eventLimit) {

        // A null context leaves the manager uninitialised: no strategies, no REST client set-up
        // and no registration.
        if (context == null) return;

        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held for the singleton's whole life.
        appContext = context.getApplicationContext();

        tagStrategy = HitStrategyFactory.getTagStrategy(this, tagStrategyType, tagLimit);
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, impressionStrategyType, eventLimit);

        // Returns "" when nothing is stored or when the app version changed since it was stored.
        // Example: stored version 12 and installed version 13 records 13 and returns "", which
        // triggers a fresh FCM token fetch below when GCM is enabled.
        String registrationId = getRegistrationId(appContext);

        // Configured before registerOnServer below, which sends through this client.
        XtremeRestClient.init(containerEndpoints);

        sendLogTextMessage(TAG, "GCM id:" + registrationId);

        // Only an absent or outdated token triggers a fetch; the fetch is asynchronous, and its
        // result arrives later in registerFCM's listener.
        if (registrationId.isEmpty() && getGCMEnabled(appContext)) {
            registerFCM(appContext);
        }

        // If we're already registered on the Server don't register to the
        // server again.
        String serverDeviceId = getServerDeviceId(context);
        // While registration runs, setRegistered(false) holds every queued task; the server's
        // answer goes to RegisterOnServerHandler, wrapped in an UnauthorizedHandler.
        if (serverDeviceId.isEmpty()) {
            setRegistered(false);
            UnauthorizedHandler unauthorizedHandler = new UnauthorizedHandler(appContext, new RegisterOnServerHandler(appContext));
            XtremeRestClient.registerOnServer(appContext, unauthorizedHandler);
        }

    }

    /**
     * Replaces the tag strategy used by later hitTag and releaseTags calls; elements held by the
     * previous strategy are not carried over here.
     */
    @SuppressWarnings("rawtypes")
    public void setTagStrategy(HitStrategy.Type tagStrategyType, int tagLimit) {
        tagStrategy = HitStrategyFactory.getTagStrategy(this, tagStrategyType, tagLimit);
    }

    /**
     * Replaces the impression strategy used by later hitImpression and releaseImpressions calls;
     * elements held by the previous strategy are not carried over here.
     */
    @SuppressWarnings("rawtypes")
    public void setImpressionStrategy(HitStrategy.Type impressionStrategyType, int impressionLimit) {
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, impressionStrategyType, impressionLimit);
    }

    /**
     * Because the version check also saves the current version, only the first call after an
     * upgrade reports the token as absent; a second call returns the stored token again unless a
     * new one was saved in between.
     */
    private String getRegistrationId(Context context) {
        String registrationId = SharedPrefUtils.getRegistrationId(context);

        if (registrationId.isEmpty()) {
            sendLogTextMessage(TAG, "Registration not found.");
            return "";
        }

        // if the app was updated, the stored registration id is treated as
        // missing and the new version is recorded
        int registeredVersion = getRegisteredVersion(context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            setRegisteredVersion(context, currentVersion);
            sendLogTextMessage(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Returns the installed versionCode, or Integer.MIN_VALUE when the package cannot be found,
     * which then compares unequal to a real stored version code in getRegistrationId.
     */
    private int getAppVersion(Context context)
    {
        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            sendLogErrorMessage(TAG, "Could not get package name", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Fetches the FCM token asynchronously.
     * <p>
     * Stores the token as the registration ID in the application's
     * shared preferences and triggers a device update.
     */
    private void registerFCM(final Context appContext) {

        // Firebase is initialised with the application context first, because
        // FirebaseMessaging.getInstance needs a default FirebaseApp.
        FirebaseApp.initializeApp(appContext);
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        firebaseMessaging.getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {

                        // A failed token fetch is dropped without logging or retry; in this class
                        // a new fetch is started only from init.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String deviceToken = task.getResult();
                        // An empty token is ignored in the same way as a failed fetch.
                        if (!TextUtils.isEmpty(deviceToken)) {
                            // store it in shared preferences
                            if(PushConnector.mPushConnector != null){
                                // The credential callback is made only when
                                // PushConnector.mPushConnector exists; the token is stored either
                                // way.
                                PushConnector.mPushConnector.credentialUpdated("deviceToken", deviceToken);
                            }
                            // The token is saved before updateDevice, so the device update queued
                            // next runs only after the new value is in shared preferences.
                            setRegistrationId(deviceToken, appContext);
                            getInstance().updateDevice(appContext);
                        }
                    }
                });
    }

    /**
     * Reports the in-memory flag, which can differ from isRegistered's check of the stored server
     * device id.
     */
    public boolean getRegistered() {
        return mRegistered;
    }

    /**
     * Always posts a drain: passing true releases the tasks held while unregistered, and passing
     * false posts a run that exits at once.
     */
    public void setRegistered(final boolean registered) {
        this.mRegistered = registered;
        processPendingRequests();
    }

    /**
     * HandlerThread.getLooper waits for a started thread's Looper and returns null once the thread
     * is no longer alive; nothing is posted then, and queued tasks stay in mQueue.
     */
    public void processPendingRequests() {
        Looper looper = mThread.getLooper();
        if (looper == null) {
            sendLogTextMessage(TAG, "processPendingRequests - Looper null");
            return;
        }
        new Handler(looper).post(mRunnable);
    }

    /**
     * Package-private send path that queues a single-impression request directly, without going
     * through impressionStrategy.
     */
    void sendHitImpression(final String impression) {
        mQueue.offer(new HitImpressionTask(appContext, impression));

        processPendingRequests();
    }

    /**
     * Package-private send path that queues a single-tag request directly, without going through
     * tagStrategy.
     */
    void sendHitTag(final String tag) {
        mQueue.offer(new HitTagTask(appContext, tag));

        processPendingRequests();
    }


    /**
     * Queues a whole tag bundle; TagBundleTask puts the tags back into tagStrategy when the
     * request fails or gets no response within 30 seconds.
     */
    void sendTagsBundle(final List<TagItem> tags) {
        mQueue.offer(new TagBundleTask(appContext, tags));

        processPendingRequests();
    }

    /**
     * Queues a whole impression bundle; ImpressionBundleTask puts the impressions back into
     * impressionStrategy only on failure, with no timeout.
     */
    void sendImpressionsBundle(final List<ImpressionItem> impressions) {
        mQueue.offer(new ImpressionBundleTask(appContext, impressions));

        processPendingRequests();
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Asks the tag strategy to release everything it holds; how and when they are sent is up to
     * the strategy.
     */
    public void releaseTags() {
        tagStrategy.releaseElements();
    }

    public void releaseImpressions() {
        impressionStrategy.releaseElements();
    }

    /**
     * Hands the tag to the tag strategy, which decides whether it is sent now or kept; nothing is
     * queued here directly.
     */
    public void hitTag(String tag) {
        tagStrategy.saveElement(tag);
    }

    public void hitTag(String tag, String value) {
        tagStrategy.saveElement(tag, value);
    }

    /**
     * Hands the impression to the impression strategy, which decides whether it is sent now or
     * kept; nothing is queued here directly.
     */
    public void hitImpression(String impression) {
        impressionStrategy.saveElement(impression);
    }

    public void hitImpression(String impression, String value) {
        impressionStrategy.saveElement(impression, value);
    }

    /**
     * The strings are queued unchanged; HitEventTask stores category, action and label as its
     * event type, title and value, in that order.
     */
    public void hitEvent(final String category, final String action,
                         final String label) {

        mQueue.offer(new HitEventTask(appContext, category, action, label));

        processPendingRequests();
    }

    /**
     * The raw HashMap is stored in HitEventMapTask as a HashMap<String, String> without its
     * entries being checked.
     */
    public void hitEventMap(final String category, final String action,
                            final HashMap label) {

        mQueue.offer(new HitEventMapTask(appContext, category, action, label));

        processPendingRequests();
    }

    /**
     * Button-only action: click, close and message context become null on the way to the
     * six-argument hitAction.
     */
    public void hitAction(final Context context, final String actionId,
                          final String button) {

        hitAction(context, actionId, button, null);
    }

    /**
     * Click-only action: button, close and message context become null on the way to the
     * six-argument hitAction.
     */
    public void hitAction(final Context context, final String actionId,
                          final Integer click) {

        hitAction(context, actionId, null, click);
    }

    public void hitAction(final Context context, final String actionId,
                          final String button, final Integer click) {

        hitAction(context, actionId, button, click, null, null);
    }

    /**
     * HitActionTask holds the caller's context only weakly, so if it is an Activity collected
     * before the task runs, the action is dropped.
     */
    public void hitAction(final Context context, final String actionId,
                          final String button, final Integer click, final Integer close,
                          final JSONObject message_context) {

        mQueue.offer(new HitActionTask(context, actionId, button, click, close, message_context));
        processPendingRequests();
    }


    /**
     * The Activity itself serves as the task's context and is held only weakly, both for the
     * request and for InboxBadgeResponseHandler; if it is collected before the task runs, nothing
     * is sent.
     */
    public void deleteInboxMessage(final Activity activity, final String actionId) {
        mQueue.offer(new DeleteInboxMessageTask(new WeakReference<>(activity), actionId));
        processPendingRequests();
    }

    public void actionDelivered(final Context context, final String actionId, final JSONObject message_context) {
        mQueue.offer(new ActionDeliveredTask(context, actionId, message_context));

        processPendingRequests();
    }

    /**
     * Same as actionDelivered, but it carries a campaign id instead of message context and goes
     * through the custom-endpoint call.
     */
    public void actionDeliveredCustomEndpoint(final Context context, final String actionId, final String campaignId) {
        mQueue.offer(new ActionDeliveredCustomEndpointTask(context, actionId, campaignId));

        processPendingRequests();
    }

    public void actionRedeem(final Context context, final String actionId) {
        mQueue.offer(new ActionRedeemTask(context, actionId));

        processPendingRequests();
    }

    /**
     * location may be null; HitLocationTask then uses the last known coarse location at the moment
     * it runs, not when it is queued.
     */
    public void hitLocation(final Context context, final String locationId, final Location location) {
        mQueue.offer(new HitLocationTask(context, locationId, location));

        processPendingRequests();
    }

    public void exitLocation(final Context context, final String locationId, final Location location) {
        mQueue.offer(new ExitLocationTask(context, locationId, location));

        processPendingRequests();
    }

    /**
     * The timestamp reaches the server only on the REST path; the FCM upstream payload is built
     * from the beacon data alone.
     */
    public void hitBeacon(final Context context, final BeaconData beaconInfo, final long timestamp) {
        mQueue.offer(new HitBeaconTask(context, beaconInfo, timestamp));

        processPendingRequests();
    }

    public void exitBeacon(final Context context, final BeaconData beaconInfo, final long timestamp) {
        mQueue.offer(new ExitBeaconTask(context, beaconInfo, timestamp));

        processPendingRequests();
    }

    /**
     * All three numbers are sent as strings; showImpression becomes the third value in
     * GetPushlistTask.
     */
    public void getPushlist(final Context context, final int offset, final int limit, final int showImpression) {
        mQueue.offer(new GetPushlistTask(context, offset, limit, showImpression));

        processPendingRequests();
    }

    public void getInbox(final Context context) {
        mQueue.offer(new GetInboxTask(context));

        processPendingRequests();
    }

    /**
     * The Activity reference is passed through unchanged to InboxBadgeResponseHandler.
     */
    public void getInboxBadge(final Context context, final WeakReference<Activity> activity) {
        mQueue.offer(new GetInboxBadgeTask(context, activity));

        processPendingRequests();
    }

    public void getInboxList(final Context context, int offset, int limit) {
        mQueue.offer(new GetInboxListTask(context, offset, limit));

        processPendingRequests();
    }

    /**
     * A null location makes LocationCheckTask do nothing, with no fallback to a last known
     * location.
     */
    public void checkLocations(final Context context, final Location location) {
        mQueue.offer(new LocationCheckTask(context, location));

        processPendingRequests();
    }

    /**
     * Runs at once on the calling thread and bypasses mQueue and the mRegistered flag, checking
     * only for a stored server device id. Without one, no request is made and
     * MonitoringUtils.forceReleaseLock is called instead.
     */
    public void sendStatistics(Context context, Map<Long, String> packet, AsyncHttpResponseHandler handler) {
        if (isRegistered(context)) {
            XtremeRestClient.hitDevStatistics(context, handler, packet);
        } else {
            MonitoringUtils.forceReleaseLock();
        }
    }

    /**
     * Registered here means a non-empty stored server device id, independent of mRegistered.
     */
    private boolean isRegistered( Context context) {
        String serverId = getServerDeviceId(context);
        return !serverId.isEmpty();
    }


    /**
     * Sends a list of tags in one request, guarded by a 30-second timer: if neither callback has
     * marked the request finished by then, the tags go back to tagStrategy and BundleMemory.tLock
     * is cleared.
     */
    private class TagBundleTask extends TaskObject {
        private List<TagItem> tags;

        /**
         * Set by either response callback and read by the delayed timer to tell whether a response
         * arrived in time.
         */
        private Boolean requestFinished = false;

        public TagBundleTask(final Context context, List<TagItem> tags) {
            super(context);
            this.tags = tags;
        }

        public void setRequestFinished(boolean requestFinished) {
            this.requestFinished = requestFinished;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            // new Handler() binds to the current thread's Looper, which is mThread because doTask
            // runs inside mRunnable; the check fires 30000 ms after the request is started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!requestFinished) {
                        tagStrategy.saveElements(tags);
                        BundleMemory.tLock = false;
                    }
                }
            }, 30000);

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "On tagsHit failure: ") {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable error) {
                    super.onFailure(statusCode, headers, responseString, error);
                    // On failure the tags are handed back through saveElements so they are kept
                    // for a later send; tLock is cleared on each outcome, whether failure, success
                    // or timeout.
                    tagStrategy.saveElements(tags);
                    BundleMemory.tLock = false;
                    setRequestFinished(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    BundleMemory.tLock = false;
                    setRequestFinished(true);
                }
            };
            XtremeRestClient.hitTagsBundle(
                    context, new UnauthorizedHandler(context, asyncHttpResponseHandler),
                    tags);

        }
    }

    /**
     * Follows the same flow as tag bundles but without a timeout: on failure the impressions
     * return to impressionStrategy, and iLock is cleared only when a response arrives, on either
     * outcome.
     */
    private class ImpressionBundleTask extends TaskObject {
        private List<ImpressionItem> impressions;

        public ImpressionBundleTask(final Context context, List<ImpressionItem> impressions) {
            super(context);
            this.impressions = impressions;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            XtremeRestClient.hitImpressionsBundle(
                    context,
                    new UnauthorizedHandler(context, new LogResponseHandler(TAG, "On impressionsHit failure: ") {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            impressionStrategy.saveElements(impressions);
                            BundleMemory.iLock = false;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            super.onSuccess(statusCode, headers, responseString);
                            BundleMemory.iLock = false;
                        }
                    }), impressions
            );
        }
    }


    /**
     * Sends one tag; a failure is only logged by LogResponseHandler, and the tag is not kept for
     * another try.
     */
    private class HitTagTask extends TaskObject {
        private final String mTag;

        public HitTagTask(final Context context, final String tag) {
            super(context);

            mTag = tag;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "HitTag failed: ");

            XtremeRestClient.hitTag(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mTag);

        }
    }

    /**
     * Sends one impression; a failure is only logged by LogResponseHandler, and the impression is
     * not kept for another try.
     */
    private class HitImpressionTask extends TaskObject {
        private final String mImpression;

        public HitImpressionTask(final Context context, final String impression) {
            super(context);

            mImpression = impression;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "HitImpression failed: ");

            XtremeRestClient.hitImpression(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mImpression);
        }
    }


    /**
     * Unlike the tag and impression tasks, the response goes to ResponseMessageHandler, which also
     * receives the context.
     */
    private class HitEventTask extends TaskObject {
        private final String mEventType;
        private final String mTitle;
        private final String mValue;

        public HitEventTask(final Context context, final String eventType,
                            final String title, final String value) {
            super(context);

            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            ResponseMessageHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "Event hit failed.");
            XtremeRestClient.hitEvent(context,
                    new UnauthorizedHandler(context, responseMessageHandler), mEventType,
                    mTitle, mValue);
        }
    }

    /**
     * Same request shape as HitEventTask, but the value is a map of strings sent through
     * hitEventMap.
     */
    private class HitEventMapTask extends TaskObject {
        private final String mEventType;
        private final String mTitle;
        private final HashMap<String, String> mValue;

        public HitEventMapTask(final Context context, final String eventType,
                               final String title, final HashMap value) {
            super(context);

            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            ResponseMessageHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "Event hit failed.");
            XtremeRestClient.hitEventMap(context,
                    new UnauthorizedHandler(context, responseMessageHandler), mEventType,
                    mTitle, mValue);
        }
    }

    /**
     * Any of button, click, close and message_context may be null, as the shorter hitAction
     * overloads pass them.
     */
    private class HitActionTask extends TaskObject {
        private final String mActionId;
        private final String mButton;
        private final Integer mClick;
        private final Integer mClose;
        private final JSONObject message_context;

        public HitActionTask(final Context context, final String actionId,
                             final String button, final Integer click, final Integer close, final JSONObject message_context) {
            super(context);

            mActionId = actionId;
            mButton = button;
            mClick = click;
            mClose = close;
            this.message_context = message_context;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "HitAction failed.");
            XtremeRestClient.hitAction(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mActionId, mButton,
                    mClick, mClose, this.message_context);
        }
    }


    /**
     * mActivityHolder points to the same Activity as contextHolder; it is kept for
     * InboxBadgeResponseHandler.
     */
    private class DeleteInboxMessageTask extends TaskObject {
        private final String mActionId;
        private WeakReference<Activity> mActivityHolder;


        public DeleteInboxMessageTask(final WeakReference<Activity> activityHolder, final String actionId) {
            // activityHolder.get() can already return null here; the task then sends nothing when
            // it runs.
            super(activityHolder.get());

            mActionId = actionId;
            mActivityHolder = activityHolder;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new InboxBadgeResponseHandler(context, mActivityHolder);

            XtremeRestClient.deleteInboxMessage(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mActionId);
        }
    }

    /**
     * Reports delivery of an action with its message context; failures are only logged.
     */
    private class ActionDeliveredTask extends TaskObject {
        private final String mActionId;
        private final JSONObject message_context;

        public ActionDeliveredTask(final Context context, final String actionId, JSONObject message_context) {
            super(context);

            mActionId = actionId;
            this.message_context = message_context;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "ActionDelivered failed.");

            XtremeRestClient.actionDelivered(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mActionId, message_context);
        }
    }

    /**
     * Reports delivery with a campaign id through the custom-endpoint call; failures are only
     * logged.
     */
    private class ActionDeliveredCustomEndpointTask extends TaskObject {
        private final String mActionId;
        private final String mCampaignId;

        public ActionDeliveredCustomEndpointTask(final Context context, final String actionId, String campaignId) {
            super(context);

            mActionId = actionId;
            mCampaignId = campaignId;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            AsyncHttpResponseHandler asyncHttpResponseHandler = new LogResponseHandler(TAG, "ActionDelivered failed.");

            XtremeRestClient.actionDeliveredCustomEndpoint(context,
                    new UnauthorizedHandler(context, asyncHttpResponseHandler), mActionId, mCampaignId);
        }
    }

    /**
     * Redeems an action; the response goes to RedeemResponseHandler, which receives the context.
     */
    private class ActionRedeemTask extends TaskObject {
        private final String mActionId;

        public ActionRedeemTask(final Context context, final String actionId) {
            super(context);

            mActionId = actionId;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            RedeemResponseHandler redeemResponseHandler = new RedeemResponseHandler(context);

            XtremeRestClient.actionRedeem(context,
                    new UnauthorizedHandler(context, redeemResponseHandler), mActionId);
        }
    }

    /**
     * mLocation is not final because doTask fills it in when it was queued as null.
     */
    private class HitLocationTask extends TaskObject {
        private final String mAction;
        private Location mLocation;

        public HitLocationTask(final Context context, String action, Location location) {
            super(context);

            mAction = action;
            mLocation = location;
        }

        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            // The fallback is taken when the task runs, using CoarseLocationProvider's last known
            // location.
            if (mLocation == null) {
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();
            }
            // Any exception while building or sending is logged and swallowed, so one bad hit does
            // not end the drain loop in mRunnable.
            try {
                // A stored preference chooses the path: true sends the hit upstream through FCM as
                // a JSON entity, and false sends it over REST, where UnauthorizedHandlerLocation
                // keeps the location, action and the "locationHit" label.
                if (getDefaultGeoXMPP(context)) {
                    new FCMSender().sendUpstream(contextHolder.get(), RequestBuilder.buildJsonEntityForGCMLocationHit(context, mAction, mLocation));
                } else {
                    ResponseMessageHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "HitLocation failed: ");
                    UnauthorizedHandlerLocation unauthorizedHandlerLocation = new UnauthorizedHandlerLocation(context, responseMessageHandler, mLocation, mAction, "locationHit");
                    XtremeRestClient.locationHit(context,
                            unauthorizedHandlerLocation, mAction, mLocation);
                }
            } catch (Exception e) {
                sendLogErrorMessage(TAG, "Issue sending  location hit : " + e.toString());
            }
        }
    }

    /**
     * Exit counterpart of HitLocationTask, with the same null-location fallback and path choice,
     * labelled "locationExit".
     */
    private class ExitLocationTask extends TaskObject {
        private final String mAction;
        private Location mLocation;

        public ExitLocationTask(final Context context, String action, Location location) {
            super(context);

            mAction = action;
            mLocation = location;
        }

        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            if (mLocation == null) mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();
            try {
                if (getDefaultGeoXMPP(context)) {
                    new FCMSender().sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMLocationExit(context, mAction, mLocation));
                } else {
                    AsyncHttpResponseHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "HitLocation failed: ");
                    UnauthorizedHandlerLocation unauthorizedHandlerLocation = new UnauthorizedHandlerLocation(context, responseMessageHandler, mLocation, mAction, "locationExit");
                    XtremeRestClient.locationExit(context, unauthorizedHandlerLocation, mAction, mLocation);
                }
            } catch (Exception e) {
                sendLogErrorMessage(TAG, "Issue sending  location exit : " + e.toString());
            }
        }
    }

    /**
     * Beacon hit whose path is chosen by getDefaultBeaconXMPP; mTimestamp goes only to the REST
     * call, labelled "iBeaconHit", and exceptions are logged so the drain loop continues.
     */
    private class HitBeaconTask extends TaskObject {
        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public HitBeaconTask(final Context context, BeaconData beaconInfo, long timestamp) {
            super(context);

            mBeaconData = beaconInfo;
            mTimestamp = timestamp;
        }

        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            try {
                if (getDefaultBeaconXMPP(context)) {
                    new FCMSender().sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconHit(context, mBeaconData));
                } else {
                    AsyncHttpResponseHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "On beaconHit failure: ");
                    UnauthorizedHandlerLocation unauthorizedHandlerLocation = new UnauthorizedHandlerLocation(context, responseMessageHandler, mBeaconData, "iBeaconHit");
                    XtremeRestClient.beaconHit(context, unauthorizedHandlerLocation, mBeaconData, mTimestamp);
                }
            } catch (Exception e) {
                sendLogErrorMessage(TAG, "Issue sending  beacon hit : " + e.toString());
            }

        }
    }

    /**
     * Beacon exit counterpart of HitBeaconTask, labelled "iBeaconExit", with the same path choice
     * and exception handling.
     */
    private class ExitBeaconTask extends TaskObject {
        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public ExitBeaconTask(final Context context, BeaconData beaconInfo, long timestamp) {
            super(context);

            mBeaconData = beaconInfo;
            mTimestamp = timestamp;
        }

        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            try {
                if (getDefaultBeaconXMPP(context)) {
                    new FCMSender().sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconExit(context, mBeaconData));
                } else {
                    AsyncHttpResponseHandler responseMessageHandler = new ResponseMessageHandler(context, TAG, "On beaconExit failure: ");
                    UnauthorizedHandlerLocation unauthorizedHandlerLocation = new UnauthorizedHandlerLocation(context, responseMessageHandler, mBeaconData, "iBeaconExit");
                    XtremeRestClient.beaconExit(context, unauthorizedHandlerLocation, mBeaconData, mTimestamp);
                }
            } catch (Exception e) {
                sendLogErrorMessage(TAG, "Issue sending  beacon exit : " + e.toString());
            }
        }
    }

    /**
     * Sends offset, limit and the third flag as decimal strings; for example, 0, 20 and 1 become
     * "0", "20" and "1".
     */
    private class GetPushlistTask extends TaskObject {
        private final int mOffset;
        private final int mLimit;
        private final int mRead;

        public GetPushlistTask(final Context context, int offset, int limit, int showUnreadMessages) {
            super(context);

            mOffset = offset;
            mLimit = limit;
            mRead = showUnreadMessages;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            XtremeRestClient.hitPushList(context,
                    new UnauthorizedHandler(context, new PushListResponseHandler(context)),
                    String.valueOf(mOffset),
                    String.valueOf(mLimit),
                    String.valueOf(mRead)
            );
        }
    }

    /**
     * Fetches the inbox; the response goes to InboxResponseHandler.
     */
    private class GetInboxTask extends TaskObject {

        public GetInboxTask(final Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            XtremeRestClient.getInbox(context,
                    new UnauthorizedHandler(context, new InboxResponseHandler(context))
            );
        }
    }

    /**
     * Fetches the inbox badge; the Activity reference goes on to InboxBadgeResponseHandler.
     */
    private class GetInboxBadgeTask extends TaskObject {
        WeakReference<Activity> mActivityHolder;

        public GetInboxBadgeTask(final Context context, final WeakReference<Activity> activityHolder) {
            super(context);
            mActivityHolder = activityHolder;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            XtremeRestClient.getInboxBadge(context,
                    new UnauthorizedHandler(context, new InboxBadgeResponseHandler(context, mActivityHolder))
            );
        }
    }

    /**
     * Fetches one page of the inbox list, passing offset and limit as ints.
     */
    private class GetInboxListTask extends TaskObject {
        int offset, limit;

        public GetInboxListTask(final Context context, int offset, int limit) {
            super(context);
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            XtremeRestClient.getInboxList(context,
                    new UnauthorizedHandler(context, new InboxListResponseHandler(context)), offset, limit
            );
        }
    }

    /**
     * Unlike the hit tasks, a null location ends this task without sending; the response goes to
     * LocationsResponseHandler.
     */
    private class LocationCheckTask extends TaskObject {
        private final Location mLocation;

        public LocationCheckTask(final Context context, Location location) {
            super(context);

            mLocation = location;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null || mLocation == null) return;

            AsyncHttpResponseHandler responseHandler = new LocationsResponseHandler(context);
            UnauthorizedHandlerLocation unauthorizedHandlerLocation = new UnauthorizedHandlerLocation(context, responseHandler, "locationCheck", mLocation);
            XtremeRestClient.locationCheck(context, unauthorizedHandlerLocation, mLocation);
        }
    }

    /**
     * Example: with an empty queue and no update ongoing, a call leaves one entry, so
     * processDUpdateQueue moves it to mQueue and sets updateOngoing. A second call meanwhile
     * leaves one entry while updateOngoing is true, so it waits, and a third call makes the size
     * 2, which waits too. Waiting entries move on only when processDUpdateQueue is called again.
     */
    public synchronized void updateDevice(final Context context) {
        if (context == null) return;
        deviceUpdateQueue.offer(new UpdateTask(context.getApplicationContext()));

        if (deviceUpdateQueue.size() == 1 && !updateOngoing)
            processDUpdateQueue();
    }

    /**
     * The context is held as given; if it is null or collected, the task sends nothing when it
     * runs.
     */
    public void importUser(final Context context, final JSONObject response, XPCallbackHandler handler) {
        mQueue.offer(new ImportUserTask(context, response, handler));
        processPendingRequests();
    }

    /**
     * A null context returns before queuing; otherwise the application context is used so the task
     * does not depend on the caller's lifetime.
     */
    public void updateUser(final Context context, final JSONObject response, XPCallbackHandler handler) {
        if (context == null) return;
        mQueue.offer(new UpdateUserTask(context.getApplicationContext(), response, handler));
        processPendingRequests();
    }

    private class UpdateUserTask extends TaskObject {
        private JSONObject userData;
        private XPCallbackHandler xpCallback;

        public UpdateUserTask(Context context, JSONObject userData, XPCallbackHandler xpCallback) {
            super(context);
            this.userData = userData;
            this.xpCallback = xpCallback;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            // With no context or no user data nothing is sent; instead updateOngoing is cleared
            // and processDUpdateQueue hands the next waiting device update, if any, to mQueue.
            if (context != null && userData != null) {
                AsyncHttpResponseHandler updateUserResponseHandler = new UpdateUserResponseHandler(xpCallback);
                XtremeRestClient.hitUpdateUser(context, new UnauthorizedHandler(context, updateUserResponseHandler), userData);
            } else {
                updateOngoing = false;
                processDUpdateQueue();
            }
        }
    }

    private class ImportUserTask extends TaskObject {
        JSONObject profile;
        XPCallbackHandler callbackHandler;

        protected ImportUserTask(Context context, JSONObject profile, XPCallbackHandler callbackHandler) {
            super(context);

            this.profile = profile;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) return;

            // Exceptions from the import call are logged and swallowed so the drain loop in
            // mRunnable continues.
            try {
                XtremeRestClient.importProfile(context, new UnauthorizedHandler(context,
                        new ImportUserResponseHandler(callbackHandler)), profile);

            } catch (Exception e) {
                sendLogErrorMessage(TAG, "Issue importing profile : " + e.toString());
            }
        }
    }

    private class UpdateTask extends TaskObject {

        protected UpdateTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            // When getChangedFields returns an empty map, no request is made: updateOngoing is
            // cleared and processDUpdateQueue passes on the next waiting UpdateTask, if any. When
            // it has changes, they are sent through hitDeviceUpdate to DeviceUpdateHandler, and
            // this class does not clear updateOngoing on that path.
            if (context != null && !getChangedFields(context).isEmpty()) {
                Map<String, String> changes = getChangedFields(context);
                UnauthorizedHandler updateHandler = new UnauthorizedHandler(context, new DeviceUpdateHandler(context, changes));
                // getChangedFields is called a second time and that result is what gets sent; if
                // it comes back empty this time, the no-change path runs.
                if (changes.isEmpty()) {
                    updateOngoing = false;
                    processDUpdateQueue();
                } else {
                    XtremeRestClient.hitDeviceUpdate(context, updateHandler, changes);
                }
            } else {
                updateOngoing = false;
                processDUpdateQueue();
            }
        }
    }

    /**
     * Base of every queued task. The context is held weakly so a waiting task does not keep an
     * Activity alive; each subclass reads contextHolder at the start of doTask and sends nothing
     * once it has been collected. The base doTask does nothing.
     */
    private abstract class TaskObject {

        protected final WeakReference<Context> contextHolder;

        protected TaskObject(final Context context) {
            contextHolder = new WeakReference<Context>(context);
        }

        public void doTask() {

        }
    }

    /**
     * Shares its lock with updateDevice. With entries waiting, it moves the head to mQueue, sets
     * updateOngoing and posts a drain; with none, it leaves updateOngoing as it is, so after
     * UpdateTask has cleared it, the next updateDevice starts at once.
     */
    public synchronized void processDUpdateQueue() {
        try {
            if (deviceUpdateQueue.size() > 0) {
                if (mQueue != null) {
                    updateOngoing = true;
                    mQueue.offer(deviceUpdateQueue.poll());
                }
                processPendingRequests();

            }
        } catch (NullPointerException e) {
            sendLogTextMessage(TAG, "process update queue null");
            // Clearing the flag here lets a later updateDevice start processing again.
            updateOngoing = false;
        }

    }

    /**
     * Clearing the flag does not move waiting entries: updateDevice starts processing only when
     * its new entry is the only one, so entries already waiting still need processDUpdateQueue.
     */
    public void setUpdateOngoing(boolean updateOngoing) {
        this.updateOngoing = updateOngoing;
    }
}
