/*
 * Camera screen that scans for QR codes and returns a detected one to the caller as the "Barcode"
 * extra with result code 0. Camera permission is checked in onCreate and requested if missing. The
 * camera source is built once permission is held and started on each resume, then stopped on pause
 * and released on destroy. A denied permission either finishes with result code 16 or shows an
 * in-layout message that offers the app settings. A pinch gesture zooms the camera by the
 * gesture's scale factor when it ends.
 */
package com.prinevia.zips.ui.activation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prinevia.zips.ui.activation.camera.CameraSource;
import com.prinevia.zips.ui.activation.camera.CameraSourcePreview;

import gov.nyc.zips.R;

import java.io.IOException;

public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeListener {

    private CameraSourcePreview preview;
    private CameraSource cameraSource;
    private ScaleGestureDetector scaleDetector;

    /**
     * Builds the detector and camera source but does not start them; startCameraIfReady starts the
     * preview. Detections pass through a MultiProcessor to trackers made by BarcodeTrackerFactory,
     * and that factory is given this activity as its BarcodeListener.
     */
    @SuppressLint("InlinedApi")
    private void startCameraSource() {
        Context context = getApplicationContext();
        final BarcodeDetector detector = new BarcodeDetector
                .Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        final BarcodeTrackerFactory tracker = new BarcodeTrackerFactory(this);
        detector.setProcessor(new MultiProcessor.Builder<>(tracker).build());

        // A detector that is not operational is still used. The only reaction is a toast, shown
        // when the sticky low-storage broadcast is present, which registerReceiver with a null
        // receiver returns.
        if (!detector.isOperational()) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, filter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low Storage", Toast.LENGTH_LONG).show();
            }
        }

        final CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(getApplicationContext(), detector);
        builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        builder.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        builder.setRequestedPreviewSize(1600, 1024);
        builder.setRequestedFps(15.0f);

        builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        builder.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

        cameraSource = builder.build();
    }

    /**
     * Zoom is applied once per pinch, when it ends. onScaleBegin returns true so the detector
     * tracks the gesture. onScale returns false so the detector keeps accumulating, which makes
     * the final factor relative to the span at the gesture's start.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            cameraSource.zoom(detector.getScaleFactor());
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the system says a rationale should be shown, the in-layout message appears instead of
     * asking again. Otherwise the system dialog is requested with request code 2, which
     * onRequestPermissionsResult checks for.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showPermissionDenied();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    /**
     * Opens this app's page in the system settings, in a new task kept out of history and recents,
     * where the camera permission can be granted.
     */
    private void openAppSettings() {
        Intent appDetailIntent = new Intent();
        appDetailIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appDetailIntent.setData(Uri.parse("package:" + getPackageName()));
        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(appDetailIntent);
    }

    /**
     * Shows the layout's decline message with the app name filled into both placeholders. If the
     * layout has no such container, nothing happens.
     */
    private void showPermissionDenied() {
        final View container = findViewById(R.id.camera_decline_message);

        if (container != null) {
            TextView textView = (TextView) container.findViewById(R.id.camera_permission_error_text);
            if (textView != null) {
                textView.setText(getString(R.string.camera_decline_message, getString(R.string.app_name), getString(R.string.app_name)));
            }

            container.setVisibility(View.VISIBLE);

            container.findViewById(R.id.cancel_dialoag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel ends the scan with result code 16 and an empty intent, the same
                    // result as a denied request.
                    setResult(16, new Intent());
                    finish();
                }
            });

            container.findViewById(R.id.launch_permission_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppSettings();
                    // The message is hidden before returning to this screen, so onResume starts
                    // the camera if permission was granted in the meantime.
                    container.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * If Google Play services is unavailable, its error dialog is shown and the activity finishes
     * when the dialog is dismissed. In either case the preview then starts if a camera source
     * exists.
     */
    private void startCameraIfReady() throws SecurityException {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();

            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (IOException e) {
                String tag = "Unable to start camera source. " + e;
                // If starting fails, the activity finishes and the source is released and cleared
                // so that it is not reused.
                finish();
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * A detection sets result code 0 with the Barcode as an extra and closes the screen. This work
     * is done on the UI thread through runOnUiThread.
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("Barcode", barcode);
                setResult(0, data);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.barcode_capture);
        overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());

        // Without permission the source is not built here; onRequestPermissionsResult or a later
        // onResume builds it.
        if (hasCameraPermission()) {
            startCameraSource();
        } else {
            requestCameraPermission();
        }

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The preview is released only at destroy. onPause only stops it, so onResume can start it
        // again.
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same fade pair as on entry, applied only when the activity is closing.
        if (isFinishing()) {
            overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
        }

        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Only request code 2 is handled. A first result that is not PERMISSION_GRANTED (0) finishes
     * with result code 16. An empty results array, which the platform delivers when the request is
     * interrupted, returns without building anything and leaves that to onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            String tag = "Got unexpected permission result: " + requestCode;
            return;
        }

        if (grantResults.length > 0 && grantResults[0] != 0) {
            setResult(16, new Intent());
            finish();
            return;
        } else if (grantResults.length <= 0 || grantResults[0] != 0) {
            // This branch is reached only with an empty results array, because a non-zero first
            // result has already returned above.
            String tag2 = "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)");
            return;
        }

        // On a grant the source is built here, and starting it is left to startCameraIfReady in
        // onResume.
        startCameraSource();
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the source if permission arrived since onCreate, then starts the preview. Without
        // permission nothing happens.
        if (hasCameraPermission()) {
            if (cameraSource == null) {
                startCameraSource();
            }

            startCameraIfReady();
        }
    }

    // The scale detector may throw; fall back to the default touch handling.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            // The touch counts as handled if either the scale detector or the default handling
            // consumes it.
            boolean b = scaleDetector.onTouchEvent(e);
            return b || super.onTouchEvent(e);
        } catch (Exception ex) {
            return super.onTouchEvent(e);
        }
    }
}
