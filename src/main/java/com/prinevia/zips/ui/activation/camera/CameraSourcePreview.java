package com.prinevia.zips.ui.activation.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.prinevia.zlog.ZLog;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource. start() opens the camera at once, so a missing
 * camera is reported to the caller; the preview itself starts when the surface is ready.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean surfaceAvailable = false;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    ZLog.e("Could not start camera source. " + e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.open();
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
