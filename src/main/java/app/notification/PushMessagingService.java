package app.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvoza.base.AppStorage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Receives the app's Firebase push messages and shows each one through NotificationHelper by its
 * "type": "ota" (firmware update), "alert" (device alert), "promotion" (with or without a link) and
 * "device_shared". A new token is stored; sign-in sends it to the cloud as fcm_id.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("ota".equals(type)) {
            NotificationHelper.showOtaNotification(this, data.get("udid"));
        } else if ("alert".equals(type)) {
            NotificationHelper.showDeviceNotification(this, data.get("udid"), data.get("title"), data.get("msg"));
        } else if ("promotion".equals(type)) {
            String url = data.get("url");
            NotificationHelper.showUrlNotification(this, data.get("title"), data.get("body"),
                    image(data.get("image")), url == null ? "" : url);
        } else if ("device_shared".equals(type)) {
            NotificationHelper.showDeviceSharedNotification(this, data.get("udid"), data.get("sharingUserName"),
                    data.get("thingName"), data.get("displayName"));
        }
    }

    @Override
    public void onNewToken(String token) {
        AppStorage.saveFcmToken(this, token);
    }

    /** The promotion's picture from its address (messages arrive off the main thread); null without one. */
    private static Bitmap image(String address) {
        if (address == null) return null;
        try (InputStream in = new URL(address).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
