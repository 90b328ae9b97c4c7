/*
 * Builds and posts the app's notifications, each opening a screen or a link when tapped. Every
 * method follows the same path. It builds an Intent and wraps it in a PendingIntent. It fills a
 * NotificationCompat builder on the "IMPORTANT" channel with the app icon and primary color, then
 * posts it through NotificationManager. The shared static Random supplies both the request code
 * and the notification id, so separate calls normally give separate notifications rather than
 * replacing one another.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingUpdateActivity;
import com.galvoza.smartthings.user.ui.SharedDevicesActivity;
import com.galvoza.smartthings.user.ui.SplashActivity;
import com.rrkabel.smart.R;

import java.util.Random;

public class NotificationHelper {

    // Source of notification ids and of each notification's own request code
    public static Random random = new Random();


    /**
     * Opens the shared devices screen with the udid, the sharer's name and a "key" of
     * "Notification" as extras. The title is formatted with displayName, and the text with
     * sharingUserName and thingName.
     */
    public static void showDeviceSharedNotification(Context context, String udid,
                                                    String sharingUserName,
                                                    String thingName,
                                                    String displayName) {

        // On Android 8.0 and later a notification is shown only if a channel with this id has been
        // created.
        String CHANNEL_ID = "IMPORTANT";

        Intent mainIntent = new Intent(context, SharedDevicesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("udid", udid);
        extras.putString("sharingUserName", sharingUserName);
        extras.putString("key", "Notification");
        mainIntent.putExtras(extras);
        // NEW_TASK with CLEAR_TASK makes the target the only activity of a fresh task, since the
        // tap comes from outside the app.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12 and later require each PendingIntent to state its mutability, so the flag
            // is added only there. The random request code keeps FLAG_UPDATE_CURRENT from
            // overwriting the extras of an earlier pending notification, because extras do not
            // count when PendingIntents are matched.
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.notification_device_share_title, displayName))
                        .setContentText(context.getString(R.string.notification_device_share_text, sharingUserName, thingName))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.app_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.


        mNotifyMgr.notify(random.nextInt(), mBuilder.build());

    }

    public static void showUrlNotification(Context context, String title, String body,
                                           Bitmap image, String url) {

        Intent browserIntent = null;
        if (url.equals("")) {
            browserIntent = new Intent(context, SplashActivity.class);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        } else
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), browserIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String CHANNEL_ID = "IMPORTANT";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);


        mBuilder.setSmallIcon(R.drawable.app_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        // The image is the large icon while collapsed. bigLargeIcon(null) hides that icon when
        // expanded, where the picture itself fills the body.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon((Bitmap) null);
        mBuilder.setStyle(bigPictureStyle).setLargeIcon(image);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.

        mNotifyMgr.notify(random.nextInt(), mBuilder.build());
    }

    /**
     * Opens the update screen for the given udid, with fixed title and text from resources.
     */
    public static void showOtaNotification(Context context, String udid) {

        String CHANNEL_ID = "IMPORTANT";

        Intent mainIntent = new Intent(context, ThingUpdateActivity.class);
        Bundle extras = new Bundle();
        extras.putString("udid", udid);
        mainIntent.putExtras(extras);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.notification_ota_title))
                        .setContentText(context.getString(R.string.notification_ota_text))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.app_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.

        mNotifyMgr.notify(random.nextInt(), mBuilder.build());


    }

    /**
     * Opens the dashboard of the given udid, with the title and message the caller passes.
     */
    public static void showDeviceNotification(Context context, String udid, String title, String msg) {

        String CHANNEL_ID = "IMPORTANT";

        Intent mainIntent = new Intent(context, ThingDashboardActivity.class);
        Bundle extras = new Bundle();
        extras.putString("udid", udid);
        mainIntent.putExtras(extras);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, random.nextInt(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.app_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.

        mNotifyMgr.notify(random.nextInt(), mBuilder.build());


    }


}
