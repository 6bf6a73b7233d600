package ie.nordavex.extremepush.api.model;

import java.io.Serializable;

/**
 * A button of a message: its id is reported when it is tapped, and its url or deeplink, when
 * given, is opened instead of the message's own.
 */
public class MessageAction implements Serializable {
    /**
     * Serializable because Message carries its actions in intents.
     */
    public String id;
    public String title;
    public String url;
    public String deeplink;
}
