/*
 * Hands out one shared Otto Bus, created once when the class loads.
 */
package alb.ionian.dentem.bus;

import com.squareup.otto.Bus;

public class BusProvider {

    private static final Bus BUS = new Bus();

    public BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
