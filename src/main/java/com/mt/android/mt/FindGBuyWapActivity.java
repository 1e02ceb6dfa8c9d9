/*
 * Shows a group-buy mobile web page in a WebView and pairs it with a friend panel and navigation
 * buttons. The URL, site name and tid come from the "wap", "name" and "tid" extras. While the
 * shared flag loading_url is true, a timer on its own thread posts message 201 to a UI-thread
 * Handler every 200 ms, and the Handler injects JavaScript that hides the page's first header
 * element. The WebViewClient callbacks set that flag and show the loading hints; one second after
 * a page finishes without a redirect, the hints are hidden and the flag is cleared. onStart
 * rebuilds the right-hand panel from MainService.find_sel_uid, and the timer is stopped from the
 * back button and from onDestroy.
 */
package com.mt.android.mt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class FindGBuyWapActivity extends Activity implements IMeeetActivity {

	/**
	 * Set in onCreate and used only by the call dialog, so that dialog cannot be built before
	 * onCreate has run.
	 */
	private LayoutInflater layoutInflater;
	
	/**
	 * Filled by setCallButtonStatus, which makes exactly one of these two views visible: the
	 * friend call panel when a uid is selected, the pick-a-friend button when it is 0.
	 */
	View right_call_layout = null;
	Button right_selone_layout = null;
	
	WebView gbuy_webview = null;
	/**
	 * These keep their defaults when the matching extra is missing; gbuy_wapsite is passed
	 * straight to loadUrl at the end of initWebView.
	 */
	String gbuy_tid = null;
	String gbuy_webname = "";
	String gbuy_wapsite = "";
	
	Timer hide_Timer = null;
	TimerTask hide_Task = null;
	Handler hide_Handler = null;
	/**
	 * Written on the UI thread by the WebViewClient callbacks and the delayed runnable, and read
	 * on the Timer thread by hide_Task, so it decides whether header hiding keeps running.
	 */
	Boolean loading_url = true;
	
	View loading_uphint = null;
	View loading_downhint = null;
	
	Button nav_backview = null;
	Button nav_forview = null;
	
	/**
	 * loading_Finished and is_redirect together tell a redirect from a real finish; see
	 * onPageFinished for the trace.
	 */
	boolean loading_Finished = true;
	boolean is_redirect = false;
	
	/**
	 * Clears the selected uid, then opens the friend list; when this screen returns, onStart calls
	 * setCallButtonStatus again, which reads the uid that list may have set.
	 */
	View.OnClickListener seloneBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			MainService.find_sel_uid = 0;
			
			Intent intent = new Intent(FindGBuyWapActivity.this, FindFriendListActivity.class)
									.putExtra("withjustgo", false);
			FindGBuyWapActivity.this.startActivity(intent);
		}	
	};
	
	/**
	 * Builds a confirm dialog from new_dialog with its edit field hidden; the tip is
	 * friend_call_tip with every "0" character replaced by the friend's phone number, because
	 * String.replace changes all occurrences.
	 */
	View.OnClickListener callBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// No friend of this uid was found: there is no number to call.
			if ( FindFriendTypeActivity.sel_friend == null )
				return;
			final Dialog dialog = new Dialog(FindGBuyWapActivity.this);
			View dialogView = layoutInflater.inflate(R.layout.new_dialog, null);
			TextView addSubTView = (TextView) dialogView.findViewById(R.id.textSub);
			addSubTView.setText(R.string.ok);
			TextView addCancelTView = (TextView) dialogView.findViewById(R.id.textCancel);
			addCancelTView.setText(R.string.cancle);
			
			EditText editText = (EditText) dialogView.findViewById(R.id.edtCreate);
			editText.setVisibility(View.GONE);
			
			TextView titleTView = (TextView) dialogView.findViewById(R.id.textTitle);
			titleTView.setText(R.string.hint_str);
			titleTView.setVisibility(View.VISIBLE);
			
			TextView contentTView = (TextView) dialogView.findViewById(R.id.hint_txt);
			contentTView.setVisibility(View.VISIBLE);
			
			String tipString = getResources().getString(R.string.friend_call_tip);
			tipString = tipString.replace("0", FindFriendTypeActivity.sel_friend.getPho());
			contentTView.setText(tipString);
			
			MainService.setViewSelEffect(FindGBuyWapActivity.this, addSubTView, 0);
			MainService.setViewSelEffect(FindGBuyWapActivity.this, addCancelTView, 0);
			
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogView);
			dialog.show();

			// sel_friend is static and can change while the dialog is open, so it is checked again
			// before the ACTION_CALL intent; the dialog is cancelled either way.
			addSubTView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
	        		if (FindFriendTypeActivity.sel_friend != null){
	        			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+FindFriendTypeActivity.sel_friend.getPho()));
		    	        FindGBuyWapActivity.this.startActivity(intent);
	        		}
	    	        dialog.cancel();
				}
			});
		
			addCancelTView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	};
	
	@Override
	public void init() {
	}

	@Override
	public void refresh(Object... param) {
	}
	
	/**
	 * Each time the screen resumes, passes the application's getXun_activity() value to
	 * setUserFlow.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		final MeeetApplication applicaiton = (MeeetApplication) this.getApplication();
        applicaiton.setUserFlow(applicaiton.getXun_activity());
	}
	
	/**
	 * initWebView runs last because it reads gbuy_wapsite from the extras and the nav buttons that
	 * its WebChromeClient toggles.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findgbuy_waplayout);
        layoutInflater = LayoutInflater.from(this);

		Button backButton = (Button)findViewById(R.id.new_register_return);
		if ( backButton != null ){
			backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					stopHideTimer();
					FindGBuyWapActivity.this.finish();
				}
			});
		}//end button
		
		// Extras are read with getSerializable and cast to String, so each of the three must have
		// been put as a String.
		Intent intent = getIntent();
		if ( intent != null ){
			Bundle bld = intent.getExtras();
			if ( bld != null ){
				Serializable tmpid = bld.getSerializable("tid");
				if ( tmpid != null ){
					gbuy_tid = (String)tmpid;
				}
				
				Serializable tmpwap = bld.getSerializable("wap");
				if ( tmpwap != null ){
					gbuy_wapsite = (String)tmpwap;
				}
				
				Serializable tmpname = bld.getSerializable("name");
				if ( tmpname != null ){
					gbuy_webname = (String)tmpname;
				}
			}
		}
		
		RelativeLayout nextLayout = (RelativeLayout)findViewById(R.id.nextlayout);
		if ( nextLayout != null ){
			nextLayout.setVisibility( View.GONE);
		}
		
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		if (firstTextView != null) {
			firstTextView.setText(String.format("信息来自%s", gbuy_webname));
			TextUtil.setBold(firstTextView);
		}
		
		TextView welcomeTextView = (TextView) findViewById(R.id.welcom_text1);
		if (welcomeTextView != null) {
			welcomeTextView.setText(String.format("请登录%s帐号进行购买", gbuy_webname));
		}
		
		loading_uphint = findViewById(R.id.find_gbuywap_loadinghint);
		loading_downhint = findViewById(R.id.find_gbuywap_loading_dlayout);
		
		nav_backview = (Button)findViewById(R.id.find_gbuywap_back);
		if ( nav_backview != null ){
			MainService.setViewSelEffect(this, nav_backview, R.drawable.findwap_back_h);
			nav_backview.setOnClickListener(navBackBtnClickListener);
		}
		nav_forview = (Button)findViewById(R.id.find_gbuywap_for);
		if ( nav_forview != null ){
			MainService.setViewSelEffect(this, nav_forview, R.drawable.findwap_for_h);
			nav_forview.setOnClickListener(navForBtnClickListener);
		}
		
		View navreloadView = findViewById(R.id.find_gbuywap_reload);
		if ( navreloadView != null ){
			navreloadView.setOnClickListener(navReloadBtnClickListener);
		}
		
		View navshareView = findViewById(R.id.find_gbuywap_share);
		MainService.setViewSelEffect(this, navshareView, 0);
		if ( navshareView != null ){
			navshareView.setOnClickListener(navShareBtnClickListener);
		}
		
		initWebView();
    }//end oncreate
	
	/**
	 * Running this in onStart rather than onCreate refreshes the friend panel each time the user
	 * comes back from the friend list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setCallButtonStatus();
	}
	
	/**
	 * Nothing here runs when the WebView is missing; the timer is then never created, which is why
	 * stopHideTimer checks for null.
	 */
	void initWebView(){
		gbuy_webview = (WebView) findViewById(R.id.find_gbuywap_web);
		if ( gbuy_webview != null ){	
			hide_Timer = new Timer();
			// Created on the UI thread, so message 201 runs hideWebViewHead there; the TimerTask
			// runs on the Timer thread and only posts a message, never touching the WebView
			// itself.
			hide_Handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
						case 201:
							hideWebViewHead();
							break;
						}
						super.handleMessage(msg);
					}
			};
			hide_Task = new TimerTask(){
					@SuppressLint("HandlerLeak")
					@Override
					public void run() {
						if ( loading_url.booleanValue() ){
							Message message = new Message();
							message.what = 201;
							hide_Handler.sendMessage(message);
						}
					}
			};
			// Starts at once and repeats every 200 ms for the life of the screen; ticks do nothing
			// while loading_url is false, and during a load they inject the script about five
			// times a second.
			hide_Timer.schedule(hide_Task, 0, 200);
			
			// Enable Javascript
	        WebSettings webSettings = gbuy_webview.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        
	        // Loads each link inside this WebView and returns true so no other app handles it; a
	        // link that arrives before the last load finished is marked as a redirect.
	        gbuy_webview.setWebViewClient(new WebViewClient() {
	        	@Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		if ( !loading_Finished ) is_redirect = true;

					loading_Finished = false;
					
					Log.w("in shouldOverrideUrlLoading", String.format("loading: %s,\nwebview:%s,\nurl:%s", loading_url.toString(), gbuy_webview.toString(), url));
					if ( loading_uphint != null && loading_uphint.getVisibility() != View.VISIBLE ) loading_uphint.setVisibility(View.VISIBLE);
					if ( loading_downhint != null && loading_downhint.getVisibility() != View.VISIBLE ) loading_downhint.setVisibility( View.VISIBLE);
					
					loading_url = true;
	                view.loadUrl(url);  
	                return true;    
	            } 
	        	
	    		// Shows both hints and restarts the loading state for every page start, including
	    		// ones that did not pass through shouldOverrideUrlLoading.
	    		@Override  
	            public void onPageStarted(WebView view, String url, Bitmap favicon){
	    			if ( loading_uphint != null && loading_uphint.getVisibility() != View.VISIBLE ) loading_uphint.setVisibility(View.VISIBLE);
					if ( loading_downhint != null && loading_downhint.getVisibility() != View.VISIBLE ) loading_downhint.setVisibility( View.VISIBLE);
					
					loading_url = true;
	    			loading_Finished = false;
	    			
	                super.onPageStarted(view, url, favicon);  
	            } 
	    		
	    		// With a redirect pending, loading_Finished stays false from onPageStarted and
	    		// is_redirect is cleared; the next finish then sees is_redirect false, sets
	    		// loading_Finished and takes the else branch that hides the hints.
	    		@Override
	            public void onPageFinished(WebView view, String url) {
					if ( !is_redirect ) loading_Finished = true;
	                if (!loading_Finished || is_redirect) {
	                	is_redirect = false;
	                } else{
	                	Log.w("in onPageFinished", String.format("loading: %s,\nview:%s,\nurl:%s", loading_url.toString(), gbuy_webview.toString(), url));
						// Hides the header at once, without waiting for the next timer tick.
						hideWebViewHead();
						// The one-second delay keeps loading_url true for about five more ticks,
						// so a header that appears after the finish is still hidden before the
						// injection stops.
						gbuy_webview.postDelayed(new Runnable(){
							@Override 
							public void run(){
								// View.INVISIBLE hides the hints but keeps their layout
								// space.
								if ( loading_uphint != null && loading_uphint.getVisibility() != View.INVISIBLE ) loading_uphint.setVisibility( View.INVISIBLE );
								if ( loading_downhint != null && loading_downhint.getVisibility() != View.INVISIBLE) loading_downhint.setVisibility( View.INVISIBLE);
								
								loading_url = false;
							}
						}, 1000 );
	                }
	            }
	            
	        });//end webViewClient
	        
	        // Each progress update shows the back and forward arrows only when the history allows
	        // that move; INVISIBLE keeps their place in the layout.
	        gbuy_webview.setWebChromeClient(new WebChromeClient() {   
	            @Override
	            public void onProgressChanged(WebView view, int newProgress) {
	            	if ( nav_backview != null ){
		            	if ( gbuy_webview.canGoBack() ){
		            		if ( nav_backview.getVisibility() != View.VISIBLE ) nav_backview.setVisibility(View.VISIBLE);
		            	}else{
		            		if ( nav_backview.getVisibility() != View.INVISIBLE ) nav_backview.setVisibility(View.INVISIBLE);
		            	}
	            	}
	            	
	            	if ( nav_forview != null ){
	            		if ( gbuy_webview.canGoForward() ){
		            		if ( nav_forview.getVisibility() != View.VISIBLE ) nav_forview.setVisibility(View.VISIBLE);
		            	}else{
		            		if ( nav_forview.getVisibility() != View.INVISIBLE ) nav_forview.setVisibility(View.INVISIBLE);
		            	}
	            	}
	            }
	        });
	        
	        gbuy_webview.requestFocus();
	        gbuy_webview.loadUrl(gbuy_wapsite);
		}
	}
	
	/**
	 * The panel is chosen by MainService.find_sel_uid, where 0 means no friend is selected; each
	 * branch sets up a view only when it was not already visible, so listeners are not reattached
	 * on every onStart.
	 */
	void setCallButtonStatus(){
		View callone_view = findViewById(R.id.find_gbuywap_callone);
		if ( callone_view != null ){
			right_call_layout = callone_view.findViewById(R.id.findfri_call_in_layout);
			right_selone_layout = (Button)callone_view.findViewById(R.id.findfri_call_in_selone);
			if ( MainService.find_sel_uid == 0 ){//not with auto select one
				if ( right_call_layout != null )
					right_call_layout.setVisibility(View.GONE);
				
				if ( right_selone_layout != null
						&& right_selone_layout.getVisibility() != View.VISIBLE ){
					right_selone_layout.setVisibility(View.VISIBLE);
					MainService.setViewSelEffect(FindGBuyWapActivity.this, right_selone_layout, 0);
					right_selone_layout.setOnClickListener(seloneBtnClickListener);
					right_selone_layout.getPaint().setFakeBoldText(true);
				}
			}else{
				if ( right_selone_layout != null )
					right_selone_layout.setVisibility(View.GONE);
				
				if ( right_call_layout != null
						&& right_call_layout.getVisibility() != View.VISIBLE ){
					right_call_layout.setVisibility(View.VISIBLE);
					MainService.setViewSelEffect(FindGBuyWapActivity.this, right_call_layout, 0);
					right_call_layout.setOnClickListener(callBtnClickListener);
					
					List<FriendGroupEntity> groups = MainService.g_groupFriend;
					// Groups with gid 2 are always searched. Groups with gid 3 are searched only
					// while no friend is selected. The order of g_groupFriend decides which match
					// is found first. An earlier friend is not kept for this uid.
					FindFriendTypeActivity.sel_friend = null;
					for (FriendGroupEntity group: groups){
						if ( group.getGid() == 2 ){
							List<FriendEntity> fris = group.getFri();
							for (FriendEntity onefri:fris){
								if (onefri.getUid() == MainService.find_sel_uid ){
									FindFriendTypeActivity.sel_friend = onefri;
									break;
								}
							}
						}
						
						if ( FindFriendTypeActivity.sel_friend == null ){
							if ( group.getGid() == 3 ){
								List<FriendEntity> fris = group.getFri();
								for (FriendEntity onefri:fris){
									if (onefri.getUid() == MainService.find_sel_uid ){
										FindFriendTypeActivity.sel_friend = onefri;
										break;
									}
								}
							}
						}
					}
					
					// Fills the panel's icon and name from the matched friend; tapping the icon
					// opens FriendDetailActivity with a UserEntity built from the friend's uid,
					// fna, ico and sta.
					if ( FindFriendTypeActivity.sel_friend != null ){
						ImageView icon_view = (ImageView) right_call_layout.findViewById(R.id.findfri_call_ico);
						if ( icon_view != null )
							MeeetApplication.anseylodar.showportAnsy(icon_view, FindFriendTypeActivity.sel_friend.getIco());
						
						icon_view.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(FindGBuyWapActivity.this, FriendDetailActivity.class);
								UserEntity friendinfo = new UserEntity();
								friendinfo.setUid(FindFriendTypeActivity.sel_friend.getUid());
								friendinfo.setNam(FindFriendTypeActivity.sel_friend.getFna());
								friendinfo.setIco(FindFriendTypeActivity.sel_friend.getIco());
								friendinfo.setSta(FindFriendTypeActivity.sel_friend.getSta());
								intent.putExtra("friendinfo", friendinfo);
								FindGBuyWapActivity.this.startActivity(intent);	
							}
						});
						
						TextView name_view = (TextView)right_call_layout.findViewById(R.id.findfri_call_name);
						if ( name_view != null )
							name_view.setText(FindFriendTypeActivity.sel_friend.getFna());
					}
				}
			}
		}
	}
	
	/**
	 * Shows the static FindFriendTypeActivity.sel_citystr in the city text, or returns when this
	 * layout has no such view.
	 */
	void RefleshSelCity(){
		TextView city_view = (TextView)findViewById(R.id.findfri_type_city_txt);
		if ( city_view == null )
			return;
		
		city_view.setText(FindFriendTypeActivity.sel_citystr);
	}
	
	/**
	 * Runs only while loading_url is true; on a page with no header element, the script throws
	 * inside the page and nothing changes.
	 */
	void hideWebViewHead(){
		if ( loading_url.booleanValue() && gbuy_webview != null ){
			gbuy_webview.loadUrl(
				"javascript:( " +  
					"function () { " +
						"document.getElementsByTagName('header')[0].style.display='none';  " + 
					"} " +
				") ()"  
			);
		}
	}
	
	/**
	 * Stops the timer however the screen closes, the system Back key included.
	 */
	@Override
	protected void onDestroy() {
		stopHideTimer();
		super.onDestroy();
	}
	
	/**
	 * Cancels and nulls both fields, so a second call, such as onDestroy after the back button,
	 * does nothing.
	 */
	void stopHideTimer(){
		if ( hide_Timer != null ){
			hide_Timer.cancel();
			hide_Timer = null;
		}
		if ( hide_Task != null ){
			hide_Task.cancel();
			hide_Task = null;
		}
	}
	
	/**
	 * Does nothing when there is no page history to go back to.
	 */
	View.OnClickListener navBackBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if ( gbuy_webview != null && gbuy_webview.canGoBack() ){
				gbuy_webview.goBack();
			}
		}
	};
	
	/**
	 * Does nothing when there is no forward history.
	 */
	View.OnClickListener navForBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if ( gbuy_webview != null && gbuy_webview.canGoForward() ){
				gbuy_webview.goForward();
			}
		}
	};
	
	/**
	 * Reload fires onPageStarted again, so the hints reappear and header hiding resumes.
	 */
	View.OnClickListener navReloadBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if ( gbuy_webview != null ){
				gbuy_webview.reload();
			}
		}	
	};
	
	/**
	 * Opens blog creation; the friend's name and fid are added only when a uid is selected and a
	 * matching friend was found, and tid only when the "tid" extra was given.
	 */
	View.OnClickListener navShareBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FindGBuyWapActivity.this, BlogCreateActivity.class);
			if ( MainService.find_sel_uid > 0
					&& FindFriendTypeActivity.sel_friend != null ){
				
				intent.putExtra("name", FindFriendTypeActivity.sel_friend.getFna());
				intent.putExtra("fid", FindFriendTypeActivity.sel_friend.getUid());
			}
			
			if ( gbuy_tid != null )
				intent.putExtra("tid", gbuy_tid);
			FindGBuyWapActivity.this.startActivity(intent);
		}
	};
	
}
