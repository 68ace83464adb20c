/*
 * A short-lived activity that performs one task, chosen by the action of the intent that started
 * it, and most paths end by finishing it without a transition animation. It can forward a
 * long-press assist request, show a license dialog or a rating dialog, capture the screen to a
 * PNG, or ask for the camera permission. Messages to other components go out as broadcasts with
 * action MESSAGE_FROM_WATCHER and an "action" extra naming the request. Screen capture runs from
 * requestScreenCapture to onActivityResult, which wires a virtual display into an ImageReader,
 * then to ImageSaver, which writes one frame and stops the projection, and finally to
 * ProjectionCallback, which releases the display and reader.
 */
package com.brasadex.android.edge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasadex.android.edge.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This is a basic activity container Activity that handles everything outside
 * the Edge card:
 * <li> Check license dialog
 * <li> Rate dialog
 * <li> Get Screenshot
 * <li> Camera permission request
 */
public class EdgeWatcherActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = EdgeWatcherActivity.class.getSimpleName();
	/**
	 * Set to this in onCreate and used both as the context and, cast to Activity, for dialogs and
	 * startActivityForResult, so none of those may run before onCreate.
	 */
	private Context sActivity;
	private static boolean checkingLicense = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so another component can close the
	 * activity while it lives; the null check skips intents that carry no action.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null
					&& intent
							.getAction()
							.equals("com.brasadex.android.edge.action.CLOSE_WATCHER")) {
				finish();
				overridePendingTransition(0, 0);

			}
		}
	};

	/**
	 * A retry value of 1 selects retry mode, with the retry message, a Retry button that
	 * broadcasts RETRY_CHECK_LICENSE, and then finish; any other value, such as 0, shows the
	 * get-pro message and a button that opens pro_url. Cancel sends CLOSE_SERVICE in both modes,
	 * and the dialog cannot be cancelled, so only its buttons dismiss it.
	 */
	private void showLicenseDialog(int retry) {
		final int retryMode = retry;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// retry checking
					if (retryMode == 1) {
						Intent intent = new Intent();
						intent.setAction("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
						intent.putExtra("action",
								"com.brasadex.android.edge.action.RETRY_CHECK_LICENSE");
						sendBroadcast(intent);
						finish();
						overridePendingTransition(0, 0);
					} else {
						// This branch finishes without overridePendingTransition, so the default
						// animation plays as the browser or store opens.
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.pro_url)));
						startActivity(intent);
						finish();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					sendCloseService();
					finish();
					overridePendingTransition(0, 0);
				}

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(sActivity, R.style.MaterialDialogStyle);
		LayoutInflater inflater = ((Activity) sActivity).getLayoutInflater();
		LinearLayout inflatedView = (LinearLayout) inflater.inflate(R.layout.dialog_get_pro, null);
		TextView textView = (TextView) inflatedView
				.findViewById(R.id.get_pro_text);
		textView.setText(retryMode == 1 ? getString(R.string.unlicensed_dialog_retry_message)
				: getString(R.string.unlicensed_dialog_message));
		builder
				.setTitle(getString(R.string.license_issue))
				.setCancelable(false)
				.setView(inflatedView)
				.setPositiveButton(retryMode == 1 ? getString(R.string.retry)
						: getString(R.string.get_pro), clickListener)
				.setNegativeButton(getString(R.string.cancel), clickListener);
		builder.show();
	}

	static void openImage(Context context, File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		context.startActivity(intent);
	}

	/**
	 * The capture fields below are set in onActivityResult and shared with ImageSaver and
	 * ProjectionCallback, which run later on handler.
	 */
	private ImageReader imageReader;
	private int screenWidth;
	private int screenHeight;

	private Handler handler;

	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;

	/**
	 * Set by ImageSaver just before the file is opened; its finally block rebuilds the same path
	 * from this value.
	 */
	private String timestamp;

	/**
	 * Request code 28 ties the consent screen to onActivityResult, which receives the user's
	 * answer.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void requestScreenCapture() {
		projectionManager = (MediaProjectionManager) sActivity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		((Activity) sActivity).startActivityForResult(
				projectionManager.createScreenCaptureIntent(),
				28);

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned result is the screen capture answer: request code 28 from
		// requestScreenCapture is the only startActivityForResult call here. A declined capture
		// ends the activity with nothing saved.
		if (resultCode != RESULT_OK) {
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		Toast.makeText(sActivity, getString(R.string.saving_screenshot),
				Toast.LENGTH_SHORT).show();
		// The projection can only be created from the result code and data of the consent intent.
		mediaProjection = projectionManager.getMediaProjection(resultCode, data);
		screenWidth = QuickSettingsActions.getScreenWidth(sActivity);
		screenHeight = QuickSettingsActions.getScreenHeight(sActivity);
		// With room for a single image, the reader holds at most one frame, which ImageSaver takes
		// with acquireLatestImage.
		imageReader = ImageReader.newInstance(screenWidth, screenHeight,
				PixelFormat.RGBA_8888, 1);
		// The handler is bound to the thread running onActivityResult, so the image listener and
		// the projection cleanup both run there.
		handler = new Handler();

	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int screenDensity = metrics.densityDpi;		

		// Android 14 and later refuse a capture whose projection has no callback yet.
		mediaProjection.registerCallback(new ProjectionCallback(), handler);
		// The virtual display draws the screen at its full size and density straight into the
		// reader's surface.
		virtualDisplay = mediaProjection.createVirtualDisplay("screenshot",
				screenWidth, screenHeight, screenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
						| DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
				imageReader.getSurface(), null, handler);
		// The first frame that reaches the reader starts the save; the save then stops the
		// projection, so no more frames follow.
		imageReader.setOnImageAvailableListener(new ImageSaver(), handler);
		
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ProjectionCallback extends MediaProjection.Callback {
		@Override
		public void onStop() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (virtualDisplay != null) {
						virtualDisplay.release();
					}
					if (imageReader != null) {
						imageReader.setOnImageAvailableListener(null, null);
						imageReader.close();
					}

					mediaProjection.unregisterCallback(ProjectionCallback.this);
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ImageSaver implements ImageReader.OnImageAvailableListener {

		@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
		@Override
		public void onImageAvailable(ImageReader reader) {

			Bitmap bitmap = null;
			FileOutputStream fos = null;
			Image image = null;
			boolean saved = false;
			try {
				// If no frame is ready the image is null, saved stays false, and the finally block
				// still stops the projection and finishes.
				image = imageReader.acquireLatestImage();
				if (image != null) {
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();

					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Rows may be longer than the visible width. Example: width 1080, pixelStride
					// 4 and rowStride 4352 give a padding of 4352 - 4320 = 32 bytes, or 8 pixels,
					// so the bitmap is 1088 wide and copyPixelsFromBuffer matches the buffer's row
					// layout.
					int rowPadding = rowStride - pixelStride * screenWidth;

					bitmap = Bitmap.createBitmap(screenWidth + rowPadding
							/ pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);

					// Cutting to the image's crop rect drops the padding columns that were added
					// to fit the buffer.
					Rect rect = image.getCropRect();
					Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left,
							rect.top, rect.width(), rect.height());
				                       
					// The name has a resolution of one second, so two captures in the same second
					// share a name and the later one overwrites the file.
					timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
							.format(Calendar.getInstance().getTime());
					
					fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()  + "/screenshot"+ timestamp +".png");

					// PNG is lossless, so the quality argument has no effect; saved records
					// whether compress reported success.
					saved = cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);

				}

			} catch (Exception e) {
				// Any failure is logged and leaves saved false, so no viewer is opened.
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (mediaProjection != null) {
					// Stopping the projection triggers ProjectionCallback.onStop, which frees the
					// display and reader.
					mediaProjection.stop();
				}

				if (bitmap != null) {
					bitmap.recycle();
				}

				if (image != null) {
					image.close();
				}

				// The path is used only when saved is true, which means timestamp was set during
				// this call.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()  + "/screenshot"+ timestamp +".png");

				// The finally block runs these releases in this order, opens the image if one was
				// written, and ends the activity either way.
				if (saved) openImage(sActivity, file);
				finish();

			}
		}

	}

	@Override
	public void onBackPressed() {
		// Tells the card to close, then finishes without an animation before the default back
		// handling runs.
		Intent intent = new Intent();
		intent.setAction("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
		intent.putExtra("action", "com.brasadex.android.edge.action.CLOSE_CARD");
		sendBroadcast(intent);	
		finish();
		overridePendingTransition(0, 0);
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		
		// listen for a request to close the activity; from Android 14 on an app's own broadcast
		// needs the receiver marked as not exported
		IntentFilter closeFilter = new IntentFilter("com.brasadex.android.edge.action.CLOSE_WATCHER");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, closeFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, closeFilter);
		}

		// check which actions to perform
		Intent mIntent = getIntent();

		// An intent with no action, or an action not listed below, does nothing, and the activity
		// stays open.
		if (mIntent.getAction() != null) {

			// check for long hold home key card
			if (mIntent.getAction().equals("android.intent.action.ASSIST")) {

				// This branch does not finish, so the activity stays until back is pressed or
				// CLOSE_WATCHER arrives.
				Intent intent = new Intent();
				intent.setAction("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
				intent.putExtra("action", "com.brasadex.android.edge.action.OPEN_CARD");
				sendBroadcast(intent);
				
			} else if (mIntent.getAction().equals(
					"com.brasadex.android.edge.action.CHECK_LICENSE")) {
				checkingLicense = true;
				// A missing retry key reads as 0, which selects the get-pro mode of the dialog.
				int retry = mIntent.getExtras().getInt(getString(R.string.RETRY));
				showLicenseDialog(retry);

			} else if (mIntent.getAction().equals("com.brasadex.android.edge.action.RATE_DIALOG")) {
				showRateDialog();
			} else if (mIntent.getAction().equals("com.brasadex.android.edge.action.SCREENSHOT")) {
				requestScreenCapture();
			} else if(mIntent.getAction().equals("com.brasadex.android.edge.action.CAMERA_PERMISSION")) {
				requestCameraPermission();
			} 
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 100 matches requestCameraPermission; the service is restarted whatever the grant
		// results are, and the activity finishes.
		if (requestCode == 100) {
			Intent intent = new Intent(sActivity, EdgeService.class);
			sActivity.startService(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void requestCameraPermission() {
		// Below Android M, or when the camera is already granted, nothing is requested and the
		// activity stays open.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				// The service is stopped before the prompt appears, and onRequestPermissionsResult
				// starts it again.
				Intent intent = new Intent(sActivity, EdgeService.class);
				sActivity.stopService(intent);
				requestPermissions(new String[]{Manifest.permission.CAMERA},
						100);
			}
		}
	}
	
	private void sendCloseService() {
		Intent intent = new Intent();
		intent.setAction("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
		intent.putExtra("action", "com.brasadex.android.edge.action.CLOSE_SERVICE");
		sendBroadcast(intent);	
	}

	/**
	 * Rate sends CANCEL_RATE_DIALOG and opens play_url with the package name appended; Later only
	 * finishes; Don't ask again sends CANCEL_RATE_DIALOG and finishes.
	 */
	private void showRateDialog() {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					sendCancelRateDialog();
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.play_url)
									+ getPackageName()));
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					finish();
					overridePendingTransition(0, 0);
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					sendCancelRateDialog();
					finish();
					overridePendingTransition(0, 0);
				}
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(sActivity, R.style.MaterialDialogStyle);

		builder
				.setTitle(getString(R.string.rate_edge_launcher))
				.setMessage(getString(R.string.rate_us_summary))
				.setPositiveButton(getString(R.string.rate), clickListener)
				.setNegativeButton(getString(R.string.later), clickListener)
				.setNeutralButton(getString(R.string.dont_ask_again), clickListener);
		AlertDialog dialog = builder.show();

		// getButton is called after show, because the dialog creates its buttons only once it is
		// shown.
		Button naButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		naButton.setTextColor(getResources().getColor(R.color.grey_500));
	}

	private void sendCancelRateDialog() {
		Intent intent = new Intent();
		intent.setAction("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
		intent.putExtra("action", "com.brasadex.android.edge.action.CANCEL_RATE_DIALOG");
		sendBroadcast(intent);	
	}
	
}
