package ie.nordavex.extremepush.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How tags or impressions reach the server. IMMEDIATE sends each hit at once: a plain hit alone,
 * a hit with a value as a one-item bundle. BATCH holds the hits until the limit is reached or
 * releaseElements is called, then sends them as one bundle while no other bundle of the kind is
 * in flight. HitStrategyFactory supplies the item type, the senders and the lock.
 */
public abstract class HitStrategy<T> {

    public enum Type { IMMEDIATE, BATCH }

    private final Type type;

    private final int limit;

    private final List<T> held = new ArrayList<T>();

    protected HitStrategy(Type type, int limit) {
        this.type = type;
        this.limit = limit;
    }

    protected abstract T newItem(String name, String value);

    protected abstract void send(String name);

    protected abstract void sendBundle(List<T> items);

    /**
     * Sets the kind's BundleMemory lock and returns true, or returns false when it is already set.
     */
    protected abstract boolean takeLock();

    public synchronized void saveElement(String name) {
        if (type == Type.IMMEDIATE) {
            // An immediate plain hit goes out by name alone, with no item and no lock.
            send(name);
        } else {
            hold(newItem(name, null));
        }
    }

    public synchronized void saveElement(String name, String value) {
        if (type == Type.IMMEDIATE) {
            // Sent without takeLock, so immediate one-item bundles can be in flight together.
            sendBundle(Collections.singletonList(newItem(name, value)));
        } else {
            hold(newItem(name, value));
        }
    }

    /**
     * Takes back the items of a failed bundle. They are held, ahead of newer hits, until the next
     * release, so a failing server is not retried in a loop.
     */
    public synchronized void saveElements(List<T> items) {
        // Put in front to keep the hit order: held [c] plus failed [a, b] gives [a, b, c].
        held.addAll(0, items);
    }

    /**
     * Sends everything held as one bundle, unless nothing is held or a bundle of this kind is
     * still in flight (then the items wait for the next release).
     */
    public synchronized void releaseElements() {
        // The lock is taken only when something is held; an empty release must not set a lock that
        // no answer would clear.
        if (held.isEmpty() || !takeLock()) return;
        // A copy is sent, so later holds never change the bundle in flight.
        List<T> bundle = new ArrayList<T>(held);
        held.clear();
        sendBundle(bundle);
    }

    private void hold(T item) {
        held.add(item);
        // While the lock is busy, held grows past the limit and each new hold tries the release
        // again; a limit of 1 or less releases on every hit.
        if (held.size() >= limit) {
            releaseElements();
        }
    }
}
