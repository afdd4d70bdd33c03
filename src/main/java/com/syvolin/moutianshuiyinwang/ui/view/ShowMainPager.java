/*
 * A three-page host screen built on ViewPager. Position 0 is a home panel with user status, tool
 * shortcuts and an auto-scrolling VIP ad strip, position 1 is a pull-to-refresh document list, and
 * position 2 is an account panel whose entries open other activities. Page changes come only from
 * setCurrentItem, because both touch handlers return false. ViewPagerAdapter inflates each page on
 * demand, stores its widgets in fields of the outer class, and then refreshes login-dependent text
 * and avatars through initLoginHomeView or initLoginMeView. Fetches run on plain threads and
 * return results through Handler fields created on the UI thread. setMyMainListener and
 * setMainActivity should run before the pages they feed are built or clicked.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.mingle.widget.LoadingView;
import com.syvolin.adapter.MyAdapter;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.Document;
import com.syvolin.model.DocumentFactory;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.activity.AboutAppActivity;
import com.syvolin.moutianshuiyinwang.activity.BuyVipActivity;
import com.syvolin.moutianshuiyinwang.activity.FinishedWatermarkActivity;
import com.syvolin.moutianshuiyinwang.activity.FontManagerActivity;
import com.syvolin.moutianshuiyinwang.activity.LoginUserActivity;
import com.syvolin.moutianshuiyinwang.activity.MainTabActivity;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.model.ADInfo;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;
import com.syvolin.yinquan.DocumentDetailActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;

public class ShowMainPager extends ViewPager implements MyAdapter.MyItemClickListener, MyAdapter.MyItemLongClickListener
{
    public static final String TAG = "MAIN_PAGER";

    private static final int LIST_ROWS = 5;
    //首次获取文档
    private static final int FIRST_GET_DOCUMENT_BEGIN = 0;
    private static final int FIRST_GET_DOCUMENT_END = 1;
    /**
     * LOAD_MORE and FRESH_END messages carry an ArrayList<Document> in obj. The two FIRST_GET
     * codes carry nothing, because the first page is written straight into listData.
     */
    private static final int LOAD_MORE = 2;
    private static final int FRESH_END = 3;

    private XRecyclerView mRecyclerView;
    /**
     * Rebuilt over the current listData by each updateRecyclerView call. The LOAD_MORE, FRESH_END
     * and delayed no-more paths all notify whichever instance is current.
     */
    private MyAdapter mAdapter;

    /**
     * The widget fields below are null until ViewPagerAdapter builds the matching page, and a
     * rebuild overwrites them with the new page's views. initLoginHomeView and initLoginMeView
     * dereference them, so they rely on their page having been built.
     */
    private Button loginButton;
    private ImageButton blindWatermarkButton;
    private ImageButton protectCopyrightsButton;
    private Button continueBuyButton;
    private Button firstContinueBuyButton;
    private TextView welcomeTextView;
    private ImageView userTitleImageView;
    private TextView userNameTextView;
    private TextView userNickNameTextView;
    private TextView homeUserNameTextView;
    private TextView homeVipTimeTextView;
    private TextView userVipTimeTextView;
    private ImageView homeUserLevelImageView;
    private ImageView app_title_logo;
    private ImageView userVipImageView;
    /**
     * Home avatar. mHandlerTitleImage null-checks it and userCircleImageView, because a bitmap can
     * arrive while either page is still unbuilt.
     */
    private CircleImageView homeUserImageView;
    private RelativeLayout openVipLayout;
    private RelativeLayout openWorksLayout;
    private RelativeLayout openSettingLayout;
    private RelativeLayout openPermissionLayout;
    private RelativeLayout openPingFenLayout;
    private RelativeLayout openLinkLayout;

    private RelativeLayout water_picture_layout;
    private RelativeLayout water_camera_layout;
    private RelativeLayout water_pdf_layout;
    private RelativeLayout water_video_layout;
    private RelativeLayout remove_picture_layout;
    private RelativeLayout remove_video_layout;
    private RelativeLayout remove_crop_layout;
    private RelativeLayout remove_one_key_layout;
    private RelativeLayout edit_puzzle_layout;
    private RelativeLayout user_info_layout;
    private RelativeLayout user_login_info_layout;

    /**
     * Shown between the FIRST_GET_DOCUMENT_BEGIN and FIRST_GET_DOCUMENT_END messages of the first
     * document load.
     */
    private LoadingView loadingView;


    /**
     * The constructor's context, used to start every activity. mMainActivity stays null until
     * setMainActivity is called.
     */
    private Context mMainContext;
    private Activity mMainActivity;

    /**
     * VIEW_COUNT is the outer adapter's page count. IS_HOME, IS_DOJO and IS_ME are the positions
     * instantiateItem maps to the home, document and me layouts; any other position yields null.
     */
    public static final int VIEW_COUNT = 3;
    public static final int IS_HOME = 0;
    public static final int IS_DOJO = 1;
    public static final int IS_ME = 2;

    /**
     * The only code mVipHandler handles. Each handling reposts it, so once started, the carousel
     * ticks every 3000 ms.
     */
    private final int MSG_UPDATE_VIEWPAGER = 101;

    /**
     * UPDATE_TITLE_IMG messages carry the avatar Bitmap in obj. UPDATE_TITLE_IMAGE_DEFAULT
     * messages carry nothing, and the handler decodes the bundled default image.
     */
    private static int UPDATE_TITLE_IMG = 1;
    private static int UPDATE_TITLE_IMAGE_DEFAULT = 2;
    private static int UPDATE_WEIXIN_USER = 3;

    /**
     * Holds the last position passed either to setCurrentItem(int) or to instantiateItem,
     * whichever happened later. The two initLogin methods do nothing unless it equals their page.
     */
    private int CurrentIndex = 0;

    private ViewPager vipAdsViewPager;
    CircleImageView userCircleImageView;
    /**
     * Static, so every ShowMainPager shares one carousel position. Only mVipHandler advances it;
     * swipes on the carousel do not update it.
     */
    static int mVipPageIndex=0;
    private ViewGroup group;

    /**
     * One indicator dot per ad, indexed like the carousel pages.
     */
    private ImageView[] imageViews;
    /**
     * Cleared and refilled on each home build; mPagerAdapter reads its size and items directly.
     */
    private List<ImageView> vipAdsViews = new ArrayList<ImageView>();
    private List<ADInfo> infos = new ArrayList<ADInfo>();
    /**
     * Three entries, which set the number of ads and dots. The wrap at index 2 in initHandler
     * matches this count.
     */
    private String[] imageUrls = {
        "https://cdn.example/uploads/vip_ads/ads1.jpg",
        "https://cdn.example/uploads/vip_ads/ads2.jpg",
        "https://cdn.example/uploads/vip_ads/ads3.jpg"
    };

    private Handler mVipHandler;
    /**
     * Backing list for the document adapter. loadFirstDocuments replaces the reference from a
     * worker thread, while load-more and refresh change only its contents on the UI thread.
     * startDocumentDetailActivity reads it by index.
     */
    private ArrayList<Document> listData=new ArrayList<Document>();

    private int times = 0;

    /**
     * Last bitmap delivered by UPDATE_TITLE_IMG; the default-image branch does not clear it.
     */
    private Bitmap userTitleImage=null;
    private Handler mHandlerTitleImage;

    /**
     * Attached to every home-page shortcut when that page is built. Set it beforehand, because a
     * later call does not reach views that already exist.
     */
    MainTabActivity.MainListener myListener=null;

    public void setMyMainListener(MainTabActivity.MainListener mainListener){
        myListener=mainListener;
    }

    /**
     * Stores the context and creates the avatar handler only; no adapter is set here.
     */
    public ShowMainPager(Context context, AttributeSet attrs){
        super(context, attrs);
        mMainContext = context;

        // Created in the constructor, so it runs on the thread that builds this view.
        // updateTitleImage posts to it from a worker thread so that the bitmap is applied on this
        // thread.
        mHandlerTitleImage= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A received bitmap goes to both avatars that exist, home and me alike.
                if (msg.what==UPDATE_TITLE_IMG){
                    userTitleImage=(Bitmap)msg.obj;
                    if (homeUserImageView!=null){
                        homeUserImageView.setImageBitmap(userTitleImage);
                    }
                    if (userCircleImageView!=null){
                        userCircleImageView.setImageBitmap(userTitleImage);
                    }
                }else if (msg.what==UPDATE_TITLE_IMAGE_DEFAULT){
                    // Whichever page is current by now, every avatar that exists shows the
                    // default user image.
                    if (homeUserImageView!=null){
                        homeUserImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.normal_user_logo));
                    }
                    if (userCircleImageView!=null){
                        userCircleImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.normal_user_logo));
                    }
                }
            }

        };
    }

    /**
     * 判断当前是否已登录，已登录则显示用户信息。
     */
    public void initLoginHomeView(){
            if (CurrentIndex==IS_HOME){
            if (LoginUserManager.isLogin()){
                // A WeixinUser shows its nickname and an SYWUser its username; any other user type
                // leaves the name text as it was.
                if (LoginUserManager.getLogingUser() instanceof WeixinUser){
                    homeUserNameTextView.setText(((WeixinUser)LoginUserManager.getLogingUser()).getNickname());
                }else if (LoginUserManager.getLogingUser() instanceof SYWUser){
                    homeUserNameTextView.setText(LoginUserManager.getLogingUser().getUsername());
                }
                homeUserLevelImageView.setVisibility(View.VISIBLE);
                // Group id 9 selects the VIP styling: gold text #e6ab17, the VIP badge and logo,
                // and the end date. Every other id gets white text, the plain badge and logo, and
                // the plain label.
                if (LoginUserManager.getLogingUser().getGroupId()==9){
                    welcomeTextView.setText("欢迎您，尊贵的VIP会员");
                    welcomeTextView.setTextColor(Color.parseColor("#e6ab17"));
                    homeUserNameTextView.setTextColor(Color.parseColor("#e6ab17"));
                    homeVipTimeTextView.setTextColor(Color.parseColor("#e6ab17"));
                    homeUserLevelImageView.setBackgroundResource(R.drawable.is_vip);
                    app_title_logo.setBackgroundResource(R.drawable.logo_title_smallest_vip);
                    homeVipTimeTextView.setText("VIP至"+LoginUserManager.getLogingUser().getEndTime());
                }else {
                    welcomeTextView.setText("您不是VIP，VIP可享受特权");
                    welcomeTextView.setTextColor(Color.parseColor("#ffffff"));
                    homeUserNameTextView.setTextColor(Color.parseColor("#ffffff"));
                    homeVipTimeTextView.setTextColor(Color.parseColor("#ffffff"));
                    homeUserLevelImageView.setBackgroundResource(R.drawable.no_vip);
                    app_title_logo.setBackgroundResource(R.drawable.logo_title_smallest);
                    homeVipTimeTextView.setText("普通用户");
                }
            }else {
                // Logged out: white text and the plain logo over the user_bg background, with the
                // prompt to log in.
                user_info_layout.setBackgroundResource(R.drawable.user_bg);
                app_title_logo.setBackgroundResource(R.drawable.logo_title_smallest);
                welcomeTextView.setTextColor(Color.parseColor("#ffffff"));
                homeUserNameTextView.setTextColor(Color.parseColor("#ffffff"));
                homeVipTimeTextView.setTextColor(Color.parseColor("#ffffff"));
                welcomeTextView.setText("您不是VIP，请先登录");
                homeVipTimeTextView.setVisibility(View.VISIBLE);
            }
            L.l("========login home====");
            // Runs in both branches, so the avatar follows the current login state.
            updateTitleImage();
        }
    }

    /**
     * There are three outcomes. A WeixinUser's head image loads on a worker thread and is posted
     * only when non-null, so a failed load keeps the current avatar. Being logged out posts the
     * default image. A logged-in SYWUser posts nothing.
     */
    private void updateTitleImage() {
        if (LoginUserManager.isLogin()){
            if (LoginUserManager.getLogingUser() instanceof WeixinUser){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String strPath= AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName);
                        Bitmap bitmap=WeixinUser.Instance().getHeadImgBitmap(strPath);
                        if (bitmap!=null){
                            Message message=new Message();
                            message.obj=bitmap;
                            message.what=UPDATE_TITLE_IMG;
                            L.l("========login home====UPDATE_TITLE_IMG");
                            mHandlerTitleImage.sendMessage(message);
                        }
                    }
                }).start();
            }
        }else {
            // Posted through the handler instead of applied directly, so it is applied later on
            // the handler's thread, just as the downloaded bitmap is.
            Message message=new Message();
            message.what=UPDATE_TITLE_IMAGE_DEFAULT;
            mHandlerTitleImage.sendMessage(message);
        }
    }

    /**
     * 我页面，判断是否已登录，已登录则显示用户信息及会员信息。
     */
    public void initLoginMeView(){
        if (CurrentIndex==IS_ME) {
            if (LoginUserManager.isLogin()) {
                L.l("==========yes===current:" + CurrentIndex);
                // Logged in: the login button is hidden (INVISIBLE keeps its layout space), and
                // the account name, nickname and VIP state are shown.
                loginButton.setVisibility(View.INVISIBLE);
                userNameTextView.setVisibility(View.VISIBLE);
                user_login_info_layout.setVisibility(View.VISIBLE);
                userNameTextView.setText("系统账号:" + LoginUserManager.getLogingUser().getUsername());
                if (LoginUserManager.getLogingUser() instanceof WeixinUser) {
                    userNickNameTextView.setText(((WeixinUser) LoginUserManager.getLogingUser()).getNickname());
                } else if (LoginUserManager.getLogingUser() instanceof SYWUser) {
                    userNickNameTextView.setText(LoginUserManager.getLogingUser().getUsername());
                }
                // Same group id 9 rule as the home page: the VIP icon with an expiry date,
                // otherwise the plain icon and label.
                if (LoginUserManager.getLogingUser().getGroupId() == 9) {
                    userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_vip));
                    userVipTimeTextView.setText(LoginUserManager.getLogingUser().getEndTime() + "到期");
                } else {
                    userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_no_vip));
                    userVipTimeTextView.setText("普通用户");
                }
            } else {
                // Logged out: the plain VIP icon and the login button, with the account rows
                // hidden.
                userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_no_vip));
                loginButton.setVisibility(View.VISIBLE);
                userNameTextView.setVisibility(View.INVISIBLE);
                user_login_info_layout.setVisibility(View.INVISIBLE);
            }
            updateTitleImage();
        }
    }
    /**
     * Replaces the handler reference on every home build. Each tick removes pending ticks on the
     * current handler before posting the next one, so that handler keeps a single pending tick.
     */
    private void initHandler() {
        mVipHandler=null;
        mVipHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_UPDATE_VIEWPAGER:
                        if (null != vipAdsViewPager) {
                            // The index cycles 0→1→2→0 for the three ads. At index 2 the next tick
                            // scrolls smoothly back to page 0.
                            if (mVipPageIndex >= 2) {
                                mVipPageIndex = 0;
                            }
                            else {
                                ++mVipPageIndex;
                            }
                            vipAdsViewPager.setCurrentItem(mVipPageIndex, true);
                        }
                        // 每隔3s发送消息
                        mVipHandler.removeMessages(MSG_UPDATE_VIEWPAGER);
                        mVipHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEWPAGER, 3000);
                        break;
                }
            }
        };
    }

    /**
     * Needed by the permission entry on the me page, which passes this activity on.
     */
    public void setMainActivity(Activity activity){
        mMainActivity = activity;
    }

    /**
     * Unlike the one-argument form, this leaves CurrentIndex unchanged.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
    /**
     * Records the target in CurrentIndex, then jumps without animation, so later initLogin calls
     * check against the new page.
     */
    @Override
    public void setCurrentItem(int item) {
        CurrentIndex = item;
        super.setCurrentItem(item, false);
    }

    /**
     * Dispatches by comparing the clicked view with the me-page fields, so it matches only views
     * from the latest build of that page, and a view that matches none is ignored. Three different
     * entries open BuyVipActivity.
     */
    class MyMeListener implements OnClickListener{
        @Override
        public void onClick(View view) {
            if (view == openSettingLayout){
                Intent fontIntent=new Intent(mMainContext,FontManagerActivity.class);
                mMainContext.startActivity(fontIntent);
            }
            else if (view==loginButton){
                Intent loginIntent=new Intent(mMainContext,LoginUserActivity.class);
                mMainContext.startActivity(loginIntent);
            }else if (view==openVipLayout){
                Intent buyVipIntent=new Intent(mMainContext,BuyVipActivity.class);
                mMainContext.startActivity(buyVipIntent);
            }else if (view==openWorksLayout){
                Intent finishedWorksIntent=new Intent(mMainContext, FinishedWatermarkActivity.class);
                mMainContext.startActivity(finishedWorksIntent);
            }
            else if (view==openLinkLayout){
                Intent aboutUsIntent=new Intent(mMainContext, AboutAppActivity.class);
                mMainContext.startActivity(aboutUsIntent);
            }else if (view== continueBuyButton){
                Intent buyVipIntent=new Intent(mMainContext,BuyVipActivity.class);
                mMainContext.startActivity(buyVipIntent);
            }
            else if (view== firstContinueBuyButton){
                Intent buyVipIntent=new Intent(mMainContext,BuyVipActivity.class);
                mMainContext.startActivity(buyVipIntent);
            }else if (view==openPermissionLayout){
                // Passes mMainActivity rather than mMainContext, so setMainActivity must have run
                // first.
                PermissionUtils.GoToSetting(mMainActivity,0);
            }else if (view == openPingFenLayout){
                // Opens the store listing through a market: URI. If no app handles it,
                // startActivity throws ActivityNotFoundException and a short toast is shown
                // instead.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.syvolin.moutianshuiyinwang"));
                    mMainContext.startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(mMainContext, R.string.no_market_installed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Adapter for the three outer pages. Each instantiateItem inflates a fresh layout, adds it to
     * the container and rewires the outer fields. It also owns the carousel adapter, the document
     * Handler and the loaders.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private android.content.Context mContext;


        /**
         * Carousel adapter over vipAdsViews, using the older View-based instantiateItem and
         * destroyItem overloads. Each page object is the ad ImageView itself, so isViewFromObject
         * is an identity check.
         */
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return vipAdsViews.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(vipAdsViews.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(vipAdsViews.get(position));
                return vipAdsViews.get(position);
            }
        };


        /**
         * Only the context is kept; it inflates every page and creates the indicator dots.
         */
        public ViewPagerAdapter(android.content.Context context, List<String> listTitle) {
            mContext = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view, but the outer fields keep pointing at it until the page is
            // built again.
            container.removeView((View)object);
        }

        /**
         * Sets CurrentIndex to the position before building that page, so the login refresh at the
         * end of the home and me builders passes its CurrentIndex check.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            L.l("=========index====="+position);
            if (position == IS_HOME) {
                CurrentIndex = position;
                return getLayoutFromHome(container, position);
            }
            if (position == IS_DOJO) {
                CurrentIndex = position;
                return getLayoutFromDojo(container, position);
            }
            if (position == IS_ME) {
                CurrentIndex = IS_ME;
                return getLayoutFromMe(container, position);
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // With POSITION_NONE, notifyDataSetChanged on this adapter destroys and rebuilds every
            // page. That repeats each page's setup, including the first document load and the
            // ImageLoader configuration.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return VIEW_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates with a null parent and adds the view itself. It then hooks the eleven shortcut
         * views to myListener, builds the carousel and refreshes the login display.
         */
        private View getLayoutFromHome(ViewGroup container, int position) {
            View view = View.inflate(mContext, R.layout.tab_home, null);
            container.addView(view);
            water_picture_layout = (RelativeLayout) view.findViewById(R.id.water_picture_layout);
            water_camera_layout = (RelativeLayout) view.findViewById(R.id.water_camera_layout);
            water_video_layout= (RelativeLayout) view.findViewById(R.id.water_video_layout);
            user_info_layout=(RelativeLayout) view.findViewById(R.id.user_info_layout);
            water_pdf_layout= (RelativeLayout) view.findViewById(R.id.water_pdf_layout);
            remove_picture_layout = (RelativeLayout) view.findViewById(R.id.remove_image_layout);
            remove_video_layout= (RelativeLayout) view.findViewById(R.id.remove_video_layout);
            remove_crop_layout= (RelativeLayout) view.findViewById(R.id.crop_video_layout);
            remove_one_key_layout= (RelativeLayout) view.findViewById(R.id.one_key_layout);
            edit_puzzle_layout= (RelativeLayout) view.findViewById(R.id.edit_switch_layout);
            homeUserImageView= (CircleImageView)view.findViewById(R.id.home_user_img);
            homeUserNameTextView= (TextView)view.findViewById(R.id.home_user_name);
            homeVipTimeTextView= (TextView)view.findViewById(R.id.home_vip_time);
            homeUserLevelImageView= (ImageView)view.findViewById(R.id.home_user_level_img);
            welcomeTextView= (TextView)view.findViewById(R.id.home_welcome);
            app_title_logo=(ImageView)view.findViewById(R.id.app_title_logo);
            blindWatermarkButton=(ImageButton)view.findViewById(R.id.blind_watermark);
            protectCopyrightsButton=(ImageButton)view.findViewById(R.id.tech_protect);

            water_picture_layout.setOnClickListener(myListener);
            water_camera_layout.setOnClickListener(myListener);
            water_video_layout.setOnClickListener(myListener);
            remove_picture_layout.setOnClickListener(myListener);
            water_pdf_layout.setOnClickListener(myListener);
            remove_crop_layout .setOnClickListener(myListener);
            remove_video_layout.setOnClickListener(myListener);
            remove_one_key_layout.setOnClickListener(myListener);
            edit_puzzle_layout.setOnClickListener(myListener);
            blindWatermarkButton.setOnClickListener(myListener);
            protectCopyrightsButton.setOnClickListener(myListener);
            // Re-initialises the ImageLoader singleton on every home build, before the ad views
            // are created.
            configImageLoader();
            initialize(view);
            // Runs after every home widget is assigned, and passes its check because
            // instantiateItem already set CurrentIndex to IS_HOME.
            ShowMainPager.this.initLoginHomeView();
            return view;
        }
        /**
         * Rebuilds the carousel from imageUrls. It clears infos, vipAdsViews and the dot group
         * first, so a repeated home build does not append a second set. It then adds one dot per
         * ad with the first marked focused, attaches the adapter and starts the 3000 ms timer.
         */
        private void initialize(View view) {
            vipAdsViewPager = (ViewPager)view.findViewById(R.id.vipAdsViewPager);
            infos.clear();
            for(int i=0;i<imageUrls.length;i++){
                ADInfo info = new ADInfo();
                info.setUrl(imageUrls[i]);
                info.setContent("图片-->" + i );
                infos.add(info);
            }
            vipAdsViews.clear();
            for (int i = 0; i < infos.size(); i++) {
                ImageView vipAdsImage=ViewFactory.getImageView(
                    ShowMainPager.this.mMainContext, infos.get(i).getUrl());
                // Every ad opens BuyVipActivity, whatever its image.
                vipAdsImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent buyVipIntent=new Intent(mMainContext,BuyVipActivity.class);
                        mMainContext.startActivity(buyVipIntent);
                    }
                });
                vipAdsViews.add(vipAdsImage);
            }
            /*
             * 设置底部小点
             */
            group = (ViewGroup)view.findViewById(R.id.viewGroup);
            group.removeAllViews();
            imageViews = new ImageView[vipAdsViews.size()];
            for (int i = 0; i < vipAdsViews.size(); i++) {
                ImageView imageView = new ImageView(mContext);
                // Each dot has a 10 by 10 px layout size, with 50 px padding left and right and 10
                // px below.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(10,10));
                imageView.setPadding(50,0,50,10);
                imageViews[i] = imageView;
                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
                }
                else {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
                group.addView(imageViews[i]);
            }
            vipAdsViewPager.setAdapter(mPagerAdapter);
            vipAdsViewPager.setOnPageChangeListener(new GuidePageChangeListener());
            // Must come before the first post, because mVipHandler is created only in initHandler.
            initHandler();
            mVipHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEWPAGER, 3000);
        }

        class GuidePageChangeListener implements OnPageChangeListener {
            @Override
            public void onPageScrollStateChanged(int state) {

            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // For example, with pos 1 of 3, dot 1 is set focused on every pass and dots 0 and
                // 2 unfocused, which leaves exactly one focused dot.
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[pos].setBackgroundResource(R.drawable.page_indicator_focused);
                    if (pos != i) {
                        imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                }
            }
        }

        private void configImageLoader() {
            // Shows stub, empty-URI and error drawables, caches in memory and on disc under MD5
            // file names, keeps one size per image in memory, and loads at lowered thread priority
            // in LIFO order, so the newest requests run first.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon_stub)
                .showImageForEmptyUri(R.drawable.icon_empty)
                .showImageOnFail(R.drawable.icon_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ShowMainPager.this.mMainContext)
                .defaultDisplayImageOptions(options)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
            ImageLoader.getInstance().init(config);
        }

        /**
         * Builds the document list: a vertical layout manager, the refresh and load-more progress
         * styles, one header view and the paging listener. It then starts the first load.
         */
        private View getLayoutFromDojo(ViewGroup container, int position) {
            View view = View.inflate(mContext, R.layout.tab_dojo, null);
            container.addView(view);
            loadingView = (LoadingView) view.findViewById(R.id.loadView);
            mRecyclerView = (XRecyclerView) view.findViewById(R.id.document_list);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setRefreshProgressStyle(22);
            mRecyclerView.setLoadingMoreProgressStyle(7);
            View header = LayoutInflater.from(mContext).inflate(R.layout.recycleview_header, mRecyclerView, false);
            mRecyclerView.addHeaderView(header);
            // times counts load-more calls since the last pull-to-refresh, and refresh resets it
            // to 0. Calls 0 and 1 only fetch, or end the loading as "no more" when nothing is left.
            // From call 2 on, the list is also marked as having no more items one second later.
            mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    times=0;
                    mRecyclerView.setIsnomore(false);
                    loadFreshDocuments();
                }
                @Override
                public void onLoadMore() {
                    if(times < 2) {
                        // Fetches only while DocumentFactory reports documents left; otherwise the
                        // call counts and ends the loading as "no more".
                        if(DocumentFactory.leftDocumentsTag() > 0) {
                            loadMoreDocuments();
                        } else {
                            mRecyclerView.setIsnomore(true);
                        }
                    } else {
                        if(DocumentFactory.leftDocumentsTag() > 0) {
                            loadMoreDocuments();
                        }
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                mRecyclerView.setIsnomore(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        }, 1000);
                    }
                    times++;
                }
            });
            loadFirstDocuments();
            return view;
        }

        /**
         * Fetches on a worker thread. LOAD_MORE hands the page to mHandler, which appends it to
         * listData and notifies the adapter on the UI thread.
         */
        private void loadMoreDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getNextDocument runs off the UI thread. Its result rides in msg.obj, and the
                    // LOAD_MORE branch casts it to ArrayList<Document>.
                    mHandler.obtainMessage(LOAD_MORE, DocumentFactory.getNextDocument(mMainContext)).sendToTarget();
                }
            }).start();
        }
        /**
         * Fetches on a worker thread. FRESH_END hands the first page to mHandler, which refills
         * the same list object on the UI thread, so the existing adapter sees the new items.
         */
        private void loadFreshDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same request as loadFirstDocuments except for the third flag, which is true
                    // here.
                    mHandler.obtainMessage(FRESH_END, DocumentFactory.getFirstDocuments(mMainContext,"1","5",true,false)).sendToTarget();
                }
            }).start();
        }
        /**
         * BEGIN and END bracket the fetch. The listData reference is replaced on the worker thread
         * before END is posted, so END builds the adapter over the new list, while BEGIN has
         * already built one over the old list.
         */
        private void loadFirstDocuments() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendHandlerMessage(FIRST_GET_DOCUMENT_BEGIN);
                    listData=DocumentFactory.getFirstDocuments(mMainContext,"1","5",false,false);
                    sendHandlerMessage(FIRST_GET_DOCUMENT_END);
                }
            }).start();
        }
        /**
         * Posts an empty message with the given code to mHandler.
         */
        private void sendHandlerMessage(int what) {
            Message msg = new Message();
            msg.what = what;
            mHandler.sendMessage(msg);
        }

        /**
         * Created with the adapter on the thread that builds it. Every in-place listData change
         * and every document adapter notification happens in this handler.
         */
        Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==FIRST_GET_DOCUMENT_BEGIN){
                    // Shows the spinner and gives the list an adapter over the current listData
                    // before any data arrives.
                    loadingView.setVisibility(View.VISIBLE);
                    updateRecyclerView(false);
                }else if (msg.what==FIRST_GET_DOCUMENT_END){
                    // Hides the spinner, wraps the freshly fetched list in a new adapter and ends
                    // any refresh animation.
                    loadingView.setVisibility(View.GONE);
                    updateRecyclerView(true);
                }else if (msg.what==LOAD_MORE){
                    // After a load-more the list is marked as having no more items once the server
                    // has none left; only FRESH_END clears that mark.
                    mRecyclerView.loadMoreComplete();
                    listData.addAll((ArrayList<Document>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setIsnomore(DocumentFactory.leftDocumentsTag() <= 0);
                }else if (msg.what==FRESH_END){
                    // Ends the pull-to-refresh animation, then swaps the list contents in place.
                    mRecyclerView.refreshComplete();
                    listData.clear();
                    listData.addAll((ArrayList<Document>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setIsnomore(false);
                }
            }
        };

        /**
         * Inflates the me page, gives each of its nine entries its own MyMeListener, and then
         * refreshes the login display, which passes its check because CurrentIndex is already
         * IS_ME.
         */
        private View getLayoutFromMe(ViewGroup container, int position) {
            View view = View.inflate(mContext, R.layout.tab_me, null);
            container.addView(view);
            firstContinueBuyButton=(Button) view.findViewById(R.id.first_continue_buy_vip);
            continueBuyButton=(Button) view.findViewById(R.id.continue_buy_vip);
            loginButton=(Button) view.findViewById(R.id.me_login);
            userNameTextView=(TextView)view.findViewById(R.id.me_user_name);
            userNickNameTextView=(TextView)view.findViewById(R.id.me_nick_name);
            userVipTimeTextView=(TextView)view.findViewById(R.id.vip_time);
            userTitleImageView=(ImageView)view.findViewById(R.id.user_title);
            userVipImageView=(ImageView)view.findViewById(R.id.me_vip_image);
            openVipLayout=(RelativeLayout) view.findViewById(R.id.me_open_vip);
            openWorksLayout=(RelativeLayout) view.findViewById(R.id.me_open_work);
            openSettingLayout=(RelativeLayout) view.findViewById(R.id.me_open_setting);
            openPermissionLayout=(RelativeLayout) view.findViewById(R.id.me_open_permission);
            openPingFenLayout=(RelativeLayout) view.findViewById(R.id.me_open_pingfen);
            openLinkLayout=(RelativeLayout) view.findViewById(R.id.me_open_link);
            user_login_info_layout=(RelativeLayout)view.findViewById(R.id.user_login_info_layout);
            // Looked up through the pager rather than through view, so the search spans the pages
            // attached to this pager; view was added to container just above.
            userCircleImageView=(CircleImageView)findViewById(R.id.user_avatar_circle);


            loginButton.setOnClickListener(new MyMeListener());
            firstContinueBuyButton.setOnClickListener(new MyMeListener());
            continueBuyButton.setOnClickListener(new MyMeListener());
            openVipLayout.setOnClickListener(new MyMeListener());
            openWorksLayout.setOnClickListener(new MyMeListener());
            openSettingLayout.setOnClickListener(new MyMeListener());
            openLinkLayout.setOnClickListener(new MyMeListener());
            openPermissionLayout.setOnClickListener(new MyMeListener());
            openPingFenLayout.setOnClickListener(new MyMeListener());
            ShowMainPager.this.initLoginMeView();
            return view;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long click does the same as a plain click.
        startDocumentDetailActivity(position);
    }

    @Override
    public void onItemClick(View view, int position) {
        startDocumentDetailActivity(position);
    }

    /**
     * Subtracts 2 from the reported position to index listData, so position 2 opens listData[0].
     * When the result is out of range, the activity still starts, only without the ID and
     * DOCUMENT_TITLE extras.
     */
    private void startDocumentDetailActivity(int position) {
        int realPosition = position-2;
        Intent intent = new Intent(mMainContext, DocumentDetailActivity.class);
        if(realPosition > -1 && realPosition < listData.size()) {
            String id = listData.get(realPosition).getId();
            String title = listData.get(realPosition).getTitle();
            intent.putExtra("ID", id);
            intent.putExtra("DOCUMENT_TITLE", title);
        }
        mMainContext.startActivity(intent);
    }

    /**
     * Makes a new MyAdapter on every call and routes both click kinds back to this pager.
     * refreshComplete runs only when isRefresh is true.
     */
    private void updateRecyclerView(boolean isRefresh) {
        //设置adapter
        mAdapter = new MyAdapter(listData);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        if(isRefresh) {
            mRecyclerView.refreshComplete();
        }

    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never takes touches from child views, so the list and the carousel still scroll.
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ignores touches itself, so swipes never change the outer page.
        return false;
    }
}
