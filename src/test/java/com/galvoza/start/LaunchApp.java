/*
 * Starts whichever activity the manifest marks as launcher, prints its visible view tree and saves
 * a PNG of its window. Native graphics mode and fixed qualifiers make the drawing produce real
 * pixels at a set size. At xhdpi, 2 px per dp, the 360x640dp screen is 720x1280 px.
 */
package com.galvoza.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs the manifest's LAUNCHER activity, prints its views and keeps a screenshot (run by AppLauncher). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher class name comes from resolving the MAIN/LAUNCHER intent limited to the
        // app's own package, so no activity name is written here.
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        main.setClassName(app, name);
        // asSubclass checks at run time that the resolved class really is an Activity before
        // Robolectric builds it.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        // Idling runs work the activity posted while starting, so the dump and the picture include
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] " + activity.getClass().getSimpleName() + " shows:");
        View root = activity.getWindow().getDecorView();
        // The dump starts at the content view, leaving out the window decoration around it.
        dump(root.findViewById(android.R.id.content), "  ");
        // The bitmap takes the decor view's measured size, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screenshot " + out);
    }

    private static void dump(View v, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id print no id part; the others print their resource entry name after
        // #.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
