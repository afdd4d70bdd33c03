/*
 * Lets the user pick several videos, preview them one at a time and join them in list order into
 * one MP4 with FFmpeg. The picker opens 300 ms after creation, and its result fills
 * mListVideoFiles and a thumbnail strip. The save button opens a popup whose two buttons start
 * combineVideos with hardware or software video encoding. A worker thread remuxes each clip to
 * MPEG-TS, concatenates the .ts files while re-encoding, copies the result with the first clip's
 * rotation tag, then cleans up. Three main-thread handlers split the UI work: mHandler shows the
 * dialog, mProcessHandler polls progress and reports the outcome, and myHandler drives preview
 * playback.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.HorizontalListViewAdapter;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.utils.SecurityUtil;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.welvevia.kuaiqu.view.MyVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Holds the picked clip list, the preview player and the merge worker; several fields below are
 * written on the worker thread started in combineVideos and read on the main thread.
 */
public class CombineVideoActivity extends Activity {
	private static final String TAG = "CombineVideoActivity";
	private static final boolean DEBUG = true;
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	/**
	 * Static, so shared by every instance; getScreenSize fills both on each onResume and
	 * setVideoScale reads them to size the preview.
	 */
	private static int mScreenWidth;
	private static int mScreenHeight;
	/**
	 * Request code passed to MediaPickerActivity.open from the pick button, openSelectMedia and
	 * the strip's add tile, and matched in onActivityResult.
	 */
	private static final int REQUEST_MEDIA_SELECT_VIDEO = 0x65;

	/**
	 * Extra key read from the starting Intent in onCreate and from LOAD_FROM_VIDEO results.
	 */
	public static final String KEY_PATH = "file_path";

	private static final int LOAD_FROM_VIDEO = 100;
	private static final int TIME = 5000;
	private static final int UPDATE_COVER_PAINT = 1;
	private static final int SHOW_COVER_PAINT = 2;

	/**
	 * Path shown in the preview; set from the Intent, the first picked clip, a strip click, or the
	 * last clip left after a long-press removal.
	 */
	private String mCurrentVideoPath;
	private MyVideoView mVideoView;
	/**
	 * Playback position in ms, saved in onPause and sought again in onResume; reset to 0 whenever
	 * a new path is loaded.
	 */
	private int mPlayedTime = 0;
	private SeekBar mSeekBar;
	private TextView mDurationTextView;
	private TextView mPlayedTextView;
	private ImageButton mCutBtn = null;
	private ImageButton mPlayPauseBtn = null;
	private ImageButton mPlaySelectBtn = null;
	private ImageButton mDownSelectVideoLayout;
	private Button mCombineButton;
	private RelativeLayout mSettingLayout;
	/**
	 * Flipped only by doPlayOrPause, where it decides whether the next tap starts or pauses
	 * playback.
	 */
	private boolean isPaused = false;
	private boolean firstTimeTag = true;

	private RelativeLayout titleMenuLayout;
	private LinearLayout bottomSettingLayout;
	private List<MediaItem> mMediaSelectedList;
	/**
	 * Merge order is this list's order. Each picker result replaces it with a new list, and long
	 * presses remove from it; combineVideos and restoreClipsAndDeleteTs rely on its indexes
	 * matching their own lists.
	 */
	private ArrayList<String> mListVideoFiles = new ArrayList<String>();

	private PopupWindow popupWindow;
	private HorizontalListView mHorizontalListView;
	private HorizontalListViewAdapter mHorizontalListViewAdapter;
	/**
	 * PROGRESS_CHANGED goes to myHandler and PROGRESS_BEGIN to mHandler; the values only need to
	 * be unique per handler.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int PROGRESS_BEGIN = 19;
	/**
	 * Built lazily by showWaitingDialog and reused on later merges; hideWaitingDialog only
	 * dismisses it.
	 */
	private ProgressDialog mWaitingDialog = null;
	/**
	 * Replaced by a new PopupWindow on each showSaveMethodPopupWindow call.
	 */
	private PopupWindow hardDecodePopupWindow;

	/**
	 * Message codes for mProcessHandler, sent by the worker thread and by the dialog's cancel
	 * button.
	 */
	private int MSG_UPDATE = 1;
	private int MSG_FINISH = 2;
	private int MSG_ERROR = 3;
	private int MSG_CANCEL = 4;
	/**
	 * Total of all clip durations in ms, written by the worker before PROGRESS_BEGIN is sent and
	 * read by each progress poll as the divisor.
	 */
	private long allVideoDuration = 0;

