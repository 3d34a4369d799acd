package com.galvitia.c2c;

import android.Manifest;
import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.utils.AppDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in with its seed and gives the app's Application to each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String RESIDENT_ID = "900101-14-5555";
    protected static final String RESIDENT_PASSWORD = "Password123";

    protected AppDelegate app;

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        // FileProvider keeps the folders of the first app it served (a static cache); each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The main thread outlives a test: animators its screens left running (the profile's spinner
        // restarts itself when it ends) would keep every later looper run busy.
        Field running = AnimationHandler.class.getDeclaredField("mAnimationCallbacks");
        running.setAccessible(true);
        for (Object animator : new ArrayList<>((List<?>) running.get(AnimationHandler.getInstance()))) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).removeAllListeners();
                ((ValueAnimator) animator).cancel();
            }
        }
        BackendServer.reset();
        app = (AppDelegate) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * The requests a test started finish within it; their replies, queued on the main looper, are
     * dropped with it instead of reaching the next test's screens. The looper is not run here: a
     * reply could restart the profile's spinner, which never ends.
     */
    @After
    public void finishRequests() throws InterruptedException {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 15000;
        while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty() || serialTaskPending()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * AsyncTask.execute() hands its task to SERIAL_EXECUTOR, whose mActive stays set from then
     * until the task has run. The pool alone can look idle while a new worker thread is starting.
     */
    private static boolean serialTaskPending() {
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity the way the system does: by the launcher intent. */
    protected Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launch);
    }

    protected Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked for last. */
    protected Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        return launch(next);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving on, until the condition holds (requests run on real threads). */
    protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the double-tap time pass, so that a tap after an earlier one on the same list is a tap of its own. */
    protected static void letDoubleTapTimePass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected void waitForDialog(String message) throws InterruptedException {
        waitUntil("dialog \"" + message + "\"", () -> message.equals(dialogMessage()));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Logs the seeded resident in from the launcher and starts the home screen. */
    protected MainActivity home() throws Exception {
        return home(RESIDENT_ID, RESIDENT_PASSWORD);
    }

    /** Logs a seeded user in from the launcher and starts the home screen. */
    protected MainActivity home(String id, String password) throws Exception {
        return homeController(id, password).get();
    }

    protected ActivityController<MainActivity> homeController() throws Exception {
        return homeController(RESIDENT_ID, RESIDENT_PASSWORD);
    }

    /** Logs a seeded user in and starts the home screen by the intent the login screen sent. */
    protected ActivityController<MainActivity> homeController(String id, String password) throws Exception {
        Activity login = launch();
        type(login, R.id.et_username_sw, id);
        type(login, R.id.et_password_sw, password);
        click(login, R.id.btn_Login_sw);
        waitUntil("home", () -> shadowOf(login).peekNextStartedActivity() != null
                && MainActivity.class.getName().equals(shadowOf(login).peekNextStartedActivity().getComponent().getClassName()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        idle();
        return main;
    }

    /** The fragment shown in the home screen's container. */
    protected static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNew);
    }

    /** The pull to refresh: what the layout calls once a finger has pulled its spinner into place. */
    protected static void pull(View swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A camera app on the device, so the screens' Take Photo intents have somewhere to go. */
    protected void installCamera() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }
}
