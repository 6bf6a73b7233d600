package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.beacons.BeaconData;

/**
 * An UnauthorizedHandler for location and beacon reports: on a 401 the report is also queued
 * again, so it is sent once the device has registered again. kind names the call:
 * "locationHit", "locationExit", "iBeaconHit", "iBeaconExit" or "locationCheck".
 */
public class UnauthorizedHandlerLocation extends UnauthorizedHandler {

    private final String kind;

    private Location location;

    private String locationId;

    private BeaconData beacon;

    /** The beacon report is queued again with the time it was first made. */
    private final long timestamp = System.currentTimeMillis();

    public UnauthorizedHandlerLocation(Context context, AsyncHttpResponseHandler handler, Location location,
                                       String locationId, String kind) {
        super(context, handler);
        this.kind = kind;
        this.location = location;
        this.locationId = locationId;
    }

    public UnauthorizedHandlerLocation(Context context, AsyncHttpResponseHandler handler, BeaconData beacon, String kind) {
        super(context, handler);
        this.kind = kind;
        this.beacon = beacon;
    }

    public UnauthorizedHandlerLocation(Context context, AsyncHttpResponseHandler handler, String kind, Location location) {
        super(context, handler);
        this.kind = kind;
        this.location = location;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // super runs first, so the id is dropped and registration started before the report is
        // queued again. The report then waits in the held queue.
        super.onFailure(statusCode, headers, responseBody, error);
        // Only a 401 queues the report again, even when super registered no second device. Other
        // failures end with the wrapped handler.
        if (statusCode != 401) return;
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // kind must match one of these strings exactly, and any other value queues nothing.
        switch (kind) {
            case "locationHit":
                connectionManager.hitLocation(context, locationId, location);
                break;
            case "locationExit":
                connectionManager.exitLocation(context, locationId, location);
                break;
            case "iBeaconHit":
                connectionManager.hitBeacon(context, beacon, timestamp);
                break;
            case "iBeaconExit":
                connectionManager.exitBeacon(context, beacon, timestamp);
                break;
            case "locationCheck":
                connectionManager.checkLocations(context, location);
                break;
        }
    }
}