	/**
	 * Created while the activity is constructed on the main thread, so the worker's messages are
	 * handled on the main looper, where the dialog and toasts may be touched.
	 */
	private Handler mProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_UPDATE) {
				// Dropping any queued poll first keeps a single chain of MSG_UPDATE polls alive.
				removeMessages(MSG_UPDATE);
				final int nowtime = FFmpegCmd.nativeGetCurrTime();
				// Example: nowtime 30000 with allVideoDuration 120000 gives 30000*100/120000 = 25;
				// when no total is known the result is -1.
				int percent = allVideoDuration > 0 ? (int) (nowtime * 100 / allVideoDuration) : -1;
				L.l("===========percent:" + percent + "=======all:" + allVideoDuration + "=====nowtime:" + nowtime);
				// Both branches reschedule the poll one second later; only the message text
				// depends on having a valid percent. The chain ends when MSG_FINISH, MSG_ERROR or
				// MSG_CANCEL removes it.
				if (percent < 100 && allVideoDuration > 0 && percent >= 0) {

					// mWaitingDialog exists by now: PROGRESS_BEGIN is sent to mHandler at once,
					// while the first poll is delayed 100 ms on the same main looper.
					mWaitingDialog.setMessage("正在处理视频，当前进度:" + percent + "%");
					sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				} else {

					sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				}

			} else if (msg.what == MSG_FINISH) {
				// Sent only after the rotate pass returned 100, so outputPath and its thumbnail
				// are already written.
				removeMessages(MSG_UPDATE);
				hideWaitingDialog();
				Toast.makeText(CombineVideoActivity.this, "恭喜!处理视频成功!", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(CombineVideoActivity.this, FinishedWatermarkActivity.class);
				startActivity(intent);
			} else if (msg.what == MSG_ERROR) {
				// Sent when either FFmpeg run returns 1.
				removeMessages(MSG_UPDATE);
				Toast.makeText(CombineVideoActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
				hideWaitingDialog();
			} else if (msg.what == MSG_CANCEL) {
				// Comes from the dialog's cancel button right after nativeStopSave.
				removeMessages(MSG_UPDATE);
				Toast.makeText(CombineVideoActivity.this, "取消进度!", Toast.LENGTH_SHORT).show();
				hideWaitingDialog();
			}
		}
	};
	/**
	 * Worker threads cannot touch views, so PROGRESS_BEGIN is routed here to build and show the
	 * dialog on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == PROGRESS_BEGIN) {
				// The worker set allVideoDuration before it sent PROGRESS_BEGIN and the first poll.
				showWaitingDialog();
			}
		}

	};

	/** 获取所有合并视频的时长 */
	public long getAllVideoDuration(ArrayList<String> videoFiles) {
		// Example: clips of 10000 and 25000 ms give 35000. A clip without a duration tag adds 0,
		// and an empty list returns 0, which leaves the progress poll without a percent.
		long allDuration = 0;
		for (int i = 0; i < videoFiles.size(); i++) {
			allDuration += getVideoDuration(videoFiles.get(i));

		}
		return allDuration;
	}

	/**
	 * Reads the optional start path, keeps the screen on, maybe shows a hint, then lets initViews
	 * wire the UI and schedule the picker.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_combine_video);
		titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
		bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);
		// The window stays awake while visible, covering long previews and merges.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// May be null; initViews then loads nothing and shows the play icon.
		mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
		Button backBtn = (Button) findViewById(R.id.backButton);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The hint appears only while the saved count from MyConfig is below
		// MyConfig.MAX_SAVE_VIDEO_COUNT.
		if (MyConfig.getRepaintVideoSaveCount(this) < MyConfig.MAX_SAVE_VIDEO_COUNT) {
			Toast.makeText(this, "画面裁剪请先选择视频然后进行操作。", Toast.LENGTH_LONG).show();
		}

		initViews();

	}

	public void hideWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}

	/**
	 * Reuses one dialog; dismissing it first means a repeat call re-shows it with fresh settings.
	 * setCancelable(false) leaves the negative button as the only way to close it before the merge
	 * ends, and progress polls later overwrite the message text.
	 */
	public void showWaitingDialog() {
		if (mWaitingDialog == null)
			mWaitingDialog = new ProgressDialog(this);
		else {
			mWaitingDialog.dismiss();
		}
		mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitingDialog.setMessage("稍等,正在处理视频中...");
		mWaitingDialog.setIndeterminate(true);
		mWaitingDialog.setCancelable(false);
		// Cancel asks the native FFmpeg run to stop and ends polling through MSG_CANCEL. The
		// worker thread is not interrupted; once its run returns it still goes through its cleanup
		// steps.
		mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel_it),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Toast.makeText(CombineVideoActivity.this, "取消处理任务，稍等...", Toast.LENGTH_LONG).show();
						FFmpegCmd.nativeStopSave();
						mProcessHandler.sendEmptyMessage(MSG_CANCEL);
					}
				});
		mWaitingDialog.show();
	}

	/**
	 * With newPath null, this strips spaces from the path on disk, e.g. "/sdcard/my clip.mp4"
	 * becomes "/sdcard/myclip.mp4". With newPath given, it renames oldPath to newPath, which
	 * restoreClipsAndDeleteTs uses to restore the picked name. If oldPath has no spaces and
	 * newPath is null, oldPath is returned untouched. When the rename cannot be made (a
	 * space-free folder that does not exist, say), or another file already has the space-free
	 * name, the file stays where it is and oldPath is returned.
	 */
	private String dealVideoSpacePath(String oldPath, String newPath) {
		File file;
		File newFile;
		if (oldPath != null && (oldPath.contains(" ") || oldPath.contains(" "))) {
			newPath = oldPath.replaceAll(" ", "");
			if (new File(newPath).exists()) {
				return oldPath;
			}
		} else if (newPath == null) {
			return oldPath;
		}

		boolean isDealSuc = false;
		file = new File(oldPath);
		newFile = new File(newPath);
		// Reached only when newPath was passed in, as restoreClipsAndDeleteTs does, because the
		// space-strip branch already returned when that name existed.
		if (newFile.exists()) {
			isDealSuc = file.renameTo(newFile);
		} else {
			try {
				// An empty placeholder is created before the rename and deleted again if the
				// rename fails, so no empty file is left under the new name.
				newFile.createNewFile();
				isDealSuc = file.renameTo(newFile);
				if (!isDealSuc) {
					newFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isDealSuc ? newFile.getAbsolutePath() : oldPath;
	}

	/** 选择软解或硬解方式保存视频 */
	public void showSaveMethodPopupWindow(Context context, View v) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_decode_menu, null);

		// Both buttons dismiss the popup and start the merge: soft_decode passes false (libx264
		// encoder), hard_decode passes true (h264_mediacodec).
		Button soft_decode = (Button) contentView.findViewById(R.id.soft_decode);
		Button hard_decode = (Button) contentView.findViewById(R.id.hard_decode);
		soft_decode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hardDecodePopupWindow.isShowing()) {
					{
						if (hardDecodePopupWindow != null)
							hardDecodePopupWindow.dismiss();
					}
				}

				combineVideos(false);
			}
		});

		hard_decode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hardDecodePopupWindow.isShowing()) {
					{
						if (hardDecodePopupWindow != null)
							hardDecodePopupWindow.dismiss();
					}
				}
				combineVideos(true);
			}
		});

		// Focusable, so the popup takes key input while shown.
		hardDecodePopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		hardDecodePopupWindow.setTouchable(true);

		// Returning false lets touches reach the popup's normal handling instead of being
		// swallowed.
		hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 这里如果返回true的话，touch事件将被拦截
				return false;

			}
		});

		hardDecodePopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.xiangce_bg));
		// Centred in the window that holds v, which saveCombinedVideo passes as mCombineButton.
		hardDecodePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	/**
	 * The guard runs on the main thread and needs at least two clips; everything after it happens
	 * on a new thread, because each FFmpegCmd.run blocks until its command ends.
	 */
	private void combineVideos(final boolean bUseHw) {
		if (mListVideoFiles.size() <= 1) {
			Toast.makeText(this, "需选择1个以上视频才能合并！", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				//里面进行合并操作
				String combineVideoName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE, ".mp4");
				String outputVideoName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE_ROTATED, ".mp4");
				String videoSavePath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
						+ combineVideoName;
				String outputPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
						+ outputVideoName;// 按第一个视频的角度设置旋转信息后的文件

				int result = -1;

				String[] cmd = null;

				ArrayList<String> listClipPath = new ArrayList<String>();
				ArrayList<String> listTsPath = new ArrayList<String>();
				// Builds the concat protocol input, e.g. two clips give "a.ts|b.ts" with no
				// trailing bar.
				StringBuffer sb = new StringBuffer();
				if (mListVideoFiles.size() > 1) {
					for (int i = 0; i < mListVideoFiles.size(); i++) {
						// This may rename the user's file on disk to a space-free name;
						// restoreClipsAndDeleteTs renames it back after the merge on both the
						// success and the failure path.
						String newPath = dealVideoSpacePath(mListVideoFiles.get(i), null);
						listClipPath.add(newPath);
						String tsPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
								+ FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_CROP, ".ts");
						listTsPath.add(tsPath);
						sb.append(tsPath);
						if (i != mListVideoFiles.size() - 1) {
							sb.append("|");
						}
						// Remux only: both streams are copied, and h264_mp4toannexb turns
						// MP4-style H.264 into the start-code form MPEG-TS carries. Each clip's
						// result is only logged, and its .ts path is already in the concat list.
						cmd = new String[] { "ffmpeg", "-y", "-i", newPath, "-vcodec", "copy", "-acodec", "copy",
								"-vbsf", "h264_mp4toannexb", "-f", "mpegts", tsPath };
						result = FFmpegCmd.run(cmd);
						// 100 is the value this code treats as success from FFmpegCmd.run, and 1
						// as failure.
						if (result == 100) {
							L.l("=========ok:" + tsPath);

						}
					}

					// Both variants re-encode video at the first clip's bit rate and copy audio.
					// aac_adtstoasc converts the TS-style AAC for MP4, and +faststart places the
					// index at the file's start.
					if (bUseHw) {
						cmd = new String[] { "ffmpeg", "-y", "-i", "concat:" + sb.toString(), "-b:v",
								getVideoBitRate(listClipPath.get(0)), "-acodec", "copy", "-vcodec", "h264_mediacodec",
								"-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", videoSavePath };
					} else {
						cmd = new String[] { "ffmpeg", "-y", "-i", "concat:" + sb.toString(), "-b:v",
								getVideoBitRate(listClipPath.get(0)), "-acodec", "copy", "-vcodec", "libx264",
								"-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", videoSavePath };
					}
					// Taken from the space-free paths, and set before PROGRESS_BEGIN so the dialog
					// and the first poll see the total.
					allVideoDuration = getAllVideoDuration(listClipPath);
					mHandler.sendEmptyMessage(PROGRESS_BEGIN);
					mProcessHandler.sendEmptyMessageDelayed(MSG_UPDATE, 100);

					// Blocks for the whole merge; meanwhile mProcessHandler polls
					// FFmpegCmd.nativeGetCurrTime once a second.
					result = FFmpegCmd.run(cmd);

					if (result == 100) {

						// Only the streams are copied here, so the rotation tag changes but pixels
						// do not, and outputPath keeps the merged audio.
						String[] cmd_rotatevideo = new String[] { "ffmpeg", "-y", "-i", videoSavePath, "-vcodec",
								"copy", "-acodec", "copy", "-metadata:s:v", "rotate=" + getVideoDegree(listClipPath.get(0)),
								outputPath };
						int ret = FFmpegCmd.run(cmd_rotatevideo);
						if (ret == 100) {
							// The PNG is named after outputVideoName without its extension and
							// stored in the VideoPathName folder.
							saveFinishVideoThumbnail(outputPath, outputVideoName);

							ImageUtil.fileScan(CombineVideoActivity.this, outputPath);
							mProcessHandler.sendEmptyMessage(MSG_FINISH);
						} else if (ret == 1) {
							mProcessHandler.sendEmptyMessage(MSG_ERROR);
						}
					} else if (result == 1) {

						mProcessHandler.sendEmptyMessage(MSG_ERROR);
					}

					// Runs after success and failure alike: renames the picked clips back, deletes
					// the .ts files, then the raw merge.
					restoreClipsAndDeleteTs(listClipPath, listTsPath);

					deleteIntermediateFile(videoSavePath);

				} else {
					Toast.makeText(CombineVideoActivity.this, "只有1个视频，需选择1个以上视频", Toast.LENGTH_SHORT).show();
				}
			}
		}).start();

	}

	/**
	 * Reads KEY_BIT_RATE, in bits per second, of whichever track the extractor lists at index 0,
	 * returned as a decimal string.
	 */
	public String getAudioBitRate(String path) {
		MediaExtractor mediaEx = new MediaExtractor();
		try {
			mediaEx.setDataSource(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MediaFormat format = mediaEx.getTrackFormat(0);
		return "" + format.getInteger(MediaFormat.KEY_BIT_RATE);
	}

	/**
	 * METADATA_KEY_DURATION is milliseconds as text; a missing value gives 0.
	 */
	public long getVideoDuration(String path) {
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		retr.setDataSource(path);

		String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		release(retr);
		if (!TextUtils.isEmpty(duration)) {
			return Long.valueOf(duration);
		}
		return 0;
	}

	/*
	 * 获取视频的旋转角度。这里去旋转角度是与原视频旋转角的补角，所以值要用360-实际获取的值
	 */
	public int getVideoDegree(String path) {
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		retr.setDataSource(path);

		String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		release(retr);
		int degree = -1;
		if (!TextUtils.isEmpty(rotation)) {
			degree = Integer.valueOf(rotation);
		}
		// Example: a stored rotation of 90 gives 270, 270 gives 90, and 0 gives 360, a full turn.
		return 360 - degree;
	}

	/**
	 * Opens the file once, reads several tags and releases the retriever before returning.
	 */
	public String getVideoBitRate(String path) {
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		retr.setDataSource(path);

		String value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		int size = -1;
		if (!TextUtils.isEmpty(value)) {
			size = Integer.valueOf(value);
		}

		value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		size = -1;
		if (!TextUtils.isEmpty(value)) {
			size = Integer.valueOf(value);
		}

		value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		long longDuration = 0;
		if (!TextUtils.isEmpty(value)) {
			longDuration = Long.valueOf(value);
		}

		value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		int bit = -1;
		if (!TextUtils.isEmpty(value)) {
			bit = Integer.valueOf(value);
		}

		value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		release(retr);
		int degree = -1;
		if (!TextUtils.isEmpty(value)) {
			degree = Integer.valueOf(value);
		}
		String sBit = "1k";

		// Only METADATA_KEY_BITRATE shapes the result, in whole kilobits for ffmpeg's -b:v:
		// 2500000 gives "2500k". A missing value, or one of at most 1000, falls back to "1k".
		if (bit > 1000) {
			sBit = (bit / 1000) + "k";
		}

		return sBit;
	}

	/**
	 * Runs the command as a separate process in rootPath, with stderr merged into stdout, and
	 * returns everything it printed. With rootPath null nothing runs and "" is returned; on an
	 * exception the stack trace is printed and the text read so far is returned.
	 */
	public String runLocalCmd(String[] ffmpeg, String rootPath) throws IOException {

		StringBuffer sb = new StringBuffer();

		try {

			ProcessBuilder builder = new ProcessBuilder(ffmpeg);

			InputStream in = null;

			if (rootPath != null) {

				builder.directory(new File(rootPath));
				builder.redirectErrorStream(true);
				Process process = builder.start();

				in = process.getInputStream();

				byte[] buffer = new byte[1024];
				int read;

				while ((read = in.read(buffer)) != -1) {

					String result = new String(buffer, 0, read);

					sb = sb.append(result);

				}
			}

			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * 删除合并的中间文件
	 */
	public void deleteIntermediateFile(String videoSavePath) {
		// The result of delete is ignored; a missing file is simply skipped.
		File file = new File(videoSavePath);
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Both lists come from the same loop in combineVideos, so they are equal in length.
	 */
	public void restoreClipsAndDeleteTs(ArrayList<String> listClipPath, ArrayList<String> listTsPath) {
		for (int i = 0; i < listClipPath.size(); i++) {
			// Renames each space-stripped working copy back to the path the user picked. Index i
			// matches between listClipPath, listTsPath and mListVideoFiles.
			String newPath = dealVideoSpacePath(listClipPath.get(i), mListVideoFiles.get(i));
			File tsFile = new File(listTsPath.get(i));
			if (tsFile.exists()) {//删除ts文件
				tsFile.delete();
			}
		}
	}

	/**
	 * Appends the trimmed path and a line separator to files.txt at the external storage root,
	 * creating the file first if needed. Example: " /a.mp4 " is written as "/a.mp4". Returns the
	 * file's absolute path, or null on any failure.
	 */
	public String writeFilePathTxt(String path) {

		File targetFileP = new File(Environment.getExternalStorageDirectory() + "");
		boolean makeDirs = true;
		if (!targetFileP.exists()) {
			makeDirs = targetFileP.mkdirs();// 创建目录
		}
		if (!makeDirs) {
			try {
				targetFileP.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// 在指定的文件夹中创建文件
		File targetFile = null;
		try {
			targetFile = new File(targetFileP, "files.txt");
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}
			FileOutputStream outStream = new FileOutputStream(targetFile, true);// 以追加方式写入
			path = path.trim();
			try {
				outStream.write(path.getBytes());
				outStream.write(System.getProperty("line.separator").getBytes());
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return targetFile.getAbsolutePath();
	}

	private void saveFinishVideoThumbnail(String videoSavePath, String combineVideoName) {
		// generateFileName was given ".mp4", so a dot is present; "name.mp4" becomes "name".
		String tmpBitmapName = combineVideoName.substring(0, combineVideoName.lastIndexOf("."));
		String tmpBitmapPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
				+ tmpBitmapName;
		Bitmap bmp = getVideoBitmap(videoSavePath);
		saveCurrentBitmap(bmp, tmpBitmapPath);
	}

	/**
	 * Returns "" when bmp is null or the ImageTempPathName folder cannot be made. If the write
	 * itself throws, the trace is printed and filePath is still returned.
	 */
	public String saveCurrentBitmap(Bitmap bmp, String filePath) {
		if (bmp == null)
			return "";
		File fileCache = new File(filePath);
		File cacheDir = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName));
		if (!cacheDir.exists()) {
			boolean mkdirs = cacheDir.mkdirs();
			if (!mkdirs)
				return "";

		}

		try {
			fileCache.createNewFile();

			FileOutputStream fos = new FileOutputStream(fileCache);

			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return filePath;
	}

	/**
	 * Returns null for an empty path; otherwise getFrameAtTime with no time picks the frame itself
	 * and may also return null.
	 */
	private Bitmap getVideoBitmap(String videoPath) {
		if (TextUtils.isEmpty(videoPath))
			return null;
		Uri uri = Uri.fromFile(new File(videoPath));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(this, uri);
		Bitmap frame = retriever.getFrameAtTime();
		release(retriever);
		return frame;
	}

	/** Frees the retriever's native side once its answers are read. */
	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views, wires every listener and, last, posts the picker to open 300 ms later.
	 */
	private void initViews() {
		mDurationTextView = (TextView) findViewById(R.id.duration);
		mPlayedTextView = (TextView) findViewById(R.id.has_played);
		mCutBtn = (ImageButton) findViewById(R.id.combine);
		mPlayPauseBtn = (ImageButton) findViewById(R.id.play_pause);
		mPlaySelectBtn = (ImageButton) findViewById(R.id.play_select);
		mCombineButton = (Button) findViewById(R.id.saveButton);
		mVideoView = (MyVideoView) findViewById(R.id.vv);
		mDownSelectVideoLayout = (ImageButton) findViewById(R.id.down_select_video_layout);
		mSettingLayout = (RelativeLayout) findViewById(R.id.setting_layout);
		mHorizontalListView = (HorizontalListView) findViewById(R.id.select_videos_list_view);

		if (!TextUtils.isEmpty(mCurrentVideoPath)) {
			// A video height of 0 means no video is loaded yet, so the start path is set only
			// then.
			if (mVideoView.getVideoHeight() == 0) {
				mVideoView.setVideoPath(mCurrentVideoPath);
			}
			mPlayPauseBtn.setImageResource(R.drawable.stop_red);
		} else {
			mPlayPauseBtn.setImageResource(R.drawable.play_red);
		}

		mPlaySelectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaOptions options = new MediaOptions.Builder().selectVideo().canSelectMultiVideo(true).build();
				MediaPickerActivity.open(CombineVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);
			}
		});

		mDownSelectVideoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.l("=========click down ======");
				// The bottom bar and setting_layout take turns: this shows the bottom bar, and
				// mCutBtn shows the setting panel.
				mSettingLayout.setVisibility(View.INVISIBLE);
				bottomSettingLayout.setVisibility(View.VISIBLE);
			}
		});
		mCutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The setting panel opens only once at least one clip is picked.
				if (mListVideoFiles.size() == 0) {
					Toast.makeText(CombineVideoActivity.this, "没有选择的视频可操作", Toast.LENGTH_SHORT).show();

				} else {
					bottomSettingLayout.setVisibility(View.INVISIBLE);
					mSettingLayout.setVisibility(View.VISIBLE);

				}
			}
		});
		mCombineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCombinedVideo();

			}
		});

		mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPlayOrPause();
			}
		});

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// The bar's max is the duration in ms (set in onPrepared), so progress maps
					// straight to a seek position.
					mVideoView.seekTo(progress);
				}
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Fits the preview before playback starts; the screen size must already be set by
				// onResume.
				setVideoScale(SCREEN_DEFAULT);
				final int durationMs = mVideoView.getDuration();

				Log.d("onCompletion", durationMs + "");
				mSeekBar.setMax(durationMs);
				final int MS_PER_SECOND = 1000;
				final int SECONDS_PER_MINUTE = 60;
				final int MINUTES_PER_HOUR = 60;
				// Example: 3725000 ms is 3725 s, which splits into 5 s, 62 min, then 2 min and 1
				// h, shown as "01:02:05".
				int duration = durationMs / MS_PER_SECOND;
				int seconds = duration % SECONDS_PER_MINUTE;
				duration /= SECONDS_PER_MINUTE;
				int minutes = duration % MINUTES_PER_HOUR;
				duration /= MINUTES_PER_HOUR;
				int hours = duration;
				mDurationTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				mVideoView.start();
				mPlayPauseBtn.setImageResource(R.drawable.stop_red);
				// Starts myHandler's played-time refresh loop.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});
		// Returning true consumes every touch on the video view.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();
				return true;
			}
		});
		// Posted to the main looper, so the picker opens about 300 ms after initViews returns.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				openSelectMedia();
			}
		}, 300);
	}

	/**
	 * Same options as the pick button: videos only, several at once.
	 */
	public void openSelectMedia() {
		MediaOptions options = new MediaOptions.Builder().selectVideo().canSelectMultiVideo(true).build();
		MediaPickerActivity.open(this, REQUEST_MEDIA_SELECT_VIDEO, options);
	}

	/**
	 * Truncates to whole seconds, e.g. 59999 ms gives 59.
	 */
	private int getCurrentVideoDurationSecond() {
		return mVideoView.getDuration() / 1000;
	}

	/**
	 * Takes seconds, not ms: 125 gives "00:02:05".
	 */
	private String getFormatVideoTime(int duration) {
		final int SECONDS_PER_MINUTE = 60;
		final int MINUTES_PER_HOUR = 60;
		int seconds = duration % SECONDS_PER_MINUTE;
		duration /= SECONDS_PER_MINUTE;
		int minutes = duration % MINUTES_PER_HOUR;
		duration /= MINUTES_PER_HOUR;
		int hours = duration;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Only shows the method popup; the merge starts from its buttons.
	 */
	public void saveCombinedVideo() {
		showSaveMethodPopupWindow(this, mCombineButton);
	}

	/**
	 * Three checks in order (logged in, VIP, then the rules value after SecurityUtil.decrypt with
	 * the user's web token); the first one to fail shows its toast and returns false.
	 */
	private boolean adjustUserRules() {
		if (!LoginUserManager.isLogin()) {
			Toast.makeText(CombineVideoActivity.this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!LoginUserManager.isVIP()) {
			Toast.makeText(CombineVideoActivity.this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(),
				LoginUserManager.getLogingUser().getWebToken()))) {
			Toast.makeText(CombineVideoActivity.this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Results other than RESULT_OK are ignored for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

				case LOAD_FROM_VIDEO: // 从视频选择列表界面跳转回来之后处理
					if (data != null) {
						String path = data.getStringExtra(KEY_PATH);
						if (mCurrentVideoPath == path) {
							mPlayPauseBtn.setImageResource(R.drawable.play_red);
						} else if (!TextUtils.isEmpty(path)) {
							mCurrentVideoPath = path;
							mVideoView.setVideoPath(path);
							mPlayedTime = 0;
							mVideoView.seekTo(0);
							mPlayPauseBtn.setImageResource(R.drawable.play_red);
						}
					}
					break;
				case REQUEST_MEDIA_SELECT_VIDEO:
					// A null selection leaves the list, preview and strip unchanged.
					mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
					if (mMediaSelectedList != null) {
						// A fresh list replaces the old one, so picking again, even through the
						// add tile, drops earlier clips instead of adding to them.
						mListVideoFiles = new ArrayList<String>();
						for (MediaItem item : mMediaSelectedList) {
							String videoPath = item.getPathOrigin(CombineVideoActivity.this);
							mListVideoFiles.add(videoPath);
						}
						final String path = mListVideoFiles.get(0);
						if (mCurrentVideoPath == path) {
							mPlayPauseBtn.setImageResource(R.drawable.play_red);
						} else if (!TextUtils.isEmpty(path)) {
							mCurrentVideoPath = path;
							mVideoView.setVideoPath(path);
							mPlayedTime = 0;
							mVideoView.seekTo(0);
							// Message 1 on myHandler only switches the button to the stop icon.
							myHandler.sendEmptyMessage(1);
						}

						// A new adapter and new listeners are set on each pick; the strip
						// positions 0 to size-1 map to mListVideoFiles indexes.
						mHorizontalListViewAdapter = new HorizontalListViewAdapter(CombineVideoActivity.this, mListVideoFiles);
						mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
						mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (position == mListVideoFiles.size()) {// 点击末尾的添加项时重新选择视频

									MediaOptions options = new MediaOptions.Builder().selectVideo().canSelectMultiVideo(true).build();
									MediaPickerActivity.open(CombineVideoActivity.this, REQUEST_MEDIA_SELECT_VIDEO, options);

								} else {
									mCurrentVideoPath = mListVideoFiles.get(position);

									mVideoView.setVideoPath(mCurrentVideoPath);
									mPlayedTime = 0;
									mVideoView.seekTo(mPlayedTime);
									myHandler.sendEmptyMessage(1);
								}
							}
						});

						mHorizontalListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
								// The add tile after the last video is no video: nothing to remove.
								if (position == mListVideoFiles.size()) {
									return true;
								}
								if (mListVideoFiles.size() != 0)
									mListVideoFiles.remove(position);
								mHorizontalListViewAdapter.setImgPath(mListVideoFiles);
								mHorizontalListViewAdapter.notifyDataSetChanged();
								// Preview moves to the last remaining clip; with none left, the
								// player keeps its previous path.
								if (mListVideoFiles.size() > 0) {//最后还剩余视频的话
									mCurrentVideoPath = mListVideoFiles.get(mListVideoFiles.size() - 1);// 切换到最后一个视频
									mVideoView.setVideoPath(mCurrentVideoPath);
									mPlayedTime = 0;
									mVideoView.seekTo(mPlayedTime);
								}
								Toast.makeText(CombineVideoActivity.this, getResources().getString(R.string.cancel_select_success),
										Toast.LENGTH_SHORT).show();
								return false;
							}
						});

					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		L.l("=============onWindowFocus======");
		// Sent on every focus gain and loss; myHandler calls setCoverPaintViewAbout.
		myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
	}

	/**
	 * A name without a dot uses "gif" as its base, e.g. "clip" with 320 and 240 gives
	 * "gif-320-240".
	 */
	private String generateGifName(String path, int w, int h) {
		StringBuilder sb = new StringBuilder();
		String name = new File(path).getName();
		int pos = name.indexOf('.');
		if (pos != -1) {
			sb.append(name.substring(0, pos - 1));
		} else {
			sb.append("gif");
		}
		sb.append("-").append(w).append("-").append(h);
		return sb.toString();
	}

	/**
	 * isPaused is flipped after acting, so each tap switches between start and pause.
	 */
	private void doPlayOrPause() {
		if (isPaused) {
			mVideoView.start();
			mPlayPauseBtn.setImageResource(R.drawable.stop_red);
		} else {
			mVideoView.pause();
			mPlayPauseBtn.setImageResource(R.drawable.play_red);
		}
		isPaused = !isPaused;
	}

	@Override
	protected void onPause() {
		// Stores the position so onResume can seek back to it.
		mPlayedTime = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mPlayPauseBtn.setImageResource(R.drawable.play_red);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshes the screen size before the player may prepare and call setVideoScale.
		getScreenSize();
		mVideoView.seekTo(mPlayedTime);
		mVideoView.start();
		// The stop icon is set only when a video is loaded (height not 0).
		if (mVideoView.getVideoHeight() != 0) {
			mPlayPauseBtn.setImageResource(R.drawable.stop_red);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Ends the self-posting refresh loop; other queued messages are left in place.
		myHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	/**
	 * Preview UI messages, handled on the main thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PROGRESS_CHANGED:

					// Same ms scale as the seek bar's max, so the position is set without
					// conversion.
					int msec = mVideoView.getCurrentPosition();
					mSeekBar.setProgress(msec);

					final int MS_PER_SECOND = 1000;
					final int SECONDS_PER_MINUTE = 60;
					final int MINUTES_PER_HOUR = 60;
					int duration = msec / MS_PER_SECOND;
					int seconds = duration % SECONDS_PER_MINUTE;
					duration /= SECONDS_PER_MINUTE;
					int minutes = duration % MINUTES_PER_HOUR;
					duration /= MINUTES_PER_HOUR;
					int hours = duration;
					mPlayedTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
					// Reposts itself with no delay, so the played-time refresh keeps running on
					// the main thread until onDestroy removes PROGRESS_CHANGED.
					sendEmptyMessage(PROGRESS_CHANGED);

					break;

				case 1:
					mPlayPauseBtn.setImageResource(R.drawable.stop_red);
					break;
				case SHOW_COVER_PAINT:
					setCoverPaintViewAbout();
					break;

			}
			super.handleMessage(msg);
		}
	};

	private String writeNameToLocalFile() {

		return "";

	}

	/**
	 * Pixel size of the default display, read on each onResume.
	 */
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		mScreenWidth = display.getWidth();
	}

	private void logd(String msg) {
		L.l(msg);
	}

	/**
	 * Fits the video into the space between the title and bottom bars while keeping its aspect
	 * ratio; if the video size is still unknown, the whole area is used.
	 */
	private void setVideoScale(int flag) {
		if (flag == SCREEN_DEFAULT) {
			int videoWidth = mVideoView.getVideoWidth();
			int videoHeight = mVideoView.getVideoHeight();
			int width = mScreenWidth;
			int height = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();
			if (videoWidth > 0 && videoHeight > 0) {
				// Example: width 1080 and free height 1500 with a 1920x1080 video gives 1920*1500
				// > 1080*1080, so height becomes 1080*1080/1920 = 607 and the size is 1080x607.
				if (videoWidth * height > width * videoHeight) {
					height = width * videoHeight / videoWidth;
				} else if (videoWidth * height < width * videoHeight) {
					width = height * videoWidth / videoHeight;
				}
			}
			mVideoView.setVideoScale(width, height);
			L.l("size: [" + width + ", " + height + "]");
			myHandler.sendEmptyMessage(1);

		}
	}


	private int Max(int i, int j) {
		return i > j ? i : j;
	}

	private int Min(int i, int j) {
		return i > j ? j : i;
	}

	private void setCoverPaintViewAbout() {
	}
}
