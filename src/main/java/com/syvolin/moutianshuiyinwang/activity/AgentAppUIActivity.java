/*
 * Shows the signed-in user's agent promotion page in an embedded WebView and lets the user share
 * that page's link. onCreate first tries the in-memory user from LoginUserManager. If there is
 * none, it rebuilds a user from JSON kept in preferences through initLoginUserAgain. It then
 * appends the name that AgentManager.getApkName derives from the username to the promote base
 * address. The result is kept in the url field, which the share methods read later. A custom
 * WebViewClient keeps every navigation inside the WebView, toggles the progress bar and rescales
 * images after each page finishes, while downloads leave through an ACTION_VIEW intent.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.utils.DensityUtil;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.utils.MyCatchException;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentAppUIActivity extends MyCatchException implements View.OnClickListener {
	//获取代理网页链接
	private WebView contentWebView;
	//获取特定代理链接地址
	private String url = null;

	private Button returnBackButton;
	private Button shareButton;
	private ProgressBar loadingProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes this activity the handler for uncaught exceptions on every thread without a
		// handler of its own; this compiles only because the MyCatchException superclass
		// implements Thread.UncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(this);
		setContentView(R.layout.activity_agent_app_ui);

		// Views must be bound before the branches below, since both call loadUrl on the WebView
		// that initView assigns.
		initView();

		ShareSDK.initSDK(this);

		L.l("==========onCreate====1==");
		if (LoginUserManager.getLogingUser() != null) {
			L.l("==========onCreate====2==");
			//如果在本应用登录过，利用登录过的用户名认证生成推广用的代理页面
			url = MyConstance.GET_AGENT_PROMOTE_URL + AgentManager.getApkName(LoginUserManager.getLogingUser().getUsername());
			contentWebView.loadUrl(url);

		} else {
			// The in-memory user can be gone after the process was recreated, so the user is
			// rebuilt from preferences instead of giving up straight away.
			SYWUser storedUser = initLoginUserAgain();
			if (storedUser != null) {
				L.l("==========onCreate====3==");
				//如果在本应用登录过，利用登录过的用户名认证生成推广用的代理页面
				url = MyConstance.GET_AGENT_PROMOTE_URL + AgentManager.getApkName(storedUser.getUsername());
				contentWebView.loadUrl(url);
			} else {
				L.l("==========onCreate====4==");
				Toast.makeText(this, "用户退出登录了，请重新登录!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 由于Application可能被销毁， loginUser为null时，从sharePrefereence中重新读取LoginUser
	 * @return SYWUser
	 */
	public SYWUser initLoginUserAgain(){
		// Returns null when neither stored JSON exists or when parsing the chosen one fails;
		// onCreate treats null as logged out.
		SYWUser login_user = null;
		
		String weClientLoginJson = MyPreferenceUtil.getWeixinUserLocal(this);
		// Stored WeChat login data wins: when it exists the system-user JSON is never read, even
		// if the WeChat JSON turns out unreadable.
		if(weClientLoginJson != null){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(weClientLoginJson);
				
				WeixinUser weixinUser = WeixinUser.Instance();
				// getString and getLong throw JSONException for a missing key, so one absent token
				// field sends the whole restore into the catch below.
				weixinUser.setOpenId(jsonObject.getString("openid"));
				weixinUser.setAccess_token(jsonObject.getString("access_token"));
				weixinUser.setRefresh_token(jsonObject.getString("refresh_token"));
				weixinUser.setExpires_in(jsonObject.getLong("expires_in"));
				
				// Token fields are set above and profile fields in fillWeixinUserData, which
				// parses the same preference string again; assigning its result to an SYWUser
				// works because WeixinUser is a subtype of it.
				login_user = fillWeixinUserData();
			} catch (JSONException e) {
				Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
			}

		}else{
			String sysClientLoginJson = MyPreferenceUtil.getSYWUserLocal(this);
			if(sysClientLoginJson != null){
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(sysClientLoginJson);
					
					SYWUser sywUser = SYWUser.Instance();
					sywUser.setUserName(jsonObject.getString("username"));
					sywUser.setWebToken(jsonObject.getString("web_token"));
					sywUser.setRules(jsonObject.getString("rules"));
					// These three keys are read as ints, so a missing or non-numeric value throws
					// and aborts the restore.
					sywUser.setGroupId(jsonObject.getInt("group_id"));
					sywUser.setFromTime(jsonObject.getInt("from_time"));
					sywUser.setEndTime(jsonObject.getInt("end_time"));
					sywUser.setMtId(jsonObject.getString("mt_id"));
					sywUser.setAgentTag(jsonObject.getString("agent_tag"));

					// Runs only after every field above has parsed; any JSONException skips it.
					LoginUserManager.updateUserRules(this);
					login_user = sywUser;
					
				} catch (JSONException e) {
					Toast.makeText(this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		return login_user;
	}
	
	/**
	 * 从本地保存的数据中填充weixinUser的用户信息
	 * @return weixinUser
	 */
	private WeixinUser fillWeixinUserData(){
		// Reads the same preference string again; its one caller gets here only after that string
		// was non-null and the token fields parsed.
		String weClientLoginJson = MyPreferenceUtil.getWeixinUserLocal(this);
		
		//获取到微信端的用户信息
		try {
			// Every profile key must be present: a missing one throws, shows the toast and returns
			// null, although the caller has already set the token fields.
			JSONObject jsonObject = new JSONObject(weClientLoginJson);
			
			WeixinUser weixinUser = WeixinUser.Instance();
			weixinUser.setNickName(jsonObject.getString("nickname"));
			weixinUser.setSex(jsonObject.getString("sex"));
			weixinUser.setLanguage(jsonObject.getString("language"));
			weixinUser.setCity(jsonObject.getString("city"));
			weixinUser.setProvince(jsonObject.getString("province"));
			weixinUser.setCountry(jsonObject.getString("county"));
			weixinUser.setHeadimgurl(jsonObject.getString("headimgurl"));
			weixinUser.setUnionid(jsonObject.getString("unionid"));
			
			weixinUser.setWebToken(jsonObject.getString("web_token"));
			weixinUser.setUserName(jsonObject.getString("username"));
			weixinUser.setGroupId(jsonObject.getInt("group_id"));
			weixinUser.setFromTime(jsonObject.getInt("from_time"));
			weixinUser.setEndTime(jsonObject.getInt("end_time"));
			weixinUser.setRules(jsonObject.getString("rules"));

			LoginUserManager.updateUserRules(this);

			return weixinUser;
		} catch (JSONException e) {
			Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}
		
		return null;
	}
	

	/**
	 * 初始化界面
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		returnBackButton = (Button)findViewById(R.id.return_document_detail);
		shareButton = (Button)findViewById(R.id.share_agent_app);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		contentWebView = (WebView)findViewById(R.id.document_content);
		
		// UTF-8 is the fallback when a page declares no encoding; SINGLE_COLUMN lays content out
		// to the view's width.
		contentWebView.getSettings().setDefaultTextEncodingName("UTF-8"); 
		contentWebView.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		contentWebView.getSettings().setDisplayZoomControls(false);//隐藏webview缩放按钮
		contentWebView.getSettings().setSavePassword(false);//不保存密码
		
		// JavaScript must be on for the image-resizing script injected in onPageFinished to run.
		contentWebView.getSettings().setJavaScriptEnabled(true); // 支持js 

		// File access is off, including from file URLs, so loaded pages can't read local files.
		contentWebView.getSettings().setAllowFileAccess(false); //禁止WebView使用File协议   
		contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		@SuppressWarnings("deprecation")
		WebViewClient webViewClient = new WebViewClient() {
			// The older overload, used on platforms before the WebResourceRequest variant existed;
			// loading the link here and returning true keeps navigation inside this view.
			@Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url)  {  
	            //使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面  
	            view.loadUrl(url);
	            return true;  
	        }   

			@Override  
	        public void onPageFinished(WebView view, String url) {  
				L.l("=====onPage Finish====");
				// Hides the bar that onPageStarted shows, so it is visible only while a page
				// loads.
				loadingProgressBar.setVisibility(View.GONE); 
	  
				// Sets every img to the screen width in CSS pixels minus 20, with auto height to
				// keep the aspect ratio; for example, a 1080 px wide screen at density 3 gives
				// 1080 / 3 - 20 = 340. The width is computed in Java for each finished page and
				// built into the script string.
				view.loadUrl("javascript:(function(){" +  
		                "var objs = document.getElementsByTagName(\"img\"); " +  
		                "for(var i=0;i<objs.length;i++)  " +  
		                "{" +  
		                    "objs[i].width ="+(int)((float)(DensityUtil.getDisplaySize(AgentAppUIActivity.this).width)/DensityUtil.getDensity(AgentAppUIActivity.this)-20f) +  
		                    ";objs[i].style.height=\"auto\";" +  
		                "}" +  
		            "})()");	
	        }  
			
			@Override
	        public void onLoadResource(WebView view, String url) {
	           L.l("====onLoadRerouces===");

	        }

	        // The link opens in this WebView, as in the older overload above; returning true tells
	        // the WebView the request was handled.
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view,
	                WebResourceRequest request) {
	        	L.l("============shouldOverrideUrlLoading=====");
	        	view.loadUrl(request.getUrl().toString());
	        	return true;
	        }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	L.l("============onPageStarted=====");
	        	loadingProgressBar.setVisibility(View.VISIBLE); 
	        }
	        
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				L.l("=====onPage comitVisible====");

			}

			
		};
		
		 contentWebView.setWebViewClient(webViewClient);
		 // Downloads are not rendered in the WebView; this listener passes them to another app.
		 contentWebView.setDownloadListener(new MyWebViewDownLoadListener());
		 returnBackButton.setOnClickListener(this);
		 shareButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back button is matched by id and the share button by reference; both were bound in
		// initView.
		if(v.getId() == R.id.return_document_detail){
			finish();
		}else if(v == shareButton){
			// Opens the share dialog with no preset platform, using whatever url onCreate set.
			shareSdkShowLink(this, null, true);
		}
	}
	
	
		// 下载链接交给系统浏览器打开，在此处不做处理
		private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
								String contentDisposition, String mimetype,
								long contentLength) {
		
					// Whatever activity handles ACTION_VIEW for the link receives the download; if
					// no app can handle it, startActivity throws ActivityNotFoundException.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
		
		 	}
	}
		
	/**
	 * showDialog true shows the share dialog. A null platform leaves the choice to the user.
	 */
	private void shareSdkShowLink(Context context, String platform,
			boolean showDialog) {
		OnekeyShare oks = new OnekeyShare();
		// Silent is the opposite of showDialog, so the call from onClick, which passes true, gets
		// a non-silent share.
		oks.setSilent(!showDialog);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode(); // 弹窗
		oks.disableSSOWhenAuthorize();

		oks.setTitle("水印王【最棒的水印短视频、多图、动图软件】");
		// The title link, the shared link and the site link all use the same url field.
		oks.setTitleUrl(url);
			
		oks.setText("水印王能水印短视频、多图、动图等，玩图玩短视频营销必备，推荐！");
		oks.setImageUrl("http://p17.qhimg.com/t012d3ed38968c860ef.png");

		oks.setUrl(url);

		oks.setComment(context.getString(R.string.app_share_comment));
		oks.setSite("水印王");
		oks.setSiteUrl(url);

		oks.setVenueName("水印王");
		oks.setVenueDescription("水印王是最好的水印短视频、多图、动图的水印软件，一键添加文字图片水印，营销必备，推荐！");
		// 地理位置信息
		oks.setLatitude(23.169f);
		oks.setLongitude(112.908f);
		oks.show(context);
	}
	
	/**
	 * 通过微信SDK直接分享带缩略图的网页链接
	 * 
	 * @param context
	 * @param toTimeline true分享到朋友圈，false分享到会话
	 */
	private void shareLinkAndPicture(Context context, boolean toTimeline) {
		// decodeResource returns null when the drawable can't be decoded, and then nothing is
		// sent.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		if (bitmap == null)
			return;
		WXWebpageObject webpage = new WXWebpageObject();  
	    webpage.webpageUrl = url;  
	    WXMediaMessage msg = new WXMediaMessage(webpage);  
	    msg.title = "水印王--水印短视频、动图、多图，赚钱营销好助手";  
	    msg.description = "软件很好用!";  
	    // The thumbnail is fixed at 150 by 150 pixels with filtering, whatever the logo's own
	    // aspect ratio.
	    Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150,  
				  150, true); 
	    msg.thumbData = Util.bmpToByteArray(thumb, true);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();  
	    // The transaction id is the prefix img plus the current time in milliseconds, so requests
	    // made in different milliseconds get distinct ids.
	    req.transaction = "img"+String.valueOf(System.currentTimeMillis());  
	    req.message = msg;  
	    // true posts to the timeline scene, false to a chat session.
	    if(toTimeline)
	    	req.scene = SendMessageToWX.Req.WXSceneTimeline;  
	    else
	    	req.scene = SendMessageToWX.Req.WXSceneSession;
	    IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");  
	    api.sendReq(req);
	    
	    // Both bitmaps are freed only after sendReq, once the thumbnail has already been turned
	    // into the byte array held in msg.thumbData.
	    if(bitmap != null && !bitmap.isRecycled()){
  			bitmap.recycle();
  		}
	    if(thumb != null && !thumb.isRecycled()){
  			thumb.recycle();
  		}
	}
	
}
