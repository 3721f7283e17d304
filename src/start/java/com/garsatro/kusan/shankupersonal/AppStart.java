/*
 * Runs the app under Robolectric and draws its first two screens to PNG files. The start() method
 * brings up LockerBackend and TrackingService first and stops both in a finally block, so they
 * shut down even when a step fails. save() idles the main looper, draws the decor view into an
 * ARGB bitmap of its laid-out size and writes it out.
 */
package com.garsatro.kusan.shankupersonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.LockerBackend;
import stubs.TrackingService;

/**
 * The start: Robolectric hosts the app. It starts both stand-ins, installs the app with its
 * permissions, opens LaunchActivity, lets its 3 s pass, opens the MainActivity it started and
 * saves each screen as target/launch.png and target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        LockerBackend backend = LockerBackend.start();
        TrackingService tracking = TrackingService.start();
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the package declares, so no screen stops at a runtime permission
        // request.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        try {
            Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            save(launch, "target/launch.png");
            Intent next = null;
            // Polls up to 100 times at 50 ms, which gives the launch screen about 5 s to start its
            // successor.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                next = shadowOf(launch).getNextStartedActivity();
            }
            // Builds MainActivity from the launch screen's own intent, so it receives whatever
            // extras that screen put on it.
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            save(main, "target/main.png");
            System.out.println("Started " + main.getClass().getName() + "; screens saved under target/");
        } finally {
            backend.stop();
            tracking.stop();
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        // Runs pending main-thread work first, so layout and posted updates appear in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
