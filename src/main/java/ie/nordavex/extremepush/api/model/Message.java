package ie.nordavex.extremepush.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A push message as the server sends it. It travels in intents, so it is Serializable. data holds
 * the extra string values (priority, carouselImages, wearBackground...).
 */
public class Message implements Serializable {
    public String id;
    public String title;
    public String text;
    public String icon;
    public String picture;
    public String sound;
    /** Opened when the notification is tapped: in a web view when urlInWebView, else a browser. */
    public String url;
    public boolean urlInWebView;
    public String deeplink;
    /**
     * Both start empty rather than null, so a message built without them can be iterated.
     */
    public HashMap<String, String> data = new HashMap<>();
    public ArrayList<MessageAction> actions = new ArrayList<>();
}
