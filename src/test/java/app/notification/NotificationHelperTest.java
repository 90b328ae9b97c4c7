/*
 * Drives the push messaging service. push turns key/value pairs into RemoteMessages and feeds them
 * to onMessageReceived. shown finds a posted notification by its title, tap recovers the intent
 * saved in its content PendingIntent, and open checks that intent's target and then starts that
 * screen. A device is saved to storage first so that the update and alert messages can refer to
 * it. A separate test checks that a new messaging token is stored.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingUpdateActivity;
import com.galvoza.smartthings.user.ui.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push messages (promotion, firmware update, device alert) the service shows, the screens their taps open, and a new token. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches every notification the manager has posted and throws an AssertionError when none
     * has this title, so callers never get null.
     */
    private Notification shown(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        throw new AssertionError("no notification " + title);
    }

    private static Intent tap(Notification n) {
        // The shadow of the PendingIntent holds the Intent it was created with.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Activity open(Class<? extends Activity> screen, Intent tap) {
        // The target component is checked before the screen is built, so a wrong destination fails
        // here instead of starting the wrong activity.
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        // setup runs create, start and resume, and callers then check that the screen did not
        // finish itself.
        return Robolectric.buildActivity(screen, tap).setup().get();
    }

    /**
     * The service is created once per test instance, and push calls its onMessageReceived
     * directly.
     */
    private final PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

    /** A push message with the given data (key, value, key, value ...), as Firebase hands it to the service. */
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("to");
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    @Test
    public void pushMessagesOpenTheUpdateTheDashboardOrTheLink() throws Exception {
        JSONObject thing = new JSONObject("{udid:'n1',hardware_id:'AA:BB:CC:DD:EE:0B',type:5,password:'p',firmware:'1.0',"
                + "f_lib_ver:'2',f_cc_ver:'4',config_ver:'1',name:'Hall fan',config:{pow:{type:'power'},fspd:{type:'fanSpeed',values:{min:1,max:5}}}}");
        Device fan = new Device(thing);
        fan.setController(new DeviceState("n1", new JSONObject("{pow:0}"), new JSONObject("{connected:true,ts:1}")));
        // Stores device n1 so that the update and the first alert name a known thing. n2 is never
        // stored.
        AppStorage.saveThingList(app, Collections.singletonList(fan));
        // A small real PNG on disk gives the promotion an image URI that the service loads into
        // the big picture style.
        File banner = File.createTempFile("banner", ".png");
        try (FileOutputStream out = new FileOutputStream(banner)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        push("type", "ota", "udid", "n1");
        push("type", "alert", "udid", "n1", "title", "Filter", "msg", "Clean the filter");
        push("type", "alert", "udid", "n2", "title", "Fan stalled", "msg", "Check the blades");
        push("type", "promotion", "title", "Sale", "body", "20% off", "image", banner.toURI().toString(), "url", "shop.example/sale");
        push("type", "promotion", "title", "News", "body", "New app version");
        // Six messages are pushed, but the unknown type posts nothing, which is why five
        // notifications are expected below.
        push("type", "unknown", "title", "Nothing");

        assertEquals(5, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        Notification update = shown(app.getString(com.rrkabel.smart.R.string.notification_ota_title));
        assertEquals("n1", tap(update).getStringExtra("udid"));
        assertFalse(open(ThingUpdateActivity.class, tap(update)).isFinishing());
        // The alert's tap opens the dashboard for its device, and that screen stays open.
        assertFalse(open(ThingDashboardActivity.class, tap(shown("Filter"))).isFinishing());
        assertEquals("n1", tap(shown("Filter")).getStringExtra("udid")); // each alert keeps its own device
        assertEquals("n2", tap(shown("Fan stalled")).getStringExtra("udid"));
        Notification sale = shown("Sale");
        assertEquals(Intent.ACTION_VIEW, tap(sale).getAction());
        assertEquals("http://shop.example/sale", tap(sale).getDataString());
        assertNotNull(sale.extras.getParcelable(Notification.EXTRA_PICTURE));
        // A promotion without url or image opens the splash screen instead of a view intent.
        assertEquals(SplashActivity.class.getName(), tap(shown("News")).getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsStoredForSignIn() {
        service.onNewToken("token-2");
        // After onNewToken the same token is returned by AppStorage.
        assertEquals("token-2", AppStorage.getFcmToken(app));
    }
}
