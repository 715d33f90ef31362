/*
 * A one-slot mailbox between menu polls and apply: offer stores one event, take hands it out only
 * while foreground, and clear drops it when the menu stops.
 */
package info.syvolix.player;

final class DiscMenuDelivery {
    static final class Event {
        final long[] commands;
        final int[] pixels;
        Event(long[] commands, int[] pixels) {
            this.commands = commands;
            this.pixels = pixels;
        }
    }

    private boolean foreground = true;
    private Event pending;

    void foreground(boolean value) { foreground = value; }

    void offer(long[] commands, int[] pixels) {
        // Only one event may wait for delivery at a time.
        if (pending != null) throw new IllegalStateException("Undelivered disc event");
        pending = new Event(commands, pixels);
    }

    Event take() {
        // In the background the event stays pending until foreground(true) and the next take.
        if (!foreground) return null;
        Event current = pending;
        pending = null;
        return current;
    }

    void clear() { pending = null; }
}
