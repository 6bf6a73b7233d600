package ie.nordavex.extremepush.network;

import android.content.Context;

import org.json.JSONObject;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Logs whether the server redeemed the action; an action id is redeemed once only.
 */
public class RedeemResponseHandler extends LogResponseHandler {

    private static final String TAG = "RedeemResponseHandler";

    public RedeemResponseHandler(Context context) {
        super(TAG, "Redeem failed:");
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        // optBoolean is false when "redeemed" is missing, so such an answer is logged as already
        // redeemed.
        sendLogTextMessage(TAG, answer.optBoolean("redeemed") ? "Action redeemed" : "Action not redeemed: already redeemed");
    }
}
