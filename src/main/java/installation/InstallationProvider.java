package installation;

import com.google.firebase.installations.f_2;

import tasks.PendingResult;

public interface InstallationProvider {
    /**
     * Both calls finish asynchronously; read results once the pending result completes.
     */
    PendingResult<f_2> getToken(boolean forceRefresh);

    PendingResult<String> getId();
}
