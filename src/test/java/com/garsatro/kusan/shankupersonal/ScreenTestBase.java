package com.garsatro.kusan.shankupersonal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.LockerBackend;
import stubs.TrackingService;

/**
 * Does the host's part for each test: a fresh process (the app's singletons), the device id, the
 * permissions an install grants, and both stand-ins running with their seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected static final String DEVICE = "device-a";
    protected static final String GESTURE = "1235";

    protected LockerBackend backend;

    @Before
    public void setUpHost() throws Exception {
        // Each class's static "instance" is cleared so the singleton is built again against this
        // test's application.
        for (Class<?> c : new Class<?>[]{SettingSP.class, ShanKuTimer.class,
                com.garsatro.kusan.shankupersonal.home.logisitcs.LogisticsSP.class,
                com.garsatro.kusan.shankupersonal.frame.utils.LogoLoaderHelper.class,
                com.garsatro.kusan.shankupersonal.frame.utils.PhotoLoaderHelper.class}) {
            setStatic(c, "instance", null);
        }
        // A fresh connection pool too: a pooled connection to an earlier test's server fails, and
        // async-http's retry then sleeps with SystemClock, moving this test's clock.
        setStatic(com.garsatro.kusan.shankupersonal.frame.utils.HttpClient.class, "client", null);
        // LifecycleHandler's counters and activity list are static, so without this reset they
        // would carry counts and screens over from the previous test.
        for (String counter : new String[]{"resumed", "paused", "started", "stopped", "destroyed", "created"}) {
            setStatic(LifecycleHandler.class, counter, 0);
        }
        ((List<?>) getStatic(LifecycleHandler.class, "activityList")).clear();
        // A fixed ANDROID_ID makes the device id the app reads match DEVICE, which logIn passes to
        // backend.login.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        String[] permissions = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        backend = LockerBackend.start();
        // This puts the seed data back, so changes made by an earlier test do not carry over.
        backend.reset();
        TrackingService.start();
    }

    @After
    public void tearDownHost() throws Exception {
        // Screens the test left open are destroyed, as the process would end, so their threads
        // (the home page's auto-scroll) post nothing into a later test and move no clock there.
        for (Activity open : new ArrayList<>((List<Activity>) getStatic(LifecycleHandler.class, "activityList"))) {
            // Robolectric's shadow keeps the controller that built the activity. An activity built
            // without one has none and is skipped.
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(open), "controller");
            if (controller != null && !open.isDestroyed()) {
                controller.destroy();
            }
        }
        // ImageLoader is a process-wide singleton. Destroying it means the next test's init
        // configures it from scratch.
        ImageLoader.getInstance().destroy();
    }

    /** Logs the phone in on this device with its gesture stored, as after login and gesture setup. */
    protected void logIn(String phone) {
        SettingSP sp = SettingSP.getInstance(RuntimeEnvironment.getApplication());
        sp.setPhoneNum(phone);
        sp.setLoginPassword(GESTURE);
        // The token comes straight from the backend, so no login screen runs.
        ShanKuApplication.getInstance().setToken(backend.login(phone, DEVICE));
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        // The failure message is the class that was actually started.
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected String nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This returns null when nothing started or when the intent names no component, as with an
        // implicit action.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the main looper until the condition holds (a reply from a stand-in arrives). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is wall time, not looper time. The sleep gives server threads time to
        // reply between idles.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // This fails if the view is missing or has no click listener, since performClick returns
        // false without one.
        assertTrue("no view " + id, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a gesture through the given points (1 to 9) of the 3x3 grid in the container. */
    protected void drawGesture(android.view.ViewGroup container, String points) {
        View grid = container.getChildAt(0);
        View line = container.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length(); i++) {
            // Point '1' is child 0 and '9' is child 8. All events go to the line view (child 1)
            // with the same event time; a single point gives only DOWN then UP.
            View p = ((android.view.ViewGroup) grid).getChildAt(points.charAt(i) - '1');
            float x = (p.getLeft() + p.getRight()) / 2f, y = (p.getTop() + p.getBottom()) / 2f;
            line.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == points.length() - 1) {
                line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Drags a finger from the upper middle of the view by (dx, dy) in ten moves, lifts it and lets the view settle. */
    protected void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at half the width and a quarter of the height. With dx 600 each of the
        // ten moves adds 60 px, 20 ms apart, and the finger lifts at 220 ms. The 1 s idle lets
        // scrolling and refresh settle.
        float x = view.getWidth() / 2f, y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
