/*
 * Carries a DisplayService reference so that code holding this Binder can reach that service.
 */
package app.display;

import android.os.Binder;

import sts.freshmarket.DisplayService;

public final class ServiceBinder extends Binder {
    public final DisplayService service;

    public ServiceBinder(DisplayService service) {
        this.service = service;
    }
}
