/*
 * Shows one image button that switches the camera flash between torch mode and off, and on a
 * device without a flash shows a dialog whose OK button closes the activity. onResume opens the
 * camera in a background task and then queues a task that turns the flash on; onPause queues a
 * flash-off task, waits for it and releases the camera. The flash tasks read and write the shared
 * camera, parameters and on-flag fields off the UI thread, then update the button image on the UI
 * thread. onStart and onStop report a matching view action to the App Indexing API through the
 * client built in onCreate.
 */
package com.teldanix.smartflashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutionException;

/**
 * Main app activity
 */
public class MainActivity extends Activity implements View.OnClickListener{

    /**
     * Null until CameraDetectionTask opens it, and set back to null in onPause so the next resume
     * opens it again.
     */
    private Camera camera;
    /**
     * Written by the flash tasks on a background thread and read on the UI thread by onClick and
     * toggleButtonImage.
     */
    private boolean mIsFlashOn;
    private boolean mHasFlash;
    /**
     * Non-null only after the camera has opened, so the flash tasks check it together with camera.
     */
    private Camera.Parameters mParameters;
    private ImageButton mBtnSwitch;
    private final String TAG = getClass().getName();

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient mClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBtnSwitch = findViewById(R.id.imageButton);

        // Read once here; it decides whether the button gets a listener, whether mClient is built
        // and whether onResume turns the flash on.
        mHasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // On this path mClient stays null, which onStart and onStop check before using it.
        if(!mHasFlash){
            AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // closing the application
                    finish();
                }
            });
            alert.show();
        } else {
            mBtnSwitch.setOnClickListener(this);
            mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        }
    }


    /**
     * Returns true only when this run opened the camera itself, so it returns false when a camera
     * was already held as well as when opening failed.
     */
    private class CameraDetectionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean hasCamera = false;

            if (null == camera) {

                try {
                    camera = Camera.open();
                    mParameters = camera.getParameters();
                    hasCamera = true;
                } catch (RuntimeException e) {
                    // the camera could not be opened
                    e.getStackTrace();
                }
            }

            // Camera opened flag
            return hasCamera;
        }

        @Override
        protected void onPostExecute(Boolean cameraOpened) {
            if (!cameraOpened) {
                Toast.makeText(MainActivity.this, "Can't open Flash", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Picks the image from the current flag, so it must run after a task has changed mIsFlashOn.
     */
    private void toggleButtonImage(){
        if(mIsFlashOn){
            mBtnSwitch.setImageResource(R.drawable.mybutton);
        }else{
            mBtnSwitch.setImageResource(R.drawable.mybutton_off);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        AsyncTask<Void, Void, Boolean> flashOffTask = new FlashOffTask().execute();
        // Wait for the flash-off task, and so for the tasks queued before it such as a camera
        // still opening, before the camera is released
        try {
            flashOffTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // Cleared here even if the off task failed or found nothing to do, so the flag matches a
        // camera that is about to be released.
        mIsFlashOn = false;
        if (null != camera) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is released in onPause, so reopen it
        new CameraDetectionTask().execute();
        // Give the camera 500 ms to open before turning the flash on
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The flash is turned on again on every resume, not only on the first.
        if (mHasFlash) {
            new FlashOnTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // The tasks check the flag again in the background: after two quick taps on an off flash,
        // the second FlashOnTask finds the flag already true and returns false, leaving the image
        // as it is.
        if(mIsFlashOn){
            new FlashOffTask().execute();
        }else{
            new FlashOnTask().execute();
        }
    }


    private class FlashOffTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            // Before the camera has opened, or after onPause has released it, nothing changes and
            // false keeps the button image as it is.
            if (null != camera && null != mParameters) {
                try {
                    if (mIsFlashOn) {
                        // Turn off flash
                        mParameters = camera.getParameters();
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(mParameters);
                        camera.stopPreview();
                        mIsFlashOn = false;
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean taskOk) {
            if (taskOk) {
                toggleButtonImage();
            }
        }
    }

    private class FlashOnTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (null != camera && null != mParameters) {
                try {
                    // Only acts when the flag says the flash is off, so a repeated FlashOnTask
                    // does nothing.
                    if (!mIsFlashOn) {
                        // Turn on flash
                        mParameters = camera.getParameters();
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(mParameters);
                        camera.startPreview();
                        mIsFlashOn = true;
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean taskOk) {
            if (taskOk) {
                toggleButtonImage();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is only built when the device has a flash
        if (mClient == null) {
            return;
        }
        mClient.connect();
        // The same action is built again in onStop, so the end call reports the action that this
        // start call began.
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page",
                Uri.parse("http://host/path"), Uri.parse("android-app://com.teldanix.smartflashlight/http/host/path"));
        AppIndex.AppIndexApi.start(mClient, viewAction);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mClient == null) {
            return;
        }
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page",
                Uri.parse("http://host/path"), Uri.parse("android-app://com.teldanix.smartflashlight/http/host/path"));
        AppIndex.AppIndexApi.end(mClient, viewAction);
        // Disconnected only after the end call has been made with this client.
        mClient.disconnect();
    }

}
