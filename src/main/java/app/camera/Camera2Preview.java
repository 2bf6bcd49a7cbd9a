/*
 * Runs a Camera2 preview on a TextureView and passes each frame's luminance (Y) plane to a
 * registered Handler. start picks a camera and a preview size, then opens the device
 * asynchronously; the open callback builds a capture session with two targets, the texture surface
 * and an ImageReader, and starts a repeating request. Zoom, torch, exposure, metering and focus
 * all change the one shared requestBuilder and resubmit it as the repeating request only while
 * previewing. A one-permit semaphore is taken before openCamera and given back by the device
 * callback, and release takes it before tearing down. A timer cycles autofocus: cancel, then a
 * one-shot auto scan, then back to continuous mode.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Preview extends CameraPreview {

	private final CameraManager                cameraManager;
	private       String                       cameraId;
	/**
	 * One permit, held from openCamera until the device callback fires, so release blocks while an
	 * open is still in flight.
	 */
	private final Semaphore                    cameraOpenLock       = new Semaphore(1);
	private       CameraDevice.StateCallback   stateCallback;
	private       CameraDevice                 cameraDevice;
	private       HandlerThread                backgroundThread;
	private       Handler                      backgroundHandler;
	private       Size                         previewSize;
	private       Surface                      previewSurface;
	/**
	 * The single builder every setter mutates and rebuilds; it is null whenever no session exists,
	 * and each setter checks for that.
	 */
	private       CaptureRequest.Builder       requestBuilder;
	private       CaptureRequest               previewRequest;
	private       CameraCaptureSession         captureSession;
	private       ImageReader                  imageReader;
	private       TextureView                  textureView;
	private       boolean                      flashSupported;
	private       float                        maxDigitalZoom;
	private       int                          previewWidth;
	private       int                          previewHeight;
	/**
	 * Sized previewWidth * previewHeight in start, one byte per pixel of the Y plane; the same
	 * array is refilled for every frame and sent as the message object.
	 */
	private       byte[]                       frameBuffer          = null;
	private       Handler                      callbackHandler      = null;
	private       int                          callbackMessageWhat  = 0;
	/**
	 * The template's crop region from the first configured session; applyZoom restores it when the
	 * zoom is 100.
	 */
	private       Rect                         defaultCropRegion    = null;
	/**
	 * True while a one-shot autofocus trigger still waits for its finishing result in
	 * handleFocusResult.
	 */
	private       boolean                      focusPending         = true;
	/**
	 * Filled by getExposureCompensationRange; while either bound is zero, setExposureCompensation
	 * only stores the value.
	 */
	private       float                        minExposureComp      = 0;
	private       float                        maxExposureComp      = 0;

	public Camera2Preview(WindowManager windowManager, Resources resources, CameraManager cameraManager) {
		super(windowManager, resources);
		this.cameraManager = cameraManager;
	}

	/**
	 * Sorts sizes by ascending area, so among equal differences the later, larger size wins
	 * through the <= test. An exact match with previewResolution returns at once. Otherwise a size
	 * qualifies if its ratio is within 0.2 of the display ratio or the requested ratio, and the
	 * qualifier nearest in area wins. Example: requested 1280x720 (area 921600) with 640x360
	 * (difference 691200) and 1920x1080 (difference 1152000) gives 640x360. If nothing qualifies,
	 * a new Size built from previewResolution is returned.
	 */
	private Size chooseOptimalSize(Size[] outputSizes, int width, int height) {

		Size s, optimalSize;
		float displayRatio = ((float) width) / height;
		float requestedRatio = ((float) previewResolution.getWidth()) / previewResolution.getHeight();
		int optimalDif      = Integer.MAX_VALUE;
		int dif;

		optimalSize = new Size(previewResolution.getWidth(), previewResolution.getHeight());

		Arrays.sort(outputSizes, new Comparator<Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
				return Integer.valueOf(lhs.getWidth() * lhs.getHeight()).compareTo(rhs.getWidth() * rhs.getHeight());
			}
		});

		for (int n = 0; n < outputSizes.length; n++) {
			s = outputSizes[n];

			if (s.getWidth() == previewResolution.getWidth() && s.getHeight() == previewResolution.getHeight()) {
				optimalSize = s;
				break;
			}

			float ratio = ((float) s.getWidth()) / s.getHeight();

			if (!(Math.abs(ratio - displayRatio) <= 0.2f || Math.abs(ratio - requestedRatio) <= 0.2f))
				continue;

			dif = Math.abs(s.getWidth() * s.getHeight() - previewResolution.getWidth() * previewResolution.getHeight());

			if (dif <= optimalDif) {
				optimalDif  = dif;
				optimalSize = s;
			}
		}

		return optimalSize;
	}

	/**
	 * Unknown error codes give an empty message.
	 */
	private String getErrorMessage(int error) {

		switch (error) {
		case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
			return "Camera device has encountered a fatal error";
		case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
			return "Camera device could not be opened due to a device policy";
		case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
			return "Camera is already in use";
		case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
			return "Camera service has encountered a fatal error";
		case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
			return "Camera device could not be opened because" + " there are too many other open camera devices";
		default:
			return "";
		}
	}

	/**
	 * Runs on backgroundHandler. Frames are counted even when no image is taken or the preview is
	 * paused.
	 */
	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {

			PreviewFrameCallback.countFrame();

			try {
				Image image = reader.acquireLatestImage();

				if (image == null) {
					return;
				}

				// The image is still closed while paused, so the reader's two-image queue does not
				// fill and stall.
				if (!previewing) {
					image.close();
					System.gc();
					return;
				}

				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				int rowStride = image.getPlanes()[0].getRowStride();
				int pixelStride = image.getPlanes()[0].getPixelStride();

				int width  = reader.getWidth();
				int height = reader.getHeight();
				byte tail[] = null;
				// Bytes of row padding past the visible width. Example: width 640 and rowStride
				// 704 give 64 bytes, which are read into tail and dropped so the next row starts
				// aligned.
				int tailSize = rowStride - width;

				if (tailSize > 0) {
					tail = new byte[tailSize];
				}

				int offset;

				// copy only the Y plane, skipping the row padding
				for (int row = 0; row < height; ++row) {
					// Rows are packed densely into frameBuffer, so row r starts at r * width.
					offset = row * width;
					buffer.get(frameBuffer, offset, width);

					// The last row may have no padding in the buffer, hence the remaining() check
					// before skipping.
					if (tailSize > 0 && buffer.remaining() >= tailSize) {
						buffer.get(tail, 0, tailSize);
					}
				}

				image.close();
				System.gc();

				// arg1 is the width, arg2 the height, and obj the shared frameBuffer. Any
				// exception above drops the frame silently.
				if (callbackHandler != null)
					callbackHandler.obtainMessage(callbackMessageWhat, width, height, frameBuffer).sendToTarget();
			}
			catch (Exception ignored) {
			}
		}
	};

	/**
	 * Attached only to the focus-cancel capture from lockFocus(false) and to the repeating request
	 * that starts a focus scan, so handleFocusResult sees just those results.
	 */
	private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			try {
				handleFocusResult(request, result);
			}
			catch (Exception ignored) {}
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			if ("TAG_FOCUS_CANCEL".equals(request.getTag()))
			{
			}
		}
	};

	/**
	 * The buffer rectangle uses swapped preview dimensions. For 90 and 270 degrees the view is
	 * mapped onto the centered buffer and scaled by the larger ratio, so the preview fills the
	 * view and overflow is cropped. It is then rotated by 90 * (rotation - 2), which is -90 for
	 * ROTATION_90 and 90 for ROTATION_270. ROTATION_0 leaves the identity matrix.
	 */
	private void configureTransform(int viewWidth, int viewHeight) {

		if (textureView == null || previewSize == null)
			return;

		int rotation = windowManager.getDefaultDisplay().getRotation();
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();

		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		}
		else if (Surface.ROTATION_180 == rotation) {
			matrix.postRotate(180, centerX, centerY);
		}

		textureView.setTransform(matrix);
	}

	/**
	 * A two-stage state machine keyed on request tags. A cancel result switches to AUTO mode and
	 * repeats an AF start trigger tagged TAG_FOCUS_SET. The first TAG_FOCUS_SET result whose AF
	 * state is no longer ACTIVE_SCAN returns to continuous focus with an idle trigger.
	 */
	private void handleFocusResult(CaptureRequest request, TotalCaptureResult result) throws CameraAccessException {

		Integer afState;

		if (requestBuilder == null || captureSession == null)
			return;

		if ("TAG_FOCUS_CANCEL".equals(request.getTag()))
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
			requestBuilder.setTag("TAG_FOCUS_SET");
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			focusPending = true;
			if (previewing)
				captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
		}

		if ("TAG_FOCUS_SET".equals(request.getTag()) && focusPending &&
				(afState = result.get(CaptureResult.CONTROL_AF_STATE)) != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
		{
			focusPending = false;
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			// The tag stays on the builder, so later rebuilds by other setters carry a tag that
			// neither branch matches.
			requestBuilder.setTag("NONE");
			if (previewing)
				captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		}
	}

	/**
	 * value is a percentage: 100 restores the default crop, and larger values crop a centered
	 * window. Example: a 4000x3000 active array at 200 gives a 2000x1500 window offset by 1000 and
	 * 750 from the array's top-left. A value of 0 throws ArithmeticException, which the catch
	 * swallows, leaving the crop unchanged.
	 */
	private void applyZoom(int value) {
		try {
			if (requestBuilder == null || captureSession == null)
				return;

			android.hardware.camera2.CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
			Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			Rect zoomRect;

			if (value == 100) {
				zoomRect = defaultCropRegion;
			}
			else {
				int fw = rect.width() * 100 / value;
				int fh = rect.height() * 100 / value;
				int x = rect.left + (rect.width() - fw) / 2;
				int y = rect.top + (rect.height() - fh) / 2;
				zoomRect = new Rect(x, y, x + fw, y + fh);
			}

			requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			if (previewing)
				captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		}
		catch (Exception ignored) {}
	}

	/**
	 * The focus timer is stopped first, which also sends an AF cancel, and is restarted after the
	 * torch change so focusing resumes.
	 */
	private void applyFlash(boolean on) {

		cancelFocusTimer();

		if (requestBuilder != null && captureSession != null) {
			try {
				requestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
				requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				if (previewing)
					captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
			}
			catch (Exception ignored) {}
		}

		startAutoFocusTimer();
	}

	/**
	 * Needs textureView, previewSize, imageReader and cameraDevice already set by start,
	 * chooseCamera and onOpened. With a null handler, the session callbacks arrive on the calling
	 * thread's looper.
	 */
	private void createPreviewSession() {
		try {
			SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
			assert surfaceTexture != null;
			// The texture receives frames at the chosen preview size, which configureTransform
			// assumes.
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			previewSurface = new Surface(surfaceTexture);
			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			requestBuilder.addTarget(previewSurface);
			requestBuilder.addTarget(imageReader.getSurface());
			cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {

					if (cameraDevice == null) {
						return;
					}

					captureSession = session;

					try {
						requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
						requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

						android.hardware.camera2.CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
						Range<Integer>[] fps = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
						// Picks the lowest lower bound among ranges that reach 30 fps, capped at
						// 30. Example: [15,15], [7,30] and [30,30] give [7,30]. If no range
						// reaches 30, [30,30] is requested.
						int fpsMin = 30;

						for (Range<Integer> range : fps) {
							if (range.getUpper() >= 30 && range.getLower() < fpsMin) {
								fpsMin = range.getLower();
							}
						}

						Range<Integer> range = new Range<>(fpsMin, 30);
						requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);

						// Captured once and kept across later sessions, so zoom 100 always means
						// the first template's crop.
						if (defaultCropRegion == null)
							defaultCropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

						// A value stored before the session existed is applied now.
						if (!Float.isNaN(exposureCompensation)) {
							setExposureCompensation(exposureCompensation);
						}

						previewRequest = requestBuilder.build();
						// Starts the repeating request directly, without the previewing check the
						// setters use.
						captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
					}
					catch (Exception e) {
						notifyError(new RuntimeException("Failed configuring camera", e));
						return;
					}

					// Reached only when the first repeating request was submitted; otherwise an
					// error was already reported.
					updateMeteringRegion();
					notifyOpened();
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					notifyError(new RuntimeException("Failed configuring camera"));
				}
			}, null);
		}
		catch (CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
			throw new RuntimeException(ex.getMessage(), ex.getCause());
		}
	}

	/**
	 * The builder is cleared first, so setters called during teardown return early. The camera
	 * device stays open, letting start reuse it when opened is still true.
	 */
	private void releaseSession() {

		if (requestBuilder != null) {

			if (imageReader != null) {
				Surface s = imageReader.getSurface();

				if (s != null)
					requestBuilder.removeTarget(s);
			}

			if (previewSurface != null) {
				requestBuilder.removeTarget(previewSurface);
			}

			requestBuilder = null;
		}

		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}

		if (previewSurface != null) {
			previewSurface.release();
			previewSurface = null;
		}

		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
	}

	/**
	 * Takes the first camera with a stream map that is accepted. A camera is accepted when its
	 * facing is unknown, when only one camera exists, or when it is not the excluded side: the
	 * back camera is skipped if useFrontCamera is set, and the front camera is skipped otherwise.
	 * Any NullPointerException here is reported as Camera2 being unsupported.
	 */
	private void chooseCamera() {

		try {
			for (String cId : cameraManager.getCameraIdList()) {
				android.hardware.camera2.CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cId);
				Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

				if (lensFacing == null || cameraManager.getCameraIdList().length <= 1 ||
						(lensFacing != CameraCharacteristics.LENS_FACING_BACK  || !useFrontCamera) &&
						(lensFacing != CameraCharacteristics.LENS_FACING_FRONT || useFrontCamera))
				{
					StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

					if (map == null)
						continue;

					// The thread must exist before the ImageReader listener is bound to
					// backgroundHandler.
					startBackgroundThread();

					Point outSize = new Point();
					windowManager.getDefaultDisplay().getSize(outSize);
					int displayWidth = outSize.x;
					int displayHeight = outSize.y;

					// Forces width to be at least height, so the display ratio is at least 1.
					if (displayWidth < displayHeight) {
						int temp = displayWidth;
						displayWidth = displayHeight;
						displayHeight = temp;
					}

					previewSize   = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), displayWidth, displayHeight);
					previewWidth  = previewSize.getWidth();
					previewHeight = previewSize.getHeight();

					// Two buffers pair with acquireLatestImage, which drops an older queued image.
					imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
					imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

					Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					flashSupported    = (available == null) ? false : available;
					maxDigitalZoom    = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
					cameraId          = cId;
					break;
				}
			}
		}
		catch (CameraAccessException | IllegalArgumentException ex) {
			throw new RuntimeException(ex.getMessage(), ex.getCause());
		}
		catch (NullPointerException ex)	{
			throw new RuntimeException("Camera2API is used but not supported on the device");
		}
	}

	/**
	 * Idempotent: a live handler means the thread already runs.
	 */
	private void startBackgroundThread() {

		if (backgroundHandler != null)
			return;

		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	/**
	 * quitSafely lets queued messages finish before join returns. If join is interrupted, the
	 * fields stay set.
	 */
	private void stopBackgroundThread() {

		if (backgroundHandler == null)
			return;

		backgroundThread.quitSafely();
		try {
			backgroundThread.join();
			backgroundThread = null;
			backgroundHandler = null;
		}
		catch (InterruptedException e) {}
	}

	/**
	 * Takes the permit, waiting for any pending open callback, before closing the session and
	 * device. Exposure is reset to NaN so the next session does not reapply it. The background
	 * thread stops last, after the device is closed.
	 */
	@Override
	public void release() {

		try {
			cameraOpenLock.acquire();

			releaseSession();

			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}

			textureView = null;
		}
		catch (InterruptedException ignored) {}
		finally {
			cameraOpenLock.release();
		}

		opened              = false;
		listener            = null;
		exposureCompensation = Float.NaN;

		stopBackgroundThread();
	}

	/**
	 * The value is in compensation steps and is always stored. It is clamped to the cached range
	 * and truncated to int. Example: range [-12,12] turns 15.7 into 12 and 3.9 into 3.
	 */
	@Override
	public void setExposureCompensation(float value) {

		exposureCompensation = value;

		if (cameraDevice == null || minExposureComp == 0 || maxExposureComp == 0)
			return;

		float newVal = value;
		if (value > maxExposureComp) {
			newVal = maxExposureComp;
		}
		if (newVal < minExposureComp) {
			newVal = minExposureComp;
		}

		try {
			if (requestBuilder == null || captureSession == null)
				return;

			requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) newVal);

			if (previewing)
				captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		}
		catch (Exception ignored) {}
	}

	/**
	 * The delayed path posts to a Handler on the calling thread's looper and applies the zoom
	 * after 150 ms.
	 */
	@Override
	public void setZoom(final int value, boolean immediately) {
		if (immediately) {
			applyZoom(value);
		}
		else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					applyZoom(value);
				}
			}, 150);
		}
	}

	/**
	 * The registration persists: every later frame goes to this handler, not just one.
	 */
	@Override
	public void requestPreviewFrame(Handler handler, int message) {
		callbackHandler      = handler;
		callbackMessageWhat  = message;
	}

	/**
	 * Returns {min, max, step} in steps, with the step as a float (1/3 gives about 0.333). As a
	 * side effect it caches the bounds that setExposureCompensation needs. It returns null without
	 * a device or when the query fails.
	 */
	@Override
	public float[] getExposureCompensationRange() {

		if (cameraDevice == null)
			return null;

		try {
			android.hardware.camera2.CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
			Range<Integer>  r  = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
			Rational        s  = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
			float[]         ev = new float[] {r.getLower(), r.getUpper(), s.floatValue()};
			minExposureComp = ev[0];
			maxExposureComp = ev[1];
			return ev;
		}
		catch (Exception ex) {
			return null;
		}
	}

	@Override
	public boolean isTorchSupported() {
		return flashSupported;
	}

	/**
	 * Uses the same percent scale as applyZoom, so 4.0 gives 400. Below 1, including 0 before any
	 * camera is chosen, it gives -1.
	 */
	@Override
	public int getMaxZoom() {
		return (maxDigitalZoom >= 1.0f) ? (int) (maxDigitalZoom * 100) : -1;
	}

	/**
	 * Null until chooseCamera has set a size.
	 */
	@Override
	public Point getPreviewSize() {
		return (previewWidth > 0 && previewHeight > 0) ? new Point(previewWidth, previewHeight) : null;
	}

	/**
	 * Rebuilds from the current builder, so settings changed while paused take effect.
	 */
	@Override
	public void resumePreview() {

		if (this.previewing) {
			return;
		}

		if (captureSession != null) {
			try {
				captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
				this.previewing      = true;
				startAutoFocusTimer();
			}
			catch (CameraAccessException | IllegalStateException ex) {
				throw new RuntimeException(ex.getMessage(), ex.getCause());
			}
		}
	}

	/**
	 * Takes half the active array's width and height, swapped when the sensor orientation is 0 or
	 * 180. The margin is 5% of the smaller half, and a square of twice the margin is placed so it
	 * ends margin beyond that point. Example: a 4000x3000 array at orientation 90 gives half sizes
	 * 2000 and 1500, margin 75, and a 150x150 square at (1925, 1425).
	 */
	public void updateMeteringRegion() {

		if (cameraDevice == null)
			return;

		android.hardware.camera2.CameraCharacteristics cameraCharacteristics;
		Rect sensorArraySize;
		boolean isMeteringAreaAESupported;

		try {
			cameraCharacteristics     = cameraManager.getCameraCharacteristics(cameraId);
		}
		catch (CameraAccessException | IllegalArgumentException ex) {
			return;
		}

		isMeteringAreaAESupported = (cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1);

		if (!isMeteringAreaAESupported)
			return;

		sensorArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

		int defaultRegionWidth     = (int) (sensorArraySize.width() * 0.5f);
		int defaultRegionHeight    = (int) (sensorArraySize.height() * 0.5f);
		int orientation            = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		int swappedWidth           = defaultRegionWidth;
		int swappedHeight          = defaultRegionHeight;
		int minSize                = 0;
		int marginSize;

		if (orientation == 0 || orientation == 180) {
			swappedWidth  = defaultRegionHeight;
			swappedHeight = defaultRegionWidth;
		}

		minSize = Math.min(swappedWidth, swappedHeight);
		marginSize = (int) (minSize * 0.05f);

		// x, y, size, size, weight
		int size = marginSize * 2;

		final MeteringRectangle[] regions = new MeteringRectangle[] { new MeteringRectangle(
				Math.max(swappedWidth - marginSize, 0), Math.max(swappedHeight - marginSize, 0), size, size, MeteringRectangle.METERING_WEIGHT_MAX - 1) };

		// The region is computed first but stored only when a session exists.
		if (requestBuilder == null || captureSession == null)
			return;

		try {
			requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);

			if (previewing)
				captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		}
		catch (Exception ignored) {}
	}

	/**
	 * The focus timer is cancelled before previewing is cleared, because lockFocus submits its
	 * cancel capture only while previewing.
	 */
	@Override
	public void pausePreview() {

		if (!previewing)
			return;

		cancelFocusTimer();

		previewing = false;

		if (captureSession != null) {
			try {
				captureSession.stopRepeating();
			}
			catch (CameraAccessException | IllegalStateException ex) {
			}
		}
	}

	/**
	 * Turning on is posted 100 ms later on the calling thread's looper; turning off happens at
	 * once.
	 */
	@Override
	public void setTorch(boolean on) {
		if (on) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					applyFlash(true);
				}
			}, 100);
		}
		else {
			applyFlash(false);
		}
	}

	/**
	 * The order matters. The old session is dropped, chooseCamera sets the size, reader and id,
	 * then the transform and frameBuffer use that size. The device is opened under the permit, or
	 * an already open device gets a new session straight away. The state callback is created once
	 * and reused by later starts.
	 */
	@Override
	public void start(final TextureView textureView, Listener listener) {

		super.start(textureView, listener);

		releaseSession();

		if (stateCallback == null) {
			stateCallback = new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					// The permit is given back as soon as the open finishes, whatever comes next.
					cameraOpenLock.release();
					cameraDevice = camera;
					opened = true;

					try {
						createPreviewSession();
						getExposureCompensationRange();
					}
					catch (RuntimeException ex) {
						notifyError(ex);
					}
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					cameraOpenLock.release();
					camera.close();
					cameraDevice = null;
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					cameraOpenLock.release();
					camera.close();
					cameraDevice = null;

					if (listener != null) {
						String msg = getErrorMessage(error);
						notifyError(new RuntimeException(msg));
					}
				}
			};
		}

		chooseCamera();

		this.textureView = textureView;

		int transformWidth  = textureView.getWidth();
		int transformHeight = textureView.getHeight();
		configureTransform(transformWidth, transformHeight);
		// Sized only after chooseCamera has set previewWidth and previewHeight.
		frameBuffer = new byte[previewWidth * previewHeight];

		if (!opened) {
			try {
				// Waits at most 2.5 s for a previous open or release to give back the permit.
				// Every failure path below gives back the permit too.
				if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
					throw new RuntimeException("Time out waiting to lock camera opening.");
				}

				startBackgroundThread();
				cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
			}
			catch (CameraAccessException | IllegalArgumentException ex) {
				cameraOpenLock.release();
				throw new RuntimeException(ex.getMessage(), ex.getCause());
			}
			catch (InterruptedException ex) {
				cameraOpenLock.release();
				throw new RuntimeException("Interrupted while trying to lock camera opening.", ex.getCause());
			}
			catch (SecurityException ex) {
				cameraOpenLock.release();
				throw new RuntimeException("Permission exception while trying to lock camera opening.", ex.getCause());
			}
		}
		else {
			createPreviewSession();
			getExposureCompensationRange();
		}
	}

	/**
	 * Sends an AF cancel without a callback, so no new scan starts, before the base class stops
	 * the timer.
	 */
	@Override
	public void cancelFocusTimer() {
		lockFocus(true);
		super.cancelFocusTimer();
	}

	/**
	 * With cancelFocus false the capture carries captureCallback, so its result starts the auto
	 * scan in handleFocusResult. With cancelFocus true focus is only cancelled.
	 */
	public void lockFocus(boolean cancelFocus) {

		if (requestBuilder == null || captureSession == null)
			return;

		try {
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			requestBuilder.setTag("TAG_FOCUS_CANCEL");
			if (previewing)
				captureSession.capture(requestBuilder.build(), cancelFocus ? null : captureCallback, backgroundHandler);
		}
		catch (Exception ignored) {}
	}

	/**
	 * The first tick comes after 700 ms, then every autoFocusDelay ms on the Timer's own thread.
	 * focusTimerRunning keeps repeated calls from stacking timers.
	 */
	public void startAutoFocusTimer() {

		if (autoFocusDelay <= 0)
			return;

		if (focusTimerRunning)
			return;

		focusTimerRunning = true;
		focusTimer        = new Timer();
		focusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (cameraDevice != null)
					lockFocus(false);
			}
		}, 700, autoFocusDelay);
	}

	/**
	 * Needs a textureView, so it applies only after start.
	 */
	@Override
	public void updateDisplayOrientation() {

		int width  = textureView.getWidth();
		int height = textureView.getHeight();

		configureTransform(width, height);
	}
}
