/*
 * Exposes a device's title, its item names as a pending result, and a listener.
 */
package app.devices.model;

import tasks.PendingResult;

public interface DeviceDataSource {
    String getTitle();
    PendingResult<String> getItemNames();
    void setListener(Listener l);
    interface Listener {}
}
