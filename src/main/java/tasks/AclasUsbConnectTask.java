package tasks;

import app.display.DisplayController;
import app.display.ErrorTask;

import com.example.scaler.AclasScaler;

import java.io.IOException;

/**
 * Connects the USB adapter at index (in the order getAclasUsbDevices lists them) through the
 * scale SDK. Like ConnectTask and OpenTask it holds the controller lock and clears busy when done.
 */
public final class AclasUsbConnectTask implements Runnable {
    public final int index;
    public final int kind;
    public final DisplayController controller;

    public AclasUsbConnectTask(int index, int kind, DisplayController controller) {
        this.index = index;
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        DisplayController.lock.lock();
        try {
            controller.readIdPending = true;
            AclasScaler scaler = controller.getScaler(1);
            scaler.AclasDisconnect();
            Thread.sleep(400);
            String name = AclasScaler.getUsbDeviceNames(controller.activity).get(index);
            int ret = scaler.AclasConnect(name);
            // -4: the permission request is out; the SDK connects when it is granted
            if (ret != 0 && ret != -4) {
                controller.handler.post(new ErrorTask(controller, new IOException("connect " + name + " returned " + ret), 1));
            }
        } catch (Exception e) {
            controller.handler.post(new ErrorTask(controller, e, 1));
        } finally {
            DisplayController.busy.set(false);
            DisplayController.lock.unlock();
        }
    }
}
