/*
 * Records a short video from a device camera with a live preview and returns the file's Uri to the
 * caller once the user confirms. The camera is opened in onResume, after the camera permission is
 * granted and audio has been asked for once, and it is released in onPause; the surface callbacks
 * restart the preview. The record button toggles between startRecording, which unlocks the camera
 * and hands it to a MediaRecorder capped at 10 seconds, and stopRecording. Every end of a
 * recording goes through onRecordingStopped, which resets the UI, releases the recorder,
 * reconnects the camera and offers the file unless an error occurred.
 */
package com.mellenia.dating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.view.ViewFinder;

import java.io.File;
import java.io.IOException;

public class VideoCapture extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
	private SurfaceView previewView;
	private ImageView recButton;
	private ImageView rotateButton;
	private Chronometer chronometer;
	private TextView recLabel;

	private MediaRecorder recorder;
	/**
	 * Starts at 0 and is switched between 0 and 1 by the rotate button.
	 */
	private int cameraId;
	private boolean recording;
	private Camera camera;
	private File outputFile;
	private int displayOrientation;
	/**
	 * Both orientations are written by setCameraDisplayOrientation each time startPreview runs;
	 * startRecording uses the last orientationHint.
	 */
	private int orientationHint;
	private Animation fadeAnimation;
	private boolean audioPermissionRequested;

	/**
	 * Does nothing without a camera; the orientation is recomputed on each call so that the
	 * current display rotation is used, and failures are only logged.
	 */
	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}

		setCameraDisplayOrientation(cameraId, camera);

		try {
			camera.setDisplayOrientation(displayOrientation);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(App.TAG, e.getMessage(), e);
		} catch (RuntimeException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}
	}

	private void startRecording() {
		// The camera must be unlocked before MediaRecorder.setCamera so that the recorder can use
		// it.
		unlockCamera();

		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		// The audio source and encoder are set only with the permission; without it the file has
		// video only.
		if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		// MediaRecorder needs its sources set before the output format, and the format before the
		// size and encoders, so this order must be kept.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		// The frame size comes from the low-quality profile of the selected camera.
		CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
		recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);

		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}

		try {
			recorder.setOrientationHint(orientationHint);
		} catch (RuntimeException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}

		// Ten seconds is 10000 ms; when it is reached, onInfo ends the recording without an error,
		// so the send dialog appears.
		recorder.setMaxDuration(10 * 1000);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder r,
					int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					onRecordingStopped(false);
				}
			}
		});

		// The same file name is used on every recording, so each take overwrites the last one.
		outputFile = App.getInstance().getFileInFilesDir("videoOut_last.mp4");
		recorder.setOutputFile(outputFile.getAbsolutePath());

		recorder.setPreviewDisplay(previewView.getHolder().getSurface());
		// IllegalStateException is a subclass of RuntimeException and must be caught first; only
		// the final branch shows an error and closes the screen.
		try {
			recorder.prepare();
			recorder.start();
			showRecordingState();
		} catch (IllegalStateException e) {
			onRecordingStopped(true);
			Log.e(App.TAG, e.getMessage(), e);
		} catch (IOException e) {
			onRecordingStopped(true);
			Log.e(App.TAG, e.getMessage(), e);
		} catch (RuntimeException e) {
			onRecordingStopped(true);

			Log.e(App.TAG, e.getMessage(), e);
			MediaUtils.showSnackbar(this, R.string.video_capture_error);
			finish();
		}
	}

	private void stopPreview() {
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}
	}

	private void stopRecording() {
		// stop() throws if no valid data was captured, for example when stopped immediately. The
		// recorder is still released, but no dialog offers the file.
		boolean error = false;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			error = true;
			Log.e(App.TAG, e.getMessage(), e);
		}
		onRecordingStopped(error);
	}

	private void unlockCamera() {
		try {
			camera.unlock();
		} catch (RuntimeException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}
	}

	/**
	 * With more than one camera, the icon shows the facing the button would switch to; otherwise
	 * the button is made invisible, which keeps its layout space.
	 */
	private void updateSwitchButton(int id) {
		if (Camera.getNumberOfCameras() > 1) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			boolean facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			if (facingFront) {
				rotateButton.setImageResource(R.drawable.video_back_camera);
			} else {
				rotateButton.setImageResource(R.drawable.video_front_camera);
			}
			rotateButton.setVisibility(View.VISIBLE);
		} else {
			rotateButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * On failure the error is logged and camera is left unchanged; callers release it to null
	 * first and check for null afterwards.
	 */
	private void openCamera(int id) {
		try {
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}
	}

	/**
	 * Back camera mounted at 90 with the display at ROTATION_0 gives a hint of (90 - 0 + 360) %
	 * 360 = 90 and the same preview rotation. Front camera at 270 with the display at 90 gives a
	 * hint of (270 + 90) % 360 = 0 and a preview rotation of 0; at rotation 0 the same camera
	 * gives a hint of 270 and a preview rotation of 90.
	 */
	private void setCameraDisplayOrientation(int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0;
				break;
			case Surface.ROTATION_90: degrees = 90;
				break;
			case Surface.ROTATION_180: degrees = 180;
				break;
			case Surface.ROTATION_270: degrees = 270;
				break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			orientationHint = (info.orientation + degrees) % 360;
			// compensate the mirror of the front camera
			displayOrientation = (360 - orientationHint) % 360;
		} else {
			orientationHint = (info.orientation - degrees + 360) % 360;
			displayOrientation = orientationHint;
		}

		logDebug("Degrees: " + degrees +
				" orientation: " + info.orientation + " result: " + this.cameraId);
	}

	/**
	 * The switch button is hidden while recording, so the camera cannot change mid-take; the
	 * chronometer counts from now.
	 */
	private void showRecordingState() {
		recording = true;
		rotateButton.setVisibility(View.INVISIBLE);
		recButton.setImageResource(R.drawable.video_stop);
		recLabel.setTextColor(getResources().getColor(R.color.rec_active));
		fadeAnimation.reset();
		recLabel.startAnimation(fadeAnimation);

		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	/**
	 * Resetting the chronometer base makes it read zero again.
	 */
	private void onRecordingStopped(boolean error) {
		recording = false;
		updateSwitchButton(cameraId);
		recButton.setImageResource(R.drawable.video_rec);
		recLabel.setTextColor(getResources().getColor(R.color.rec));
		recLabel.clearAnimation();
		chronometer.stop();
		chronometer.setBase(SystemClock.elapsedRealtime());

		// After the recorder releases the unlocked camera, reconnect lets this app use it again
		// for the preview.
		recorder.release();
		reconnectCamera();

		if (!error) {
			showSendDialog();
		}
	}

	private void reconnectCamera() {
		try {
			camera.reconnect();
		} catch (IOException e) {
			Log.e(App.TAG, e.getMessage(), e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * The result is delivered to the fragment's onActivityResult with requestCode.
	 */
	public static void startForResult(Fragment f, int requestCode) {
		Intent i = new Intent(f.getActivity(), VideoCapture.class);
		f.startActivityForResult(i, requestCode);
	}

	/**
	 * Yes returns RESULT_OK with the file Uri and closes the screen; No only dismisses the dialog,
	 * so the user can record again.
	 */
	private void showSendDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.video_message);
		b.setMessage(R.string.send_video_message);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int id) {
				Intent resultData = new Intent();
				resultData.setData(Uri.fromFile(outputFile));
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});
		b.setNegativeButton(R.string.no, null);
		b.show();
	}

	@Override
	public void onClick(View v) {
		// The chronometer and label also use this listener, but clicks on them match neither
		// branch and do nothing.
		if (v == recButton) {
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
		} else if (v == rotateButton) {
			// The camera id cycles between 0 and 1. The old camera is released before the new one
			// is opened; as in onResume, a camera that does not open closes the screen.
			cameraId = (cameraId + 1) % 2;
			releaseCamera();
			openCamera(cameraId);
			if (camera == null) {
				finish();
			}
			startPreview(previewView.getHolder());
			updateSwitchButton(cameraId);
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.video_capture);
		previewView = ViewFinder.find(this, R.id.preview);
		recButton = ViewFinder.find(this, R.id.rec_btn);
		recButton.setOnClickListener(this);
		rotateButton = ViewFinder.find(this, R.id.rotate_btn);
		rotateButton.setOnClickListener(this);
		chronometer = ViewFinder.find(this, R.id.chronometer);
		chronometer.setOnClickListener(this);
		recLabel = ViewFinder.find(this, R.id.rec_lbl);
		recLabel.setOnClickListener(this);

		SurfaceHolder holder = previewView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Replayed on the label while recording and cleared when it stops.
		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.cycled_fade);
	}

	@Override
	protected void onPause() {
		// Releases the recorder and camera on pause so other apps can use the camera. onResume
		// reopens it; a recording under way ends unsent.
		if (recording) {
			onRecordingStopped(true);
		} else if (recorder != null) {
			recorder.release();
		}
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// 124: camera permission, 123: audio permission
		if (requestCode == 124) {
			boolean success = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!success) {
				finish();
			}
		} else if (requestCode == 123) {
			// Set whatever the answer is, so this activity instance asks for audio only once.
			audioPermissionRequested = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returns after asking; the camera is opened on a later resume, once the permissions are
		// settled.
		if (!hasPermission(Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CAMERA },
					124);
			return;
		}

		// Audio is optional: it is requested only once and recording works without it.
		if (!audioPermissionRequested && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO },
					123);
			return;
		}

		openCamera(cameraId);
		if (camera == null) {
			finish();
		}

		startPreview(previewView.getHolder());
		updateSwitchButton(cameraId);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,
			int format, int w, int h) {
		logDebug("Surface changed: " + holder);
		// Nothing to restart without a camera or a surface.
		if (camera == null ||
				previewView.getHolder().getSurface() == null) {
			return;
		}

		// The preview is stopped before it is restarted, so that the new surface and orientation
		// are applied.
		stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		logDebug("Surface created: " + holder);
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to release here; the camera is released in onPause.
		logDebug("Surface destroed: " + holder);
	}
}
