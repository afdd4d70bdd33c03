/*
 * Hosts the app's main three-tab screen (home, dojo and me pages inside a ShowMainPager) and
 * routes feature-button clicks to other activities. At creation it wires the tab bar to the pager
 * and either loads data or asks for storage permission. Each resume restores a login saved in
 * preferences: a stored Weixin user is checked on a worker thread whose result comes back through
 * mHandler on the main thread, while a stored system user is filled in directly. Permission
 * outcomes arrive in onSucceed/onFailed keyed by request code 101 for storage and 100 for camera.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.ui.view.ShowMainPager;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.yinquan.DocumentDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends PermissionActivity implements View.OnClickListener {

	private LinearLayout mHomeLayout, mDojoLayout, mMeLayout;

	private ImageView mHome, mDojo, mMe;

	private ShowMainPager mViewPager;

	/**
	 * Page index shown at start; initView passes it to the pager and highlights the home icon to
	 * match.
	 */
	private int current_select_id = ShowMainPager.IS_HOME;//默认选中tab页id
	
	private ShowMainPager.ViewPagerAdapter adapter;
	
	/**
	 * Message codes for mHandler, sent by WXLoginThread after it checks the Weixin user.
	 */
	private static int UPDATE_WEIXIN_USER = 1;
	private static int UPDATE_WEIXIN_USER_FAIL = 2;
	/**
	 * Tag handed to WXLoginThread; run() only does work when its tag equals this value.
	 */
	private final int YanZhengGuoQi = 3;
	
	/**
	 * Built without a Looper argument during activity construction, so it handles messages on the
	 * main thread, which lets the worker thread's result touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// On success the profile fields are loaded from preferences before the me page is
			// redrawn, so it shows the restored user.
			if(msg.what == UPDATE_WEIXIN_USER){
				fillWeixinUserData();
				mViewPager.initLoginMeView();
			}else if(msg.what == UPDATE_WEIXIN_USER_FAIL){
				mViewPager.initLoginMeView();
				Toast.makeText(MainTabActivity.this, "微信自动授权登录过期，请重新登录",
						Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	@Override
	public void onSucceed(int what) {
		L.l("======onSucceed=======" + what);
		// Code 101 is the storage request made in onCreate and showWriteDialog; granting it loads
		// the data that onCreate skipped.
		if(what == 101){
			InitData();
		}else if(what == 100){
			Intent intent = new Intent(this, CameraVideoActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onFailed(int what) {
		L.l("======onFailed=======" + what);
		// A refusal is passed to PermissionUtils, whose stored fail counts later decide whether
		// the prompt dialogs are offered again.
		if(what == 101){
			PermissionUtils.adjustWritePermissionFailCount(this, this, 101, false);
		}else if(what == 100){//拒绝打开相机时
			PermissionUtils.adjustCameraPermissionFailCount(this, this, 100, false);
		}
	}
	
	/** 填充微信用户的数据 */
	private void fillWeixinUserData(){
		String userStr = MyPreferenceUtil.getWeixinUserLocal(this);
		JSONObject jsonObject;
		// Each getString/getInt throws JSONException if its key is missing, which stops the
		// remaining setters and skips the rules update, leaving only the fields set so far.
		try {
			jsonObject = new JSONObject(userStr);
			// Writes into the shared WeixinUser instance that checkLogin already filled with the
			// token fields.
			WeixinUser user = WeixinUser.Instance();
			user.setNickName(jsonObject.getString("nickname"));
			user.setSex(jsonObject.getString("sex"));
			user.setLanguage(jsonObject.getString("language"));
			user.setCity(jsonObject.getString("city"));
			user.setProvince(jsonObject.getString("province"));
			user.setCountry(jsonObject.getString("county"));
			user.setHeadimgurl(jsonObject.getString("headimgurl"));
			user.setUnionid(jsonObject.getString("unionid"));
			user.setWebToken(jsonObject.getString("web_token"));
			user.setUserName(jsonObject.getString("username"));
			user.setGroupId(jsonObject.getInt("group_id"));
			user.setFromTime(jsonObject.getInt("from_time"));
			user.setEndTime(jsonObject.getInt("end_time"));
			user.setRules(jsonObject.getString("rules"));
			LoginUserManager.updateUserRules(this);//更新用户权限
		} catch (JSONException e) {
			Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_main_tab);
		
		// Views must be looked up before initEvent attaches listeners to them.
		this.initView();

		this.initEvent();
		
		// Without storage permission, the dialog is offered only while the stored refusal count is
		// zero; after a refusal only a toast points the user to the me page.
		if(PermissionUtils.haveGetPermissionForWrite(this, this, 101, false)){
			L.l("====init in oncreate===");
			InitData();
		}else{
			if(PermissionUtils.getWritePermissionFailCount(MainTabActivity.this) == 0){
				showWriteDialog();
			}else{
				Toast.makeText(this, "您此前拒绝了【存储】权限，请先到【我的-权限】打开访问存储空间！",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/** 弹出拍摄和录音授权 */
	private void showCameraDialog(){
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(this.getResources().getString(
				R.string.note_camera_info))
		.setPositiveButton("授权【相机/麦克风】权限", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(PermissionUtils.getCameraPermissionFailCount(MainTabActivity.this) == 0){
					haveGetPermissionForCamera(100, true);
				}else{
					Toast.makeText(MainTabActivity.this, "此前已拒绝过【相机/麦克风】权限，请到【我的】授权。",
							Toast.LENGTH_LONG).show();
				}
				
			}
		})
		.setNegativeButton("取消此授权", new DialogInterface.OnClickListener() {//取消按钮点击时
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null){
					dialog.dismiss();
					Toast.makeText(MainTabActivity.this, "取消授权会使软件此功能不可用", Toast.LENGTH_LONG).show();
				}
			}
		})
		.create();
		dialog.show();
	}
	
	/** 弹出存储授权提示 */
	private void showWriteDialog(){
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(this.getResources().getString(
				R.string.note_info))
		.setPositiveButton("授权【存储读写】权限", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(PermissionUtils.getWritePermissionFailCount(MainTabActivity.this) == 0){
					haveGetPermissionForWrite(101, true);
				}else{
					Toast.makeText(MainTabActivity.this, "此前已拒绝过【存储读写】权限，请到【我的】授权。",
							Toast.LENGTH_LONG).show();
				}
				
			}
		})
		.setNegativeButton("取消此授权", new DialogInterface.OnClickListener() {//取消按钮点击时
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null){
					dialog.dismiss();
					Toast.makeText(MainTabActivity.this, "取消授权会使软件功能出现异常不可用", Toast.LENGTH_LONG).show();
				}
			}
		})
		.create();
		dialog.show();
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// checkLogin is asynchronous for Weixin users; the me page is refreshed later from
		// mHandler rather than here.
		if(!LoginUserManager.isLogin()){
			checkLogin();//未登录就重新登陆检查一下
		}else{
			mViewPager.initLoginMeView();
		}
		
		// onResume also runs right after onCreate, so on a fresh start with permission already
		// granted InitData is called in both places.
		if(PermissionUtils.haveGetPermissionForWrite(this, this, 101, false)){
			L.l("====init in resume===");
			InitData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Keeps the Weixin check off the main thread and reports only a message code back to the
	 * handler.
	 */
	private class WXLoginThread extends Thread {
		private WeixinUser user;
		private int tag;

		public WXLoginThread(WeixinUser user, int tag) {
			super();
			this.user = user;
			this.tag = tag;
		}

		@Override
		public void run() {
			if(tag == YanZhengGuoQi){
				// Sends exactly one of the two messages; any other tag sends nothing.
				if(LoginUserManager.isUserValid(user)){//获取信息后，并且是有效的微信用户
					mHandler.sendEmptyMessage(UPDATE_WEIXIN_USER);
				}else{
					mHandler.sendEmptyMessage(UPDATE_WEIXIN_USER_FAIL);
				}
			}
		}
	}

	/**
	 * 检查用户登录状态
	 */
	private void checkLogin() {
		// A saved Weixin user takes priority; the system-user record is read only when no Weixin
		// string is stored.
		String userStr = MyPreferenceUtil.getWeixinUserLocal(this);
		if(userStr != null){//微信用户
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(userStr);
				WeixinUser user = WeixinUser.Instance();
				user.setOpenId(jsonObject.getString("openid"));
				user.setAccess_token(jsonObject.getString("access_token"));
				user.setRefresh_token(jsonObject.getString("refresh_token"));
				// A missing key here throws before the thread starts, so no validation runs and
				// only the failure toast appears.
				user.setExpires_in(jsonObject.getLong("expires_in"));
				new WXLoginThread(user, YanZhengGuoQi).start();//执行线程验证微信
			} catch (JSONException e) {
				Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			String sywUserStr = MyPreferenceUtil.getSYWUserLocal(this);
			// When neither record exists the user stays logged out and only the me page is
			// refreshed.
			if(sywUserStr != null){//水印王系统用户.
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(sywUserStr);
					SYWUser user = SYWUser.Instance();
					user.setUserName(jsonObject.getString("username"));
					user.setWebToken(jsonObject.getString("web_token"));
					user.setRules(jsonObject.getString("rules"));
					user.setGroupId(jsonObject.getInt("group_id"));
					user.setFromTime(jsonObject.getInt("from_time"));
					user.setEndTime(jsonObject.getInt("end_time"));
					user.setMtId(jsonObject.getString("mt_id"));
					user.setAgentTag(jsonObject.getString("agent_tag"));
					LoginUserManager.updateUserRules(this);//更新用户权限
				} catch (JSONException e) {
					Toast.makeText(this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs whether or not the system user parsed, so the me page always reflects the
			// current login state.
			mViewPager.initLoginMeView();//刷新我的页面登录状态
		}
	}

	private void initEvent() {
		mHomeLayout.setOnClickListener(this);
		mDojoLayout.setOnClickListener(this);
		mMeLayout.setOnClickListener(this);
		
		// Swipes change pages without tab clicks, so the icons are updated here as well.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 当页面被选中时，把上个页面的按钮变为未按下状态
				int currentItem = mViewPager.getCurrentItem();
				switch (currentItem) {
				case ShowMainPager.IS_HOME:
					// Each case clears all three icons first so only the selected tab shows its
					// pressed image.
					resetImg();
					mHome.setImageResource(R.drawable.main_home_down);
					break;
				case ShowMainPager.IS_DOJO:
					resetImg();
					mDojo.setImageResource(R.drawable.main_daochang_down);
					break;
				case ShowMainPager.IS_ME:
					resetImg();
					mMe.setImageResource(R.drawable.main_me_down);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void initView() {
		mViewPager = (ShowMainPager)findViewById(R.id.main_view_page);
		mViewPager.setMainActivity(this);
		// Null is passed as the adapter's second argument; the adapter is an inner class bound to
		// this pager.
		adapter = mViewPager.new ViewPagerAdapter(this, null);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(current_select_id);//设置选中标签页
		// Feature buttons on the pager's pages report clicks to this listener instead of to the
		// activity.
		mViewPager.setMyMainListener(this.new MainListener());
		
		mHomeLayout = (LinearLayout) findViewById(R.id.tab_home);
		mDojoLayout = (LinearLayout) findViewById(R.id.tab_dojo);
		mMeLayout = (LinearLayout) findViewById(R.id.tab_me);

		mHome = (ImageView) findViewById(R.id.tab_home_button);
		mDojo = (ImageView) findViewById(R.id.tab_dojo_button);
		mMe = (ImageView) findViewById(R.id.tab_me_button);
		
		mHome.setImageResource(R.drawable.main_home_down);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tab_home) {
			// When the page actually changes, setCurrentItem also fires onPageSelected, which sets
			// the same icons a second time.
			mViewPager.setCurrentItem(ShowMainPager.IS_HOME);
			resetImg();
			mHome.setImageResource(R.drawable.main_home_down);
		} else if (id == R.id.tab_dojo) {
			mViewPager.setCurrentItem(ShowMainPager.IS_DOJO);
			resetImg();
			mDojo.setImageResource(R.drawable.main_daochang_down);
		} else if (id == R.id.tab_me) {
			mViewPager.setCurrentItem(ShowMainPager.IS_ME);
			resetImg();
			mMe.setImageResource(R.drawable.main_me_down);
		}
	}

	/**
	 * 改变所有按钮为未按下状态
	 */
	private void resetImg() {
		// Helper shared by onClick and onPageSelected; callers then set the one pressed icon.
		mHome.setImageResource(R.drawable.main_home_normal);
		mDojo.setImageResource(R.drawable.main_daochang_normal);
		mMe.setImageResource(R.drawable.main_me_normal);
	}
	

	 /**
	  * Launches the feature activity for each known view id; ids not listed are ignored.
	  */
	 public class MainListener implements View.OnClickListener {
		 
		 @Override
		public void onClick(View v) {
			if(v.getId() == R.id.water_picture_layout){
				Intent intent = new Intent(MainTabActivity.this, ImgMainActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.water_camera_layout){
				// Camera access is tested first; if missing, the dialog is offered only while the
				// refusal count is zero, otherwise a toast sends the user to the me page.
				if(MainTabActivity.this.haveGetPermissionForCamera(100, false)){
					Intent intent = new Intent(MainTabActivity.this, CameraVideoActivity.class);
					MainTabActivity.this.startActivity(intent);
				}else{
					if(PermissionUtils.getCameraPermissionFailCount(MainTabActivity.this) == 0){
						showCameraDialog();//无权限就开启一次
					}else{
						Toast.makeText(MainTabActivity.this, "您已拒绝过授权【相机/录音】，请到【我的】打开权限。", Toast.LENGTH_LONG).show();
					}
				}
			}else if(v.getId() == R.id.water_video_layout){
				Intent intent = new Intent(MainTabActivity.this, VideoMainActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.remove_image_layout){
				Intent intent = new Intent(MainTabActivity.this, RepaintImageActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.crop_video_layout){
				Intent intent = new Intent(MainTabActivity.this, CropVideoActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.remove_video_layout){
				Intent intent = new Intent(MainTabActivity.this, MainRepaintVideoActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.one_key_layout){
				Intent intent = new Intent(MainTabActivity.this, DouyinMainActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.edit_switch_layout){
				Intent intent = new Intent(MainTabActivity.this, MainEditPintuActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.me_open_setting){//我的中设置
				Intent intent = new Intent(MainTabActivity.this, FontManagerActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.me_open_work){//我的中作品
				Intent intent = new Intent(MainTabActivity.this, FinishedWatermarkActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.water_pdf_layout){//Pdf加水印
				Intent intent = new Intent(MainTabActivity.this, PDFViewActivity.class);
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.tech_protect){
				Intent intent = new Intent(MainTabActivity.this, DocumentDetailActivity.class);
				// The extras identify which document DocumentDetailActivity shows and the title it
				// displays.
				intent.putExtra("ID", "22");
				intent.putExtra("DOCUMENT_TITLE", "水印王领跑数字水印技术");
				MainTabActivity.this.startActivity(intent);
			}else if(v.getId() == R.id.blind_watermark){
				Intent intent = new Intent(MainTabActivity.this, BlindMainActivity.class);
				MainTabActivity.this.startActivity(intent);
			}
		}

	 }
}
