/*
 * Exposes a Firebase installation's ID and auth token as asynchronous PendingResult values.
 */
package installation;

import com.google.firebase.installations.InstallationTokenResult;

import tasks.PendingResult;

public interface InstallationProvider {
    PendingResult<InstallationTokenResult> getToken(boolean forceRefresh);

    PendingResult<String> getId();
}
