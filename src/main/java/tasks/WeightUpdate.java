package tasks;

import app.display.DisplayController;

/** Posted on the controller's main-thread handler: hands one weight to the slot's callbacks. */
public final class WeightUpdate implements Runnable {
    public final DisplayController session;
    public final String weight;
    public final boolean stable;
    public final String unit;

    public WeightUpdate(DisplayController session, String weight, boolean stable, String unit) {
        this.session = session;
        this.weight = weight;
        this.stable = stable;
        this.unit = unit;
    }

    @Override
    public final void run() {
        session.listener.onScaleData(session.screenId, weight, stable, unit);
    }
}
