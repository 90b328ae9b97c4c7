package util;

import android.content.Context;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;

public class DeviceUtils {

    // Mesh management applies once one of the user's devices supports mesh
    public static boolean isMeshSupported(Context context) {
        for (Device device : AppStorage.getAllThings(context)) {
            if (device.isMeshSupported()) return true;
        }
        return false;
    }

    // Key of the Alexa account-link "state"; the linking service decrypts it with the same key
    public static String getStateKey() {
        return IACEApp.setting("alexa.state.key", "com.rrkabel.smart");
    }
}
