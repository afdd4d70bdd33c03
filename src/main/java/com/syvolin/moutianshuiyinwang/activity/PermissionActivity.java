/*
 * Permission and startup base activity. The check methods test camera or storage/media access and,
 * when asked, request it through AndPermission. They remember the requested set in permissions so
 * a later denial can retry the same set. System results go back to AndPermission, which calls this
 * activity's onSucceed or onFailed. A denial either re-requests or shows a closing dialog.
 * InitData prepares the app's folders, copies bundled assets, builds the image folder list only
 * when read access is held, and starts font loading.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetFontTTFSingleInstance;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyAssetUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;

public class PermissionActivity extends Activity implements PermissionListener {

	/**
	 * The last permission set passed to requestMyPermissions; it is empty until the first request,
	 * and onFailed retries exactly this set.
	 */
	private String[] permissions={};

	/**
	 * Shown when a permission was denied before. Accept resumes the pending request; reject
	 * cancels the dialog and closes this activity.
	 */
	private RationaleListener mRationaleListener = new RationaleListener() {
		@Override
		public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
			new AlertDialog.Builder(PermissionActivity.this)
					.setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_note))
					.setPositiveButton(getResources().getString(R.string.accept),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									L.l( "=====accept====");
									dialog.cancel();
									// Only resume() lets the request go on to the system prompt;
									// cancelling the dialog alone would leave it stalled.
									rationale.resume();
								}
							})
					.setNegativeButton(getResources().getString(R.string.reject),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							}).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The set is stored before the request is sent, so onFailed always sees the permissions that
	 * were actually asked for.
	 */
	public void requestMyPermissions(String[] permissions, int requestCode) {
		this.permissions=permissions;
		AndPermission.with(this).requestCode(requestCode).rationale(mRationaleListener).permission(permissions).send();
	}

	/**
	 * Returns true when camera access is held. Otherwise it returns false at once, and starts a
	 * request only if isDirectSend is true; the outcome then arrives later through onSucceed or
	 * onFailed. Example: not granted and isDirectSend false gives false and no prompt.
	 */
	public boolean haveGetPermissionForCamera(int requestCode, boolean isDirectSend) {
		boolean ret = true;
		String[] cameraArray = {Manifest.permission.CAMERA};
		if (!AndPermission.checkPermission(this, cameraArray)) {
			if (isDirectSend)
				requestMyPermissions(cameraArray, requestCode);
			ret = false;
		}
		return ret;

	}
	public boolean haveGetPermissionForWrite(int requestCode, boolean isDirectSend) {
		boolean ret = true;
		String[] writeArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		// The set depends on the SDK level: below 33 it is write plus read external storage, at 33
		// it is images and video, and from 34 on the user-selected visual permission is added as a
		// third.
		int sdkInt = Build.VERSION.SDK_INT;
		// From Android 13 the legacy storage permissions are never granted (the app targets 34):
		// the media permissions stand for them.
		if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			writeArray = new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
		} else if (sdkInt == Build.VERSION_CODES.TIRAMISU) {
			writeArray = new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO};
		}

		// Same contract as the camera check: false whenever the chosen set is not held, with a
		// request only when isDirectSend is true.
		if (!AndPermission.checkPermission(this, writeArray)) {
			if (isDirectSend)
				requestMyPermissions(writeArray, requestCode);
			ret = false;
		}
		return ret;

	}

	/**
	 * Each path is created only if it does not exist yet, so repeat calls are harmless. The asset
	 * copy runs once all folders have been tried.
	 */
	public void prepareMarkingFolder() {
		// 水印王 Marking 路径在方法中进行判断是否存在

		String tmpRootPathName = AllConstanceData.getNamePath("水印王"); // 水印王/
		createDirectoryUsingMediaStoreAPI(tmpRootPathName);

		String tmpRootPathEName = AllConstanceData.getNamePath("Marking"); // Marking/
		createDirectoryUsingMediaStoreAPI(tmpRootPathEName);

		String  tmpPicturePathName= AllConstanceData.getNamePath(AllConstanceData.PicturePathName);
		createDirectoryUsingMediaStoreAPI(tmpPicturePathName);

		String  tmpImageTempPathName= AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName);
		createDirectoryUsingMediaStoreAPI(tmpImageTempPathName);

		String  tmpImageTempPathEName= AllConstanceData.getNamePath(AllConstanceData.ImageTempPathEName);
		createDirectoryUsingMediaStoreAPI(tmpImageTempPathEName);


		String  tmpVideoPathName= AllConstanceData.getNamePath(AllConstanceData.VideoPathName);
		createDirectoryUsingMediaStoreAPI(tmpVideoPathName);

		String  tmpFontTypeFacePathName= AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName);
		createDirectoryUsingMediaStoreAPI(tmpFontTypeFacePathName);

		String  tmpFontOfficialTypeFacePathName= AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName);
		createDirectoryUsingMediaStoreAPI(tmpFontOfficialTypeFacePathName);

		String  tmpTemplatePathName= AllConstanceData.getNamePath(AllConstanceData.TemplatePathName);
		createDirectoryUsingMediaStoreAPI(tmpTemplatePathName);

		String  tmpStaticTemplatePathName= TemplateManager.getNamePath(TemplateManager.StaticTemplatePathName);
		createDirectoryUsingMediaStoreAPI(tmpStaticTemplatePathName);

		String tmpStaticTemplateTempPathName = TemplateManager.getNamePath(TemplateManager.StaticTemplateTempPathName);
		createDirectoryUsingMediaStoreAPI(tmpStaticTemplateTempPathName);

		// 资源文件拷贝
		copyAssetFileToSdcard();
	}

	/**
	 * Creates the directory and any missing parents with File.mkdirs when the path is absent. From
	 * API 29 the result and any exception are logged; below that the result is ignored.
	 */
	private void createDirectoryUsingMediaStoreAPI(String tmpPathName) {
		File file = new File(tmpPathName);
		if (!file.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				L.l("==============version:"+ Build.VERSION.SDK_INT);
				try {
					boolean created = file.mkdirs();
					L.l("===tag:"+created);
				} catch (Exception e) {
					L.l("===e:"+e.toString());
				}

			} else {
				file.mkdirs();
			}
		}
	}

	private void copyAssetFileToSdcard() {
		try {
			// An IOException is printed and swallowed, so InitData still goes on to the image
			// folders and fonts.
			new MyAssetUtil(this).copy();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Folders and assets come first, then the permission-gated image folder list, then fonts.
	 */
	public void InitData() {
		L.l("=====init Data====");
		prepareMarkingFolder();

		// The image folder list is built only when read access (to images, from Android 13) is
		// granted. Fonts are read either way.
		if(ContextCompat.checkSelfPermission(this,Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE)!=
				PackageManager.PERMISSION_GRANTED){
			L.l("==没有获取读取权限=====");
		}else{
			L.l("==已获取读取权限=====");
			GetImageFolderSingleInstance.Instance(getApplicationContext());
		}

		GetFontTTFSingleInstance.instance().init(); // 字体读取
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the raw result to AndPermission, which reports back through onSucceed or onFailed
		// on this activity as the listener.
		AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
	}

	//当权限被允许时的回调
	@Override
	public void onSucceed(int requestCode) {
		// A granted request only logs; any follow-up work is left to the caller.
		L.l( "=======onSuccess=====!");
	}

	//当权限被拒绝时的回调
	@Override
	public void onFailed(int requestCode) {
		L.l( "=======onFailed=====!");
		// If the system would still show a rationale, the same set is requested again. After
		// "don't ask again" a dialog explains the refusal, and confirming it closes the activity.
		if (AndPermission.getShouldShowRationalePermissions(this, permissions)) {
			requestMyPermissions(permissions, requestCode);
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_no_ask))
					.setPositiveButton(getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					}).show();
		}
	}
}
