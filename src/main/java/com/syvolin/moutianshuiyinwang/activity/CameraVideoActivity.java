/*
 * Runs a filtered camera preview that records MP4 video. A CameraRecordGLSurfaceView draws the
 * preview, and the controls around it pick an effect filter and its strength, a mask, flash mode,
 * camera side, tap-to-focus and capture size. One tap on the record control names a file, takes a
 * still as the thumbnail and starts recording, and the next tap ends it. Recording callbacks and
 * delayed tasks reach the UI through mHandler messages, which keep isRecord and the elapsed-time
 * label in step and load the camera's supported sizes. isRecord stops the user from leaving the
 * screen or opening the finished-video screen during a recording.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.SharedPreferencesUtils;
import com.github.barteksc.pdfviewer.textpdf.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.nativePort.CGEFrameRecorder;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraRecordGLSurfaceView;

public class CameraVideoActivity extends BaseCGEActivity {
    /**
     * Static handle set near the end of onCreate and cleared in onDestroy. getInstance returns it,
     * so it is null before onCreate and after that screen is destroyed.
     */
    public static CameraVideoActivity mCurrentInstance = null;
	public static final String LOG_TAG = "wysaid";
	private CameraRecordGLSurfaceView mCameraView;

	private Button flashBtn;
	private Button switchBtn;

	private ImageView mSizeSizeImageView;
	private ImageView mHaveVideoImageView;
	private ImageView mHaveVideoPlayIconImageView;
	private Button mBackCameraVideoButton;
	private TextView mRecordTextView;

	private LinearLayout mFilterCameraVideoButton;
	private RelativeLayout mHaveCameraVideoButton;
	private RelativeLayout mRecordCameraButton;

	private RelativeLayout mTopTitleLayout;
	private RelativeLayout mCameraVideoLayout;

	private String shortFileName;
	private String recordFilename;

	private String mCurrentConfig;
	private SeekBar mSeekBar;
	/**
	 * Private message code that loads the supported size lists. It must differ from the public
	 * codes 0 to 4, which share mHandler.
	 */
	private final int GET_CAMERA_SURPPORT_SIZE = 5;
	/**
	 * Display strings, picture sizes and preview sizes from CameraInstance. All three stay null
	 * until the first size message is handled, and position i in the string list is taken to mean
	 * position i in pictureSizeList.
	 */
	private ArrayList<String> pictureSizeStringList;
	private List<Camera.Size> pictureSizeList;
	private List<Camera.Size> previewSizeList;
	private PopupWindow settingPopupWindow;
	public static final int OPEN_FINISH_ACTIVITY = 0;
	public static final int BEGIN_RECORD = 1;
	public static final int UPDATE_RECORD = 2;
	public static final int END_RECORD = 3;
	public static final int UPDATE_VIDEO_IMAGEVIEW = 4;
	public static CameraVideoActivity getInstance() {
		return mCurrentInstance;
	}

	/**
	 * Text file that gets the path of each recording that starts successfully. The path is built
	 * from FileUtil.getPath() once, when the class loads.
	 */
	public static String lastVideoPathFileName = FileUtil.getPath() + "/lastVideoPath.txt";

	private void showText(final String msg) {
		// Posting to the view shows the toast on the UI thread, so recording and snapshot
		// callbacks can call this from any thread.
		mCameraView.post(new Runnable() {
			@Override
			public void run() {
				MsgUtil.toastMsg(CameraVideoActivity.this, msg);
			}
		});
	}

	/**	 picture size settings pop*/
	private AdapterView.OnItemClickListener mPictureSizeClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			Toast.makeText(CameraVideoActivity.this, "选择了" + pictureSizeStringList.get(i), Toast.LENGTH_SHORT).show();
			// Picks a preview size that suits the chosen picture size. Both sizes are then applied
			// to recording and to the camera before the view is resumed.
			Camera.Size size = CameraInstance.getInstance().calculatePerfectSizeForPreview(pictureSizeList.get(i), previewSizeList);
			mCameraView.presetRecordingSize(pictureSizeList.get(i), size);
			mCameraView.switchCameraSizeSize(pictureSizeList.get(i), size);
			mCameraView.onResume();

			// Closing and dropping the popup after a choice lets the next tap build a new one.
			if (settingPopupWindow != null) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
	};

	private void showSettingPopupWindow(List<String> dataList) {
		// Any earlier popup is closed first, so only one size list is shown at a time.
		if (settingPopupWindow != null) {
			if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}
		View popupView;
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		popupView = inflater.inflate(R.layout.camera_popuwindow, null);
		popupView.setBackgroundColor(Color.parseColor("#000000"));

		// A 500 by 500 pixel window, placed under the title bar by the showAsDropDown call below.
		settingPopupWindow  = new PopupWindow(findViewById(R.id.take_photo_relativelayout),500, 500);
		settingPopupWindow.setContentView(popupView);
		ListView lv = (ListView)popupView.findViewById(R.id.picture_size_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, dataList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(mPictureSizeClickListener);

		// The background drawable together with setFocusable lets touches outside the popup and
		// the back key close it.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		settingPopupWindow.setBackgroundDrawable(dw);

		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAsDropDown(mTopTitleLayout);
	}

	/**
	 * Runs on the thread that created the activity, so the UI changes below happen there, whatever
	 * thread sent the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == OPEN_FINISH_ACTIVITY) {
				Toast.makeText(CameraVideoActivity.this, "录制成功，结束", Toast.LENGTH_SHORT).show();
			} else if(msg.what == UPDATE_RECORD) {
				// The label shows the time since BEGIN_RECORD, e.g. 65,000 ms becomes 01:05. The
				// message reschedules itself every second only while isRecord holds, so END_RECORD
				// stops the loop at the next tick without a final label update.
				current_end_time_ms = System.currentTimeMillis();
				long recordDuration = (current_end_time_ms - current_start_time_ms);
				String currentRecordTime = convertLongTimeToStr(recordDuration);
				if(isRecord) {
					mRecordTextView.setText(currentRecordTime);
					mHandler.sendEmptyMessageDelayed(UPDATE_RECORD, 1000);
				}
			} else if (msg.what == BEGIN_RECORD) {
				// Takes the start time before the first UPDATE_RECORD, so the label counts from
				// zero.
				current_start_time_ms = System.currentTimeMillis();
				isRecord = true;
				mHandler.sendEmptyMessage(UPDATE_RECORD);
			} else if (msg.what == END_RECORD) {
				// Clearing isRecord ends the one-second loop and unblocks the back and video
				// buttons.
				isRecord = false;
				mRecordTextView.setText("开始");
			} else if (msg.what == UPDATE_VIDEO_IMAGEVIEW) {
				// obj carries the snapshot taken when recording started.
				Bitmap mBitmap = (Bitmap) msg.obj;
				mHaveVideoImageView.setImageBitmap(mBitmap);
				mHaveVideoPlayIconImageView.setVisibility(View.VISIBLE);
			} else if (msg.what == GET_CAMERA_SURPPORT_SIZE) {
				L.l("======video======activity===init=====");
				// The three lists are read together so that positions in the popup line up across
				// them.
				pictureSizeStringList = CameraInstance.getInstance().getAllSupportedSizeListString();
				pictureSizeList = CameraInstance.getInstance().getAllSupportedPictureSize();
				previewSizeList = CameraInstance.getInstance().getAllSupportedPreviewSize();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		L.l("======onCreate=====");

		setContentView(R.layout.activity_camera_video);
		mRecordCameraButton = (RelativeLayout)findViewById(R.id.camera_recordBtn);
		mBackCameraVideoButton = (Button)findViewById(R.id.back_record_video);
		mHaveCameraVideoButton = (RelativeLayout)findViewById(R.id.haveVideoBtn);
		mHaveVideoImageView = (ImageView)findViewById(R.id.have_video_imageview);
		mHaveVideoPlayIconImageView = (ImageView)findViewById(R.id.play_icon);
		
		mFilterCameraVideoButton = (LinearLayout)findViewById(R.id.filterCameraVideoBtn);

		mCameraVideoLayout = (RelativeLayout)findViewById(R.id.filter_camera_video_layout);

		mCameraView = (CameraRecordGLSurfaceView) findViewById(R.id.myGLSurfaceView);
		mTopTitleLayout = (RelativeLayout)findViewById(R.id.top_record_video_layout);

		mSizeSizeImageView = (ImageView)findViewById(R.id.size_size);

		mSizeSizeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lists are filled one second after onCreate, so an early tap gets a toast
				// instead of an empty popup.
				if(pictureSizeStringList != null && pictureSizeStringList.size() > 0) {
					showSettingPopupWindow(pictureSizeStringList);
				} else {
					Toast.makeText(CameraVideoActivity.this, "稍等，相机没有初始化完成.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mCameraView.presetCameraForward(true);

		// Media-overlay Z order keeps the preview surface below the window's own views, so the
		// controls in the layout draw over it.
		mCameraView.setZOrderOnTop(false);
		mCameraView.setZOrderMediaOverlay(true);

		mCameraView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {

			@Override
			public void createOver(boolean success) {
				if(success) {
					Log.i(LOG_TAG, "view create OK");
				} else {
					Log.e(LOG_TAG, "view create failed!");
				}
			}
		});
		mRecordTextView = (TextView)findViewById(R.id.record_textview);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		
		// Reloads the thumbnail saved by the last recording. A missing path or a file that cannot
		// be decoded hides the play icon.
		String thumbnailPath = SharedPreferencesUtils.getDefaultCurrentCameraVideoPath(CameraVideoActivity.this);
		if(thumbnailPath != null) {
			Bitmap nowBitmap = BitmapFactory.decodeFile(thumbnailPath);
			if(nowBitmap != null) {
				mHaveVideoImageView.setImageBitmap(nowBitmap);
				mHaveVideoPlayIconImageView.setVisibility(View.VISIBLE);
			} else {
				mHaveVideoPlayIconImageView.setVisibility(View.GONE);
			}
		} else {
			mHaveVideoPlayIconImageView.setVisibility(View.GONE);
		}
		
		mBackCameraVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isRecord)
					finish();
				else
					Toast.makeText(CameraVideoActivity.this, "先结束录制才能退出！", Toast.LENGTH_SHORT).show();
			}
		});
		
		mFilterCameraVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the filter panel. If the panel is INVISIBLE it matches neither branch
				// and stays as it is.
				if(mCameraVideoLayout.getVisibility() == View.GONE) {
					mCameraVideoLayout.setVisibility(View.VISIBLE);
				} else if(mCameraVideoLayout.getVisibility() == View.VISIBLE) {
					mCameraVideoLayout.setVisibility(View.GONE);
				}
			}
		});

		mHaveCameraVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isRecord) {
					Intent intent = new Intent(CameraVideoActivity.this, FinishedWatermarkActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(CameraVideoActivity.this, "先结束录制才能查看！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mRecordCameraButton.setOnClickListener(new RecordListener());

		{
			LinearLayout menu = (LinearLayout) findViewById(R.id.menuLinearLayout);
			// Adds one 100 by 100 button per effect. The tag holds the index as a string, and
			// mFilterSwitchListener parses it to pick the entry of effectConfigs at the same
			// position as the background in effectBackground.
			for(int i = 0; i != effectBackground.length; ++i) {
				Button button = new Button(this);
				button.setOnClickListener(mFilterSwitchListener);
				button.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
				button.setTag("" + i);
				button.setBackgroundResource(effectBackground[i]);
				menu.addView(button);
			}
		}

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Divides progress by 100, e.g. 50 gives 0.5f and 100 gives 1.0f.
				mCameraView.setFilterIntensity(progress / 100.0f);
			}
		});

		mCurrentInstance = CameraVideoActivity.this;

		Button shape = (Button)findViewById(R.id.shapeBtn);
		shape.setOnClickListener(new View.OnClickListener() {
			// The toggle state and the mask bitmap live in this listener. The mask is decoded on
			// first use and reused afterwards.
			private boolean mIsUsingShape = false;
			Bitmap mBmp = null;
			@Override
			public void onClick(View v) {
				mIsUsingShape = !mIsUsingShape;
				if(mIsUsingShape) { //使用mask的2种方式,1:载入drawable下的图片.
					// 2: 调用 setMaskBitmap(Bitmap bmp...)

					if(mBmp == null)
						mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.mask1);

					if(mBmp != null) {
						mCameraView.setMaskBitmap(mBmp, false, new CameraGLSurfaceView.SetMaskBitmapCallback() {
							@Override
							public void setMaskOK(CGEFrameRecorder recorder) {
								// Once the mask is set, a vertical scale of -1 flips it, as long
								// as a mask is still in use.
								if (mCameraView.isUsingMask())
									recorder.setMaskFlipScale(1.0f, -1.0f);
							}
						});
					}
				} else {
					// A null bitmap removes the mask.
					mCameraView.setMaskBitmap(null, false);
				}
			}
		});

		//Switch camera:
		{
			switchBtn = (Button)findViewById(R.id.camera_video_switch);
			switchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCameraView.switchCamera();
					// Flash shows only while isCameraBackForward is true. INVISIBLE here keeps the
					// button's space, unlike GONE at startup.
					if (mCameraView.isCameraBackForward()) {
						flashBtn.setVisibility(View.VISIBLE);
					} else {
						flashBtn.setVisibility(View.INVISIBLE);
					}
					// After the switch, the size lists are fetched again three seconds later for the
					// newly active camera.
					mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 3000);
				}
			});
		}

		//touch to focus and flash mode:
		{
			flashBtn = (Button)findViewById(R.id.camera_video_flash);
			flashBtn.setOnClickListener(new View.OnClickListener() {
				final String[] flashModes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
				final int[] flashPics = {R.drawable.btn_flash_auto, R.drawable.btn_flash_on, R.drawable.btn_flash_off, R.drawable.btn_flash_torch};
				// Index of the next mode to apply. Clicks go auto, on, off, torch and then wrap to
				// auto, because 4 % 4 is 0; the button image follows the mode just set.
				int flashIndex = 0;
				@Override
				public void onClick(View v) {
					mCameraView.setFlashLightMode(flashModes[flashIndex]);
					flashBtn.setBackgroundResource(flashPics[flashIndex]);
					++flashIndex;
					flashIndex %= flashModes.length;
				}
			});

			mCameraView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						Log.i(LOG_TAG, String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
						// Scales the tap position to 0–1 of the view, e.g. x = 540 on a
						// 1080-pixel-wide view gives 0.5.
						final float focusX = event.getX() / mCameraView.getWidth();
						final float focusY = event.getY() / mCameraView.getHeight();
						mCameraView.focusAtPoint(focusX, focusY, new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								if(success) {
									Log.e(LOG_TAG, String.format("Focus OK, pos: %g, %g", focusX, focusY));
								} else {
									Log.e(LOG_TAG, String.format("Focus failed, pos: %g, %g", focusX, focusY));
									// If focusing fails, the camera falls back to continuous video
									// focus.
									mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
								}
							}
						});
					}

					// Returning true consumes every touch, so the later events of a gesture keep
					// arriving here.
					return true;
				}
			});
		}

		if(mCameraView.isCameraBackForward()) {
			flashBtn.setVisibility(View.VISIBLE);
		} else {
			flashBtn.setVisibility(View.GONE);
		}

		// After this delay the handler reads the size lists from CameraInstance.
		mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE,1000);
	}

	private View.OnClickListener mFilterSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button)v;
			int index = Integer.parseInt((String)btn.getTag());
			mCameraView.setFilterWithConfig(effectConfigs[index]);
			mCurrentConfig = effectConfigs[index];
			// Resetting to 100 gives each newly chosen filter full intensity.
			mSeekBar.setProgress(100);
		}
	};


	int customFilterIndex = 0;
	public void customFilterClicked(View view) {
		// Cycles through the native custom filters and wraps at cgeGetCustomFilterNum(). The first
		// click picks index 1, because the field starts at 0.
		customFilterIndex = (customFilterIndex + 1) % CGENativeLibrary.cgeGetCustomFilterNum();
		// queueEvent runs the block on the view's GL thread, so the filter is created and attached
		// on the thread that renders the view.
		mCameraView.queueEvent(new Runnable() {
			@Override
			public void run() {
				long filter = CGENativeLibrary.cgeCreateCustomNativeFilter(customFilterIndex, 1.0f);
				mCameraView.getRecorder().setNativeFilter(filter);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		// The instance is let go with the screen.
		if (mCurrentInstance == this) {
			mCurrentInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		L.l("======onPause=====");
		// Stops the camera, releases the view's recorder and then pauses the GL view. onResume
		// only resumes the view.
		CameraInstance.getInstance().stopCamera();
		Log.i(LOG_TAG, "activity onPause...");
		mCameraView.release(null);
		mCameraView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		L.l("======onResume=====");
		mCameraView.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	class RecordListener implements View.OnClickListener {
		/**
		 * Blocks further taps until the current start or end callback sets this back to true.
		 */
		boolean isValid = true;

		@Override
		public void onClick(View v) {
			if(!isValid)
				return;
			isValid = false;
			L.l("==========recording ====begin====");
			if(!mCameraView.isRecording()) {
				// Only a start that goes ahead names a new file.
				shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_FILTER, "mp4");
				// The full path goes to the recorder. shortFileName without its extension names
				// the thumbnail.
				recordFilename = FileUtil.getPath() + File.separator +  shortFileName;
				
				mCameraView.takeShot(new CameraGLSurfaceView.TakePictureCallback() {
					@Override
					public void takePictureOK(final Bitmap bmp) {
						if(bmp != null) {
							// For example, a name such as clip.mp4 gives <video folder>/clip. The
							// path is stored in preferences so that onCreate can reload the
							// thumbnail next time.
							String thumbnailPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) +File.separator+ shortFileName.substring(0, shortFileName.lastIndexOf("."));
							 
							SharedPreferencesUtils.setDefaultCurrentCameraVideoPath(CameraVideoActivity.this, thumbnailPath);
							saveCurrentBitmap(bmp, thumbnailPath);
							Message msg = new Message();
							msg.what = UPDATE_VIDEO_IMAGEVIEW;
							msg.obj = bmp;
							mHandler.sendMessage(msg);
						} else {
							showText("Take Shot failed!");
						}
					}
				}, false);
				
				File file = new File(recordFilename);
				if(file.exists())
					L.l("===yes===exist===");
				L.l("=======recording======"+recordFilename);
				mCameraView.startRecording(recordFilename, new CameraRecordGLSurfaceView.StartRecordingCallback() {
					@Override
					public void startRecordingOver(boolean success) {
						if (success) {
							showText("开始录制...");
							// BEGIN_RECORD starts the timer only once recording has really begun.
							// The path is then written to lastVideoPathFileName.
							mHandler.sendEmptyMessage(BEGIN_RECORD);
							FileUtil.saveTextContent(recordFilename, lastVideoPathFileName);
						} else {
							mHandler.sendEmptyMessage(END_RECORD);
							showText("录制结束，失败了...");
						}

						isValid = true;
					}

				});
			} else {
				// The timer stops at once, before the file is finished, and taps stay blocked
				// until endRecordingOK.
				mHandler.sendEmptyMessage(END_RECORD);
				mCameraView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
					@Override
					public void endRecordingOK() {
						isValid = true;
						mHandler.sendEmptyMessage(OPEN_FINISH_ACTIVITY);
					}
				});
			}
		}
	};

	public long current_start_time_ms = 0l;
	public long current_end_time_ms = 0l;
	/**
	 * Set and cleared only by mHandler messages, and read by the back and video buttons.
	 */
	private boolean isRecord = false;

	public static String convertLongTimeToStr(long videolengh) {

		// Splits milliseconds into whole hours, minutes and seconds and drops the rest, e.g.
		// 3,725,000 ms gives 1 h, 2 min and 5 s, and the result is 01:02:05.
		long hour = videolengh / (1000 * 60 * 60);
		long minute = (videolengh - hour * 60 * 60 * 1000) / (1000 * 60);
		long second = (videolengh - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000;

		String hour_str = hour < 10 ? "0" + hour : "" + hour;

		String minute_str = minute < 10 ? "0" + minute : "" + minute;

		String second_str = second < 10 ? "0" + second : "" + second;

		// Hours appear only when they are not zero, so 65,000 ms returns 01:05. Values under ten
		// get a leading zero.
		if (hour > 0)
			return hour_str + ":" + minute_str + ":" + second_str;
		else
			return minute_str + ":" + second_str;
	}
}
