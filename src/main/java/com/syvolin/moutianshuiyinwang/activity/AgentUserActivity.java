/*
 * Lists the users gathered under the current agent. A worker thread fetches them through
 * AgentManager, using the logged-in user's name and web token plus the self_agent_tag extra from
 * the launching intent. It hands the result to a main-thread Handler, which swaps the progress bar
 * and builds the list adapter. Rows reuse their views through a holder and load avatars through
 * CoverImageManager.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.AgentUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;

import java.util.ArrayList;

public class AgentUserActivity extends Activity {
	private final int BEGIN_LOADING =1;
	private final int END_LOADING =2;
	
	private ProgressBar loadingStickView;
    private TextView titleTextView;
    private Button backButton;
    
    private  AgentUserListAdapter  userAdapter;
    private ListView listView;
    
    /**
     * Replaced by the intent extra in onCreate, which sets it to null when the extra is absent.
     */
    private String self_agent_tag = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_user);
		
		listView = (ListView) findViewById(R.id.vipUserListView);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		titleTextView = (TextView) findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		
		userAdapter = null;
		
		backButton = (Button) this.findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent_detail = getIntent();
		if (intent_detail != null) {
			self_agent_tag = intent_detail.getStringExtra("self_agent_tag");

		}


		initAgentUsersList();
	}
	
	
	private void updateListView(ArrayList<AgentUser> list){
		// Null and empty results differ: null shows the toast and keeps any previous adapter,
		// while an empty list installs an adapter with no rows and no toast.
		if(list == null){
			Toast.makeText(AgentUserActivity.this, "没有用户，请努力推广", Toast.LENGTH_SHORT).show();
		}else{
			userAdapter = new AgentUserListAdapter(AgentUserActivity.this,list);
			listView.setAdapter(userAdapter);
			
		}

	}
	
	private void initAgentUsersList(){
		new Thread(new Runnable(){
			public void run(){
				
				// Both messages go from one thread to one handler, so BEGIN_LOADING is handled
				// before END_LOADING and the bar shows before it is hidden.
				Message message=new Message();
				message.what = BEGIN_LOADING;
				mHandler.sendMessage(message);
				
				Message kindMessage = new Message();
				kindMessage.what = END_LOADING;
				// The fetch blocks this worker thread. Precondition: LoginUserManager must hold a
				// logged-in user, as its name and token are read directly.
				kindMessage.obj  = AgentManager.getAgentUsersList(LoginUserManager.getLogingUser().getUsername(), 
							LoginUserManager.getLogingUser().getWebToken(), self_agent_tag);
			
				
				mHandler.sendMessage(kindMessage);
			}
		}).start();
	}

	
	/**
	 * Created with no Looper argument while the activity is being built, so its messages run on
	 * the main thread, where views may be touched.
	 */
	protected Handler mHandler  = new Handler(){
		public void handleMessage(Message message){
			
			if(message.what == END_LOADING){
				loadingStickView.setVisibility(View.GONE);
				// obj is whatever the fetch returned, cast without a check; null goes to the toast
				// branch of updateListView.
				updateListView((ArrayList<AgentUser>) message.obj);
			}else if(message.what == BEGIN_LOADING){
				loadingStickView.setVisibility(View.VISIBLE);
			}

		}
	};
	
	

	
	public class AgentUserListAdapter extends BaseAdapter {

		/**
		 * Both sizes stay 0 and are passed unchanged to every avatar load.
		 */
		private 	int default_width = 0;
		private 	int default_height = 0;
		
		protected final    CoverImageManager   mExecutor = new CoverImageManager();
		private     Context mContext;
		private     LayoutInflater mInflater;
		private ArrayList<AgentUser> bsList = new ArrayList<AgentUser>(); 


		/**
		 * Keeps the given list itself rather than a copy, replacing the field's initial empty
		 * list.
		 */
		public AgentUserListAdapter(Context context,ArrayList<AgentUser> list) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);

			this.bsList = list;
		}
		

		@Override
		public int getCount() {
			return bsList.size();
		}

		@Override
		public Object getItem(int position) {
			return bsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KindViewHolder hodler = null;
			View view = convertView;
			// A new row is inflated and its views looked up once; recycled rows get them back from
			// the tag.
			if (null == convertView) {
				hodler = new KindViewHolder();
				view = mInflater.inflate(R.layout.agent_user_list_item, null);
				
				hodler.vip_img = (ImageView) view.findViewById(R.id.vip_img);

				hodler.group_id = (TextView) view.findViewById(R.id.group_id);
				hodler.vip_name = (TextView) view.findViewById(R.id.vip_nickname);
				hodler.from_time = (TextView) view.findViewById(R.id.from_time);
				hodler.vip_username = (TextView) view.findViewById(R.id.vip_username);


				view.setTag(hodler);
			} else {
				hodler = (KindViewHolder) convertView.getTag();
			}




			AgentUser user = bsList.get(position);

			if(user != null) {
				// A recycled row shows the previous user: every field is set, empty when unknown.
				if(user.getUsername() != null){
					hodler.vip_username.setText(""+user.getUsername());
				}else{
					hodler.vip_username.setText("");
				}

				if(user.getNickname() != null && user.getNickname() != ""){
					hodler.vip_name.setText(""+user.getNickname());
				}else{
					hodler.vip_name.setText("");
				}

				if(user.getUpdateTime() != null){
					hodler.from_time.setText(""+user.getUpdateTime());
				}else{
					hodler.from_time.setText("");
				}
				// Group id 9 shows as VIP and 7 as an ordinary user. Any other id shows nothing.
				if(user.getGroupId() == 9) {
					hodler.group_id.setText("VIP");
				}else if(user.getGroupId() == 7){
					hodler.group_id.setText("普通用户");
				}else{
					hodler.group_id.setText("");
				}

			}

			if(user.getSmallImgUrl()!= null){

				hodler.vip_img.setTag(user.getSmallImgUrl());

				loadThumb(mContext,bsList,position, hodler.vip_img);
			}else{
				hodler.vip_img.setBackgroundResource(R.drawable.default_img);
			}
			return view;
		}

		/**
		 * Loads the avatar for the user at position into imageView, using the image temp directory
		 * from AllConstanceData.
		 */
		public void loadThumb(Context mContext, ArrayList<AgentUser> bsList, int position, ImageView imageView) {
			mExecutor.loadPromoteUserBitmap(mContext,
					AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName),
					bsList.get(position),imageView,default_width,default_height);
		}



		public class KindViewHolder {
			public ImageView vip_img;

			public TextView group_id;

			public TextView vip_username;

			public TextView vip_name;
			public TextView from_time;
			
		}

	}
}
