package com.otaliastudios.cameraview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.Camera1Engine;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the camera device (there is none here). The served CameraView stays; the device
 * behind it is this class.
 *
 * Use: {@code StandInCameraDevice.show(context, jpeg)} puts an image (JPEG bytes) in front of the
 * lens until another one is shown ({@code null} covers the lens). From then on every CameraView of
 * an activity that is created, started or resumed is served by this device:
 * - while the view is open ({@code open()} until {@code close()}), a preview frame of the image goes
 *   to the view's frame processors every {@link #FRAME_INTERVAL_MS} ms, as NV21 in the sensor's
 *   orientation (turned 90 degrees from upright for the back camera, 270 for the front one, with
 *   that rotation as the frame's {@code rotationToView}), as a phone's camera gives them;
 * - {@code takePicture()} and {@code takePictureSnapshot()} on an open view hand the shown JPEG,
 *   upright, to the view's CameraListeners ({@code onPictureTaken}, on the main thread).
 * The processors run on CameraView's own worker thread; callbacks posted to the main thread run
 * when its looper runs (in Robolectric: idle the main looper).
 */
public final class StandInCameraDevice {
    public static final long FRAME_INTERVAL_MS = 100;

    private static volatile byte[] jpeg;
    private static volatile byte[] nv21Back;
    private static volatile byte[] nv21Front;
    private static volatile int width;
    private static volatile int height;
    private static Application registeredOn;
    private static final Map<CameraView, Boolean> SERVED = new WeakHashMap<>();
    private static final Set<DeviceEngine> OPEN = new CopyOnWriteArraySet<>();
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-camera");
        t.setDaemon(true);
        return t;
    });

    static {
        // Frames come from one still image on a fixed 100 ms schedule, in place of the stream a
        // real camera sends at its own rate; with no image shown, no frames go out.
        FRAMES.scheduleWithFixedDelay(StandInCameraDevice::sendFrames, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private StandInCameraDevice() {
    }

    /** Shows the lens this JPEG (null: nothing) and serves the CameraViews of the app's activities. */
    public static synchronized void show(Context context, byte[] image) {
        Application app = (Application) context.getApplicationContext();
        if (registeredOn != app) {
            // a new run of the app: the views of the last one are gone
            OPEN.clear();
            registeredOn = app;
            app.registerActivityLifecycleCallbacks(new Attacher());
        }
        if (image == null) {
            jpeg = null;
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Odd sizes lose their last row or column, since NV21 shares one chroma pair per 2x2
        // block: a 641x481 image gives 640x480 frames and picture size.
        int w = bitmap.getWidth() & ~1;
        int h = bitmap.getHeight() & ~1;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, w, h);
        nv21Back = nv21(argb, w, h, true);
        nv21Front = nv21(argb, w, h, false);
        width = w;
        height = h;
        jpeg = image;
    }

    /** The frame as the sensor sees it: turned a quarter counter-clockwise (back) or clockwise (front). */
    private static byte[] nv21(int[] argb, int w, int h, boolean back) {
        int fw = h;
        int fh = w;
        byte[] out = new byte[fw * fh * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int fx = back ? y : h - 1 - y;
                int fy = back ? w - 1 - x : x;
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                out[fy * fw + fx] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((fx & 1) == 0 && (fy & 1) == 0) {
                    int uv = fw * fh + (fy >> 1) * fw + fx;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static void sendFrames() {
        byte[] back = nv21Back;
        if (jpeg == null || back == null) {
            return;
        }
        for (DeviceEngine engine : OPEN) {
            try {
                engine.sendFrame(engine.getFacing() == Facing.FRONT ? nv21Front : back, height, width);
            } catch (RuntimeException ignored) {
                // a view torn down meanwhile
            }
        }
    }

    private static void attach(View view) {
        if (view instanceof CameraView) {
            CameraView camera = (CameraView) view;
            synchronized (SERVED) {
                if (SERVED.containsKey(camera)) {
                    return;
                }
                SERVED.put(camera, true);
            }
            try {
                Field field = CameraView.class.getDeclaredField("mCameraEngine");
                field.setAccessible(true);
                CameraEngine old = (CameraEngine) field.get(camera);
                DeviceEngine engine = new DeviceEngine(camera.mCameraCallbacks);
                engine.setFacing(old.getFacing());
                engine.setFlash(old.getFlash());
                if (old.getPreview() != null) {
                    engine.setPreview(old.getPreview());
                }
                // The view's own engine is destroyed before it opens any camera and swapped
                // through its private field, so the view never reaches a device; if that field is
                // gone, IllegalStateException is thrown.
                old.destroy(true);
                field.set(camera, engine);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("CameraView changed: " + e);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attach(group.getChildAt(i));
            }
        }
    }

    private static final class Attacher implements Application.ActivityLifecycleCallbacks {
        private void attach(Activity activity) {
            if (activity.getWindow() != null) {
                StandInCameraDevice.attach(activity.getWindow().getDecorView());
            }
        }

        @Override public void onActivityPostCreated(Activity activity, Bundle state) { attach(activity); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { attach(activity); }
        @Override public void onActivityResumed(Activity activity) { attach(activity); }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** The engine of a served view: open and closed by the view, frames and pictures from the image. */
    private static final class DeviceEngine extends Camera1Engine {
        private final CameraView.CameraCallbacks callbacks;
        private final ByteBufferFrameManager frames = new ByteBufferFrameManager(2, null);
        private int framesWidth;
        private Facing framesFacing;

        DeviceEngine(CameraView.CameraCallbacks callbacks) {
            super(callbacks);
            this.callbacks = callbacks;
        }

        @Override
        public Task<Void> start() {
            // Opens nothing and resolves at once, so the view's listeners get no onCameraOpened,
            // unlike a real engine start.
            OPEN.add(this);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> stop(boolean swallowExceptions) {
            OPEN.remove(this);
            return Tasks.forResult(null);
        }

        @Override
        public void destroy(boolean unrecoverably) {
            OPEN.remove(this);
        }

        synchronized void sendFrame(byte[] data, int w, int h) {
            if (framesWidth != w || framesFacing != getFacing()) {
                Angles angles = new Angles();
                angles.setSensorOffset(getFacing(), getFacing() == Facing.FRONT ? 270 : 90);
                frames.setUp(ImageFormat.NV21, new Size(w, h), angles);
                framesWidth = w;
                framesFacing = getFacing();
            }
            Frame frame = frames.getFrame(data.clone(), System.currentTimeMillis());
            if (frame != null) {
                callbacks.dispatchFrame(frame);
            }
        }

        @Override
        public void takePicture(PictureResult.Stub stub) {
            deliver(stub, false);
        }

        @Override
        public void takePictureSnapshot(PictureResult.Stub stub) {
            deliver(stub, true);
        }

        private void deliver(PictureResult.Stub stub, boolean snapshot) {
            byte[] image = jpeg;
            if (!OPEN.contains(this) || image == null) {
                return;
            }
            stub.isSnapshot = snapshot;
            stub.data = image;
            stub.size = new Size(width, height);
            // The picture is always the shown JPEG with rotation 0 and the shown size, and nothing
            // is delivered when the view is closed or no image is shown, with no error either.
            stub.rotation = 0;
            stub.facing = getFacing();
            stub.format = PictureFormat.JPEG;
            callbacks.dispatchOnPictureTaken(stub);
        }
    }
}
