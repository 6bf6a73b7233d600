/*
 * Builds the two HitStrategy subclasses, one for tags and one for impressions. They differ only in
 * item type, in the ConnectionManager methods that send, and in the BundleMemory flag that guards
 * their bundles. HitStrategy decides when to send; these subclasses supply how.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;

import java.util.List;

/**
 * Makes the tag and impression strategies: each sends through ConnectionManager and guards its
 * bundles with its own BundleMemory lock.
 */
public class HitStrategyFactory {

    /**
     * limit is the held count at which a BATCH strategy releases its bundle.
     */
    public static HitStrategy<TagItem> getTagStrategy(final ConnectionManager connectionManager,
                                                      HitStrategy.Type type, int limit) {
        return new HitStrategy<TagItem>(type, limit) {
            protected TagItem newItem(String name, String value) {
                return new TagItem(name, value);
            }

            protected void send(String name) {
                // Used only in IMMEDIATE mode, for a tag hit without a value.
                connectionManager.sendHitTag(name);
            }

            protected void sendBundle(List<TagItem> items) {
                connectionManager.sendTagsBundle(items);
            }

            protected boolean takeLock() {
                // While a tags bundle is in flight this returns false, so releaseElements keeps
                // the items held until a later release.
                if (BundleMemory.tLock) return false;
                BundleMemory.tLock = true;
                return true;
            }
        };
    }

    public static HitStrategy<ImpressionItem> getImpressionStrategy(final ConnectionManager connectionManager,
                                                                    HitStrategy.Type type, int limit) {
        return new HitStrategy<ImpressionItem>(type, limit) {
            protected ImpressionItem newItem(String name, String value) {
                return new ImpressionItem(name, value);
            }

            protected void send(String name) {
                // Used only in IMMEDIATE mode, for an impression hit without a value.
                connectionManager.sendHitImpression(name);
            }

            protected void sendBundle(List<ImpressionItem> items) {
                connectionManager.sendImpressionsBundle(items);
            }

            protected boolean takeLock() {
                // A separate flag, so an in-flight tags bundle never holds back impressions.
                if (BundleMemory.iLock) return false;
                BundleMemory.iLock = true;
                return true;
            }
        };
    }
}
