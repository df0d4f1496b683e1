package cn.com.torsanix.app.widgets;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus. Events are posted and received on the main thread.
 */
public final class BusProvider {
    /**
     * Otto's plain Bus() checks that each post and register happens on the main thread.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
