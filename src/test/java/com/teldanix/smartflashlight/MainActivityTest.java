/*
 * Robolectric tests that run MainActivity through its lifecycle with the camera-flash feature
 * switched on or off, and check the torch, the button image, the dialogs and toasts, and the App
 * Indexing calls. Camera work runs on AsyncTasks, so each step is followed by settle() before
 * anything is asserted. The activity's private camera field is read by reflection. Shadow classes
 * swap in a slow camera or one that cannot open, and App Indexing calls are checked through the
 * log lines the AppIndex stub writes.
 */
package com.teldanix.smartflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Lets the queued AsyncTasks finish, then runs their onPostExecute on the main looper. */
    private static void settle() throws InterruptedException {
        // The serial executor runs tasks one at a time in submission order, so this countDown runs
        // only after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Posted results, such as onPostExecute, run only when the main looper is idled, so they
        // need this step after the background work is done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes MainActivity, leaving its AsyncTasks running. */
    private static ActivityController<MainActivity> start(boolean hasFlash) {
        // The feature is set before the activity is built, so the activity sees it from creation
        // onward.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        // setup() runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ActivityController<MainActivity> launch(boolean hasFlash) throws InterruptedException {
        ActivityController<MainActivity> controller = start(hasFlash);
        settle();
        return controller;
    }

    private static Camera camera(MainActivity activity) {
        // The field is looked up by name at run time, so renaming it in MainActivity breaks these
        // tests when they run, not when they compile.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /**
     * "Lit" means torch flash mode, a running preview and the mybutton image; "unlit" means flash
     * mode off, no preview and mybutton_off. The camera field must be non-null here.
     */
    private static void assertTorch(MainActivity activity, boolean lit) {
        Camera camera = camera(activity);
        assertEquals(lit ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF,
                camera.getParameters().getFlashMode());
        assertEquals(lit, shadowOf(camera).isPreviewing());
        ImageButton button = activity.findViewById(R.id.imageButton);
        assertEquals(lit ? R.drawable.mybutton : R.drawable.mybutton_off,
                shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void launchLightsTheTorch() throws Exception {
        assertTorch(launch(true).get(), true);
    }

    @Test
    public void tapTogglesTheTorch() throws Exception {
        MainActivity activity = launch(true).get();
        ImageButton button = activity.findViewById(R.id.imageButton);
        // The toggle finishes on a background task, so the state is checked only after settle().
        button.performClick();
        settle();
        assertTorch(activity, false);
        button.performClick();
        settle();
        assertTorch(activity, true);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeLightsItAgain() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        // The camera is saved before pausing because the field no longer holds it afterwards.
        Camera first = camera(controller.get());
        controller.pause();
        settle();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        settle();
        // After resume, a newly opened camera must be lit.
        assertTorch(controller.get(), true);
    }

    /** A camera that takes a second to open and 300 ms to read its parameters. */
    @Implements(Camera.class)
    public static class ShadowSlowCamera extends ShadowCamera {
        private static void slow(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The checked exception is wrapped so these shadow methods need no throws clause.
                throw new RuntimeException(e);
            }
        }

        @Implementation
        protected static Camera open() {
            slow(1000);
            // After the delay, opening behaves like the normal ShadowCamera.
            return ShadowCamera.open();
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            slow(300);
            return super.getParameters();
        }
    }

    @Test
    @Config(shadows = ShadowSlowCamera.class)
    public void pauseWaitsForASlowCameraBeforeReleasingIt() throws Exception {
        // start() is used instead of launch(), so the first pause arrives while open() is still
        // sleeping.
        ActivityController<MainActivity> controller = start(true);
        ImageButton button = controller.get().findViewById(R.id.imageButton);
        // Left while the camera is still opening, then while the flash-off task reads the parameters
        for (int leave = 0; leave < 2; leave++) {
            controller.pause();
            settle();
            // A null field after settle() shows that pause waited for the slow task before
            // releasing and clearing the camera.
            assertNull(camera(controller.get()));
            assertEquals(R.drawable.mybutton_off, shadowOf(button.getDrawable()).getCreatedFromResId());
            controller.resume();
            settle();
            assertTorch(controller.get(), true);
        }
    }

    @Implements(Camera.class)
    public static class ShadowCameraInUse {
        @Implementation
        protected static Camera open() {
            // Every open throws, so the activity never gets a camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void cameraThatCannotOpenShowsAToast() throws Exception {
        launch(true);
        assertEquals("Can't open Flash", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noFlashShowsTheErrorAndOkFinishes() throws Exception {
        MainActivity activity = launch(false).get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(alert);
        assertEquals("Error", shadow.getTitle().toString());
        assertEquals("Sorry, your device doesn't support flash light!", shadow.getMessage().toString());
        // With no flash, nothing may be logged under AppIndex, so App Indexing was never started.
        assertTrue(ShadowLog.getLogsForTag("AppIndex").isEmpty());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click is handled through the main looper, so it must be idled before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appIndexingStartsAndEndsTheMainPage() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        controller.pause().stop();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndex")) {
            messages.add(item.msg);
        }
        // This is the action name, a space and the app URI, in the order the AppIndex stub logs
        // them.
        String page = "Main Page android-app://com.teldanix.smartflashlight/http/host/path";
        // Exactly one start and then one end are expected.
        assertEquals(Arrays.asList("start " + page, "end " + page), messages);
    }
}
