// Stand-in for Google's FCM client (com.google.firebase.messaging), which cannot run here: the
// real one needs Google's servers and an app's merged manifest. It only carries an upstream
// message's address, id and data.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * An upstream message: where it goes, its id and its data.
 */
public class RemoteMessage {

    private final String to;

    private final String messageId;

    private final Map<String, String> data;

    private RemoteMessage(String to, String messageId, Map<String, String> data) {
        this.to = to;
        this.messageId = messageId;
        this.data = data;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Builds an upstream message to an address such as "SENDER_ID@fcm.googleapis.com". */
    public static class Builder {

        private final String to;

        private String messageId;

        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        /** Replaces the data with a copy of the given map. */
        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, messageId, new HashMap<>(data));
        }
    }
}
