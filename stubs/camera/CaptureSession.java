/*
 * Part of the camera device stand-in (BackCamera): the capture session, on Robolectric's session
 * shadow. It answers repeating requests with a capture result every 100 ms (3A converged) and each
 * still capture with a JPEG picture of the scene in every ImageReader target, followed by
 * onCaptureStarted / onCaptureCompleted with the picture's timestamp as SENSOR_TIMESTAMP; while
 * BackCamera.failing, still captures fail (onCaptureFailed) as a device's do.
 */
package camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSession extends ShadowCameraCaptureSessionImpl {

    private static final AtomicLong frames = new AtomicLong();
    @RealObject private CameraCaptureSessionImpl session;
    private volatile Thread stream;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return setSingleRepeatingRequest(request, handler == null ? Runnable::run : handler::post, callback);
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        Thread t = new Thread(() -> {
            while (stream == Thread.currentThread()) {
                answer(request, executor, callback, false);
                try {
                    // A fixed 100 ms between frames, whatever frame rate the request asks for.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        stream = t;
        t.start();
        // Always 1, where a device gives each submission a new sequence id.
        return 1;
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
        return setSingleRepeatingRequest(requests.get(0), executor, callback);
    }

    @Implementation
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return captureSingleRequest(request, handler == null ? Runnable::run : handler::post, callback);
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        return captureBurstRequests(Collections.singletonList(request), executor, callback);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return captureBurstRequests(requests, handler == null ? Runnable::run : handler::post, callback);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
        for (CaptureRequest r : requests) answer(r, executor, callback, true);
        // Always sequence id 2, the id that answer passes to onCaptureSequenceCompleted; a device
        // gives each burst a new id.
        return 2;
    }

    @Implementation
    protected void stopRepeating() {
        stream = null;
    }

    @Implementation
    protected void abortCaptures() {
        // Here this only stops the repeating stream, because still captures are answered at once
        // and none are pending. On a device, pending captures are discarded and reported through
        // onCaptureFailed.
        stream = null;
    }

    @Implementation
    @Override
    protected void close() {
        stream = null;
        super.close();
    }

    /** One frame: a picture into each ImageReader target of a still capture, then the callbacks. */
    private void answer(CaptureRequest request, Executor executor, CaptureCallback callback, boolean still) {
        long frame = frames.incrementAndGet(), time = System.nanoTime();
        CameraCaptureSession s = session;
        if (still && BackCamera.failing) {
            CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 2, frame, null);
            executor.execute(() -> callback.onCaptureFailed(s, request, failure));
            return;
        }
        if (still) {
            for (Surface target : request.getTargets()) FrameReader.deliver(target, time);
        }
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, time)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        if (callback == null) return;
        executor.execute(() -> {
            callback.onCaptureStarted(s, request, time, frame);
            callback.onCaptureCompleted(s, request, result);
            if (still) callback.onCaptureSequenceCompleted(s, 2, frame);
        });
    }
}
