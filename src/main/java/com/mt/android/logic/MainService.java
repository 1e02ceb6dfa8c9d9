/*
 * Runs the app's background work as an Android service with a single worker thread that polls the
 * shared static task list every 100 ms. Each task (login, registration, friend-group sync, message
 * polling, countdown ticks) runs on that worker thread. Its result is posted to a main-thread
 * Handler, whose `what` is the task ID; the handler looks up the matching registered activity by
 * class-name substring and calls its `refresh`. A second thread queues a message-poll task every
 * minute while a user with uid above zero is logged in. Static fields hold state shared with the
 * screens: the session password, registered activities, friend groups, registration results and
 * the phone-to-name contact map. onCreate must run first, since it creates the server client, the
 * sound and both threads that tasks depend on.
 */
package com.mt.android.logic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mt.android.common.Configuration;
import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.db.DataHelper;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.mt.AllFriendActivity;
import com.mt.android.mt.GuideActivity;
import com.mt.android.mt.LoginActivity;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.MtActivity;
import com.mt.android.mt.NewMessageActivity;
import com.mt.android.mt.R;
import com.mt.android.mt.RegisterActivity;
import com.mt.android.mt.RegisterFirstActivity;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service implements Runnable {
	/**
	 * Server client used by every task and helper here; onCreate creates it if null, and
	 * readStranger does the same so it can be called without the service.
	 */
	public static MeeetDataIF meeetData = null;
	/**
	 * Password of the current session: DoLogin stores the encoded form for a foreground login and
	 * the value as given for a background one; saveuserInfo persists it under key "pp" and
	 * readuserInfo restores it.
	 */
	public static String nowpw = "";
	/**
	 * Activities that getActivityByName searches and that finshall and exitAPP_Service finish; the
	 * order of the list decides which activity wins when several names match.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	/**
	 * Pending work: newTask appends and the worker always takes index 0, so tasks run in the order
	 * they were queued, one per loop pass.
	 */
	public static ArrayList<Task> allTask = new ArrayList<Task>();
	/**
	 * Friend groups by gid: 0 is the "open" group added locally, 1 the full friend list, 2 the
	 * group checked for registration, 4 strangers. Replacements clear and refill this same list
	 * under its own lock.
	 */
	public static List<FriendGroupEntity> g_groupFriend = new ArrayList<FriendGroupEntity>();
	/**
	 * Maps a friend uid, as a string, to the server's registration result; it only grows, fed by
	 * doCheckRegStatus and readRegFriendData.
	 */
	public static HashMap<String, Integer> g_regfriendMaps = new HashMap<String, Integer>();
	
	/**
	 * Default images decoded once in onCreate; if decoding throws, the rest stay null.
	 */
	public static Bitmap small_default = null;
	public static Bitmap middle_default = null;
	public static Bitmap large_default = null;
	public static Bitmap default_icon = null;
	public static Bitmap small_default_icon = null;
	/**
	 * Lazily loaded by setViewSelEffect on its first call with selresid 0, then shared by every
	 * view that uses the default highlight.
	 */
	public static Drawable default_sellight = null;
	/**
	 * Phone number to display name, holding only 11-digit numbers starting with 1;
	 * readlocalContact replaces it only when at least one number was found.
	 */
	public static HashMap<String, String> contact_list = new HashMap<String, String>();
	
	public static int g_store_cnt = 0;
	/**
	 * Unread count from the last successful poll; reset to 0 whenever the poller finds nobody
	 * logged in.
	 */
	public static int g_newmsg_cnt = 0;
	/**
	 * Static, so getNewMsgThread starts at most one poller per process even if the service is
	 * created again.
	 */
	public static Thread msgThread = null;
	/**
	 * Time in yyyyMMddHHmmss form sent with each poll; it starts at service creation and moves to
	 * the newest message's time.
	 */
	public static String bgMsgTime = null;
	/**
	 * When true a new message only plays a sound; when false it raises a system notification
	 * instead.
	 */
	public static boolean isActive = true;
	
	public static Set<Integer> voiceBlog_id = new HashSet<Integer>();
	public static Set<Integer> voiceComment_id  = new HashSet<Integer>();
	
	public static ArrayList<HashMap<String, Object>> updateBlogCount = null;
	public static String up_bc_time = null;
	
	public static int find_sel_uid = 0;
	public static ArrayList<HashMap<String, Object>> g_findCitys = new ArrayList<HashMap<String, Object>>();
	
	private MeeetApplication application;
	
	/**
	 * Holds one stream; soundId is the loaded new-message sound played by task 11.
	 */
	private SoundPool soundPool = null;
	private int soundId = 0;
	
	/**
	 * Returns the first registered activity whose fully qualified class name contains name as a
	 * case-sensitive substring, or null. For example, "Mt" matches com.mt.android.mt.MtActivity
	 * through the class part, but not through the lowercase package.
	 */
	public static Activity getActivityByName(String name) {
		Iterator<Activity> iterator = allActivity.iterator();
		Activity ac = null;
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			if (activity.getClass().getName().indexOf(name) >= 0) {
				ac = activity;
				Log.i("status", "activity".getClass().getName().toString());
				return ac;
			}
		}
		return ac;
	}

	/**
	 * Bound clients cast the returned binder to MeeetBinder and call getService to reach this
	 * instance directly.
	 */
	private final IBinder binder = new MeeetBinder();

	/**
	 * The worker picks the task up within about 100 ms once earlier tasks are done; the result
	 * arrives later through the handler.
	 */
	public static void newTask(Task task) {
		allTask.add(task);
	}

	public class MeeetBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	/**
	 * Used by DoRegister, DoLogin and DoUpdateGFData, all of which run on the worker thread.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

	/* 是否线程运行 */
	public boolean isrun = true;

	// 用于接收uithread结果并进行ui相关操作
	private Handler handler = new Handler() {
		// The Handler is built with no Looper, so it binds to the thread that constructs the
		// service (the main thread), and refresh calls here may touch views. Messages with a what
		// that has no case, such as 4, 7 or 15, are ignored.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IMeeetActivity act = null;
 			switch (msg.what) {
			case 1:
				act = (IMeeetActivity) getActivityByName("Login");
				if (act != null) {
					act.refresh(LoginActivity.REFRESH_LOGIN, msg.obj);
				}
				break;
			// A registration result updates both registration screens: the second one only
			// receives the refresh code, not the user.
			case 5:
				act = (IMeeetActivity) getActivityByName("RegisterActivity");
				if (act != null) {
					act.refresh(RegisterActivity.REFRESH_REG, msg.obj);
				}
				act = (IMeeetActivity) getActivityByName("RegisterFirstActivity");
				if (act != null) {
					act.refresh(RegisterFirstActivity.REFRESH_REG);
				}
				break;
			case 6:
				act = (IMeeetActivity) getActivityByName("Mt");
				act.refresh(MtActivity.GETGF_OK, null);
				break;
			case 9:
				act = (IMeeetActivity) getActivityByName("Mt");
				act.refresh(MtActivity.BGLOGIN_GF_OK, null);
				break;
			// getRunningTasks(1) gives the foreground task, and its top class name is fully
			// qualified, so the substring lookup finds that exact screen if it is registered; arg1
			// is the unread count and obj the newest message.
			case 11:
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				String cname = cn.getClassName();
				act = (IMeeetActivity) getActivityByName(cname);
				if(act!=null) {
					act.refresh(BaseActivity.GET_NEW_MSG,msg.arg1, true,msg.obj);
				}
				break;
			case 12:
				act = (IMeeetActivity) getActivityByName("Guide");
				if (act != null) {
					act.refresh(GuideActivity.GUIDE_SYN_CONTACT_DONE, null);
				}
				break;
			case 13:
				act = (IMeeetActivity) getActivityByName("Mt");
				if(act!=null) {
					act.refresh(MtActivity.INIT_BLOG_DATA, msg.obj);
				}
				break;
			case 14:
				act = (IMeeetActivity) getActivityByName("AllFriend");
				if (act != null) {
					act.refresh(AllFriendActivity.DEL_FRIEND, null);
				}
				break;
			// Countdown tick from code_colling: arg1 carries the seconds left.
			case 16:
				act = (IMeeetActivity) getActivityByName("RegisterActivity");
				if(act != null) {
					act.refresh(RegisterActivity.REF_CODE_COLLING,msg.arg1);
				}
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread while run() holds the allTask lock. The reply's "what" defaults to
	 * the task ID, so the handler's cases match task IDs. The message is sent and the task removed
	 * only at the end. If any step throws, no message is sent and run() drops the task.
	 */
	private void doTask(Task task) {
		// The pooled message is bound to handler, so sendMessage at the end delivers it to
		// handleMessage on the main thread.
		Message mess = handler.obtainMessage();
		mess.what = task.getTaskID();
		UserEntity loginUser;
		switch (task.getTaskID()) {
		// Downloads the icon and saves the user row; the row id returned by DataHelper becomes the
		// message payload.
		case 0:
			URL url = (URL) task.getTaskParam().get("icon");
			String username = (String) task.getTaskParam().get("username");
			String phone = (String) task.getTaskParam().get("phone");
			String password = (String) task.getTaskParam().get("password");
			String userid = (String) task.getTaskParam().get("userid");
			DataHelper dbHelper = new DataHelper(this);
			Bitmap bitmap = PicUtill.getusericon(url);
			Long id = dbHelper.saveUserInfo(userid, username, bitmap, phone,
					password);
			mess.obj = id;
			break;
			
		// Replaces the group list through the Context overload, which neither uploads contacts nor
		// checks login; handler case 14 then refreshes the friend list screen.
		case 14:
			g_groupFriend = DoGetGFData(this);
			break;
		case 1:// 登录
			// The user is set on the application before the group fetch, because DoGetGFData reads
			// it and returns null when nobody with uid above zero is logged in.
			HashMap<String, Object> map = DoLogin(task,false);
			UserEntity u = (UserEntity) map.get("user");
			application.setNowuser(u);
			g_store_cnt = getCollectionNum();
			List<FriendGroupEntity> tmpdata1 = DoGetGFData(false);
			// Groups are replaced only by a non-empty fetch, so a failed or empty result keeps the
			// groups already shown.
			if (tmpdata1 != null && tmpdata1 instanceof List && tmpdata1.size() > 0) {
				synchronized (g_groupFriend) {
					g_groupFriend.clear();
					g_groupFriend.addAll(tmpdata1);
				}
			}
			
			mess.obj = map;
			break;
		// Same login as case 1 but with no group refresh; the handler has no case 4, so this reply
		// is not acted on.
		case 4:// 登录
			HashMap<String, Object> map1 = DoLogin(task,false);
			loginUser = (UserEntity) map1.get("user");
			application.setNowuser(loginUser);
			mess.obj = loginUser;
			break;
		case 5:// 注册
			UserEntity u2 = DoRegister(task);
			application.setNowuser(u2);
			mess.obj = u2;
			break;
		// Only loads the cached groups from disk; nothing is sent back, since the handler has no
		// case 15.
		case 15:
			readgfDataFromDisk();
			break;
		// Cached groups are read only for a logged-in user, because the cache file name contains
		// the uid; the cached blog map, never null, goes to the main screen.
		case 13:
			UserEntity nowuser = application.getNowuser();
			if(nowuser != null && nowuser.getUid()>0) {
				readgfDataFromDisk();
			}
			mess.obj = getlocateBlogData();
			break;
		case 16:
			mess.arg1 = (Integer)task.getTaskParam().get("seconds");
			break;
		case 9:// 后台登录
			// The background variant sends the password unchanged and does not record a blog-count
			// time.
			HashMap<String, Object> map4 = DoLogin(task,true); 
			UserEntity user = (UserEntity) map4.get("user");
			g_store_cnt = getCollectionNum();
			// Removed early so the remaining network calls do not leave it first in the queue; the
			// removal at the end of doTask then finds nothing.
			allTask.remove(task);
			if (user != null && user.getUid() > 0) {
				application.setNowuser(user);
				readRegFriendData(this);
				FriendGroupEntity allGroup = null;
				for (FriendGroupEntity group : g_groupFriend) {
					if (group.getGid() == 1) {
						allGroup = group;
						break;
					}
				}
				// If the all-friends group already has friends, only changes since the last update
				// are fetched; otherwise the whole group list is fetched again.
				if (allGroup != null   && !MeeetUtil.isEmpty(allGroup.getFri())) {
					DoUpdateGFData(false,this);
				} else {
					List<FriendGroupEntity> gfdata = DoGetGFData(false);
					if (gfdata != null && gfdata instanceof List && gfdata.size() > 0) {
						synchronized (g_groupFriend) {
							g_groupFriend.clear();
							g_groupFriend.addAll(gfdata);
						}
					}
				}
			}
			break;
		// true makes uploadContact send the whole address book and record this uid as registered
		// here; the payload is set only when the full fetch path returns groups.
		case 12:// 上传全部通讯录并更新好友分组
			FriendGroupEntity allGroup = null;
			for(FriendGroupEntity group:g_groupFriend){
				if(group.getGid()==1){
					allGroup = group;
					break;
				}
			}
			if(allGroup != null   && !MeeetUtil.isEmpty(allGroup.getFri())){
				DoUpdateGFData(true,this);
			}else{
				List<FriendGroupEntity> tmpsyndata = DoGetGFData(true);
				if (tmpsyndata != null && tmpsyndata instanceof List && tmpsyndata.size() > 0) {
					synchronized (g_groupFriend) {
						g_groupFriend.clear();
						g_groupFriend.addAll(tmpsyndata);
					}
					mess.obj = tmpsyndata;
				}
			}
			break;
		// Registration results saved on disk are merged in first, then the groups are updated in
		// the same way as case 9.
		case 6:
			FriendGroupEntity allGroup1 = null;
			readRegFriendData(this);
			for(FriendGroupEntity group:MainService.g_groupFriend){
				if(group.getGid()==1){
					allGroup1 = group;
					break;
				}
			}
			if(allGroup1!=null && !MeeetUtil.isEmpty(allGroup1.getFri())){
				DoUpdateGFData(false,this);
			}else{
				List<FriendGroupEntity> tmpdata = DoGetGFData(false);
				if (tmpdata != null && tmpdata instanceof List && tmpdata.size() > 0) {
					synchronized (MainService.g_groupFriend) {
						MainService.g_groupFriend.clear();
						MainService.g_groupFriend.addAll(tmpdata);
					}
					mess.obj = tmpdata;
				}
			}
			break;
		case 11:
			// The poller stores the uid as a string, so it is parsed back here; a null current
			// user at this point throws and run() drops the task.
			int uid = Integer.parseInt((String)task.getTaskParam().get("uid"));
			int getMsg = 1;
			Map<String, Object> map3 = meeetData.getMessageCount(uid, getMsg, bgMsgTime, application.getNowuser().getPush());
			boolean ok = false;
			// A missing "ok" counts as failure, which changes what to 7; no handler case matches
			// 7, so the screens hear nothing.
			Object object = map3.get("ok");
			if(object!=null){
				ok = (Boolean) object;
			}
			if (ok) {
				NewMessageEntity msgEntity = (NewMessageEntity) map3.get("res");
				// In the foreground the poll time moves to the newest message and a sound plays;
				// pushNotify moves the time itself in the background branch.
				if (isActive) {
					if(msgEntity != null){
						bgMsgTime = msgEntity.getTim();
						soundPool.play(soundId, 1, 1, 0, 0, 1);					
					}
				} else {
					pushNotify(msgEntity);					
				}
				// "unr" must be present on success; unboxing a missing value throws, and run()
				// then drops the task without a reply.
				int cnt = (Integer) map3.get("unr");
				mess.obj = msgEntity;
				g_newmsg_cnt = cnt;
				mess.arg1 = cnt;
			} else {
				mess.what = 7;//7=消息拉失败
			}
			break;
		}
		// Send comes before removal, and both happen only when no step above threw.
		handler.sendMessage(mess);
		allTask.remove(task);
	}

	/**
	 * Registers the phone number, then on success logs in, records the password, puts the phone on
	 * the current user (creating one with uid 0 if none exists), uploads any chosen photo and
	 * fetches the new user's details. Returns null when registration fails or the detail fetch
	 * throws MeeetException.
	 */
	private UserEntity DoRegister(Task task) {
		String name = (String) task.getTaskParam().get("name");
		String code = (String) task.getTaskParam().get("code");
		String pwd = (String) task.getTaskParam().get("pwd");
		String pho = (String) task.getTaskParam().get("pho");
		
		String imageStr = (String) task.getTaskParam().get("imageStr");
		Bitmap photoBitmap =  (Bitmap) task.getTaskParam().get("photoBitmap");
		
		
		Map<String, Object> map = meeetData.userRegister(code, name, pwd,pho);
		// The server map must hold "ok"; a missing value throws on unboxing, and the worker then
		// drops the task.
		boolean ok = (Boolean) map.get("ok");
		if (ok) {
			meeetData.setUserLogin(pho, pwd);
		}
		UserEntity u = null;
		if (ok) {
			int uid = (Integer) map.get("uid");
			try {
				if(pwd==null) {
					pwd = "";
				}
				nowpw = pwd;
				if(application.getNowuser()!=null) {
					// A non-numeric phone throws NumberFormatException, which this catch does not
					// take, so it reaches run() and the task is dropped.
					application.getNowuser().setPho(Long.parseLong(pho));
				}else {
					application.setNowuser(new UserEntity());
					application.getNowuser().setUid(0);
					application.getNowuser().setPho(Long.parseLong(pho));
				}
				if(!MeeetUtil.isEmpty(imageStr)){
					goSetIcon(uid, imageStr,photoBitmap);
				}
				u = meeetData.userDetail(uid,uid);
			} catch (MeeetException e) {
				e.printStackTrace();
			}

			// Recorded even when the detail fetch failed, because it sits outside the try.
			Date blogCountDate = new Date();
			up_bc_time = this.df.format(blogCountDate);
			Configuration.setUpdateBlogCountTime(up_bc_time);
		}
		return u;
	}
	
	
	
	/**
	 * Compresses the chosen image into a new file and uploads that one file as the user's icon for
	 * uid.
	 */
	public void goSetIcon(int uid , String imagepath, Bitmap photoBitmap) {
		String newPath = FileUtils.compressAndSaveImage(imagepath, photoBitmap);
		
		File[] imgfiles = {new File(newPath).getAbsoluteFile()};
		
		meeetData.setUserIcon(uid,imgfiles);
		
	}

	/**
	 * A foreground login encodes the password before sending it and passes 0 as the last argument;
	 * a background login sends the password as given with 1. The password is kept and, for
	 * foreground logins, the blog-count time is saved only when "ok" is true and the user's uid is
	 * above zero. The map is returned as-is, failures included.
	 */
	private HashMap<String, Object> DoLogin(Task task,boolean isbg) {
		String pho = (String) task.getTaskParam().get("pho");
		String pwd = (String) task.getTaskParam().get("pwd");
		MeeetUtil util = new MeeetUtil();
		if (!isbg) {
			pwd = util.encode(pwd);
		}
		HashMap<String, Object> map;
		if (isbg) {
			map = meeetData.userLogin(pho, pwd, 0, 1,1);
		} else {
			map = meeetData.userLogin(pho, pwd, 0, 1,0);
		}
		boolean ok = (Boolean) map.get("ok");
		if (ok) {
			UserEntity u = (UserEntity) map.get("user");
			if (u.getUid() > 0) {
				if(pwd==null) {
					pwd = "";
				}
				nowpw = pwd;
				if (!isbg) {// 后台登陆不触发更新博客
					Date blogCountDate = new Date();
					up_bc_time = df.format(blogCountDate);
					Configuration.setUpdateBlogCountTime(up_bc_time);
				}
			}
		}
		return map;
	}
	
	/**
	 * Uploads contacts first and ignores the result, then returns null unless a user with uid
	 * above zero is set. The server groups are wrapped with a local "open" group (gid 0) at the
	 * front and a stranger group (gid 4) at the end. The stranger group reuses the gid 4 friends
	 * already in memory, since they are not in the server reply; for example, server groups 1 and
	 * 2 become 0, 1, 2, 4.
	 */
	private List<FriendGroupEntity>  DoGetGFData(boolean uploadall){
		uploadContact(uploadall,this);
		if (application.getNowuser()!=null && application.getNowuser().getUid() > 0) {
			List<FriendEntity> list = null;
			for(FriendGroupEntity groupEntity:g_groupFriend){
				if(groupEntity != null && groupEntity.getGid() == 4){
					list = groupEntity.getFri();
					break;
				}
			}
			List<FriendGroupEntity> friendGroup = meeetData.getFriendGroup(application.getNowuser().getUid());
			doCheckRegStatus(friendGroup);
			FriendGroupEntity fgopen = new FriendGroupEntity();
			fgopen.setGna(this.getResources().getString(R.string.open));
			fgopen.setGid(0);
			friendGroup.add(0, fgopen);
			FriendGroupEntity fgstranger = new FriendGroupEntity();
			fgstranger.setGna("陌生人");
			fgstranger.setGid(4);
			if(list==null || list.size() == 0){
			}else{
				fgstranger.setFri(list);
			}
			friendGroup.add(fgstranger);
			return friendGroup;
		}else{
			return null;
		}
	}
	
	/**
	 * Same group building as the boolean overload, but with no contact upload and no login check,
	 * so it needs a current user.
	 */
	public List<FriendGroupEntity> DoGetGFData(Context context){
		MeeetApplication app = (MeeetApplication)context.getApplicationContext();
		List<FriendEntity> list = null;
		for(FriendGroupEntity groupEntity:g_groupFriend){
			if(groupEntity != null && groupEntity.getGid() == 4){
				list = groupEntity.getFri();
				break;
			}
		}
		List<FriendGroupEntity> tmpdata = meeetData.getFriendGroup(app.getNowuser().getUid());
		doCheckRegStatus(tmpdata);
		FriendGroupEntity fgopen = new FriendGroupEntity();
		fgopen.setGna(getResources().getString(R.string.open));
		fgopen.setGid(0);
		tmpdata.add(0, fgopen);
		FriendGroupEntity fgstranger = new FriendGroupEntity();
		fgstranger.setGna("陌生人");
		fgstranger.setGid(4);
		if(list==null || list.size() == 0){
		}else{
			fgstranger.setFri(list);
		}
		tmpdata.add(fgstranger);
		return tmpdata;
	}

	/**
	 * Time sent for the incremental friend fetch; it falls back to the value in Configuration and
	 * is moved back one day after each run.
	 */
	public static String date = null;
	/**
	 * Uploads contacts, then fetches friend changes since date; with no stored time at all it does
	 * a full group fetch instead.
	 */
	private void DoUpdateGFData(boolean uploadall,Context context){
		MeeetApplication app = (MeeetApplication)context.getApplicationContext();
		uploadContact(uploadall,context);

		try {
			if(date!=null){
				meeetData.getFriendGroupByTime(date,app.getNowuser());
			}else{
				date = Configuration.getUpdateTime();
				if(date!=null) {
					meeetData.getFriendGroupByTime(date,app.getNowuser());
				}else{
					List<FriendGroupEntity> tmpdata = DoGetGFData(false);
					if(tmpdata!=null && tmpdata instanceof List && tmpdata.size()>0){
						synchronized (g_groupFriend) {
							g_groupFriend.clear();
							g_groupFriend.addAll(tmpdata);
						}
					}
				}
			}
			// Stores one calendar day before now, so the next incremental fetch covers the last
			// day again; Calendar rolls the month over, so on the first of a month this gives the
			// last day of the month before.
			Date datee = new Date();
			Calendar now = Calendar.getInstance();
			now.setTime(datee);
			now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
			datee = now.getTime();
			date = df.format(datee);
			Configuration.setUpdateTime(date);
		} catch (MeeetException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("MyService", "Unbind");
		return true; // 返回true时，当组件重新与Service建立联系时，将触发onReBind()的执行。
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.v("MyService", "Rebind");
	}

	/**
	 * The order matters: the server client and application must exist before the threads start,
	 * and bgMsgTime is set to now so the first poll only reports messages after startup. Contacts
	 * are then read on the calling thread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (MainService.meeetData == null) {
			MainService.meeetData = new MeeetDataIF();
		}
		application = (MeeetApplication) getApplicationContext();
		try {
			small_default = BitmapFactory.decodeResource(getResources(),R.drawable.small_default);
			middle_default = BitmapFactory.decodeResource(getResources(),R.drawable.middle_default);
			large_default = BitmapFactory.decodeResource(getResources(),R.drawable.large_default);
			default_icon = BitmapFactory.decodeResource(getResources(),R.drawable.set_default_ico);
			small_default_icon = BitmapFactory.decodeResource(getResources(),R.drawable.default_ico_smaill);
			if(g_groupFriend != null && g_groupFriend.size() == 0){
				synchronized (g_groupFriend) {
					g_groupFriend.addAll(FriendGroupEntity.getDefaultGroup());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date tempDate = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		bgMsgTime = df.format(tempDate);
		
		isrun = true;
		
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.newmsg, 1);
		getNewMsgThread();
		
		Thread t = new Thread(this);
		t.start();
		readlocalContact(this);
	}

	/**
	 * Clearing isrun lets the worker loop end after its current pass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
		isrun = false;
	}

	/**
	 * Every bind returns the same binder object.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * At most one task runs per pass, followed by a 100 ms sleep, so the queue drains at roughly
	 * ten tasks per second. The list lock is held for the whole doTask call.
	 */
	@Override
	public void run() {
		while (isrun) {
			Task lastTask = null;
			try {
				synchronized (allTask) {
					if (allTask.size() > 0) {
						lastTask = allTask.get(0);
						doTask(lastTask);
					}
				}

			} catch (Exception ex) {
				// A task that throws is dropped, so it does not hold up the tasks behind it.
				synchronized (allTask) {
					allTask.remove(lastTask);
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the service, finishes every registered activity, then kills the process, so nothing
	 * after this call runs.
	 */
	public static void exitAPP_Service(Context context) {
		Intent it = new Intent(context, MainService.class);
		context.stopService(it);
		for (Activity activity : MainService.allActivity) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Finishes the registered activities without stopping the service.
	 */
	public static void finshall() {
		for (Activity activity : MainService.allActivity) {
			activity.finish();
		}
	}
	
	/**
	 * The negative button exits the whole app through exitAPP_Service; the positive one only opens
	 * the wireless settings and leaves the app running.
	 */
	public static void AlertNetError(final Context context){
		AlertDialog.Builder alerError = new AlertDialog.Builder(context);
		alerError.setTitle(R.string.main_fetch_fail);
		alerError.setMessage(R.string.NoSignalException);
		alerError.setNegativeButton(R.string.apn_is_wrong1_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainService.exitAPP_Service(context);
			}
		});
		alerError.setPositiveButton(R.string.apn_is_wrong1_setnet, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alerError.create().show();
	}
	
	/**
	 * On press, the view's own background gets a grey filter: ColorDrawable backgrounds use XOR,
	 * others SRC_ATOP. Release, cancel or outside clears the filter. Returning false lets the view
	 * still handle the touch as a click; a view with no background throws, and the exception is
	 * logged.
	 */
	public final static  View.OnTouchListener SelColorOnTouchListener = new View.OnTouchListener(){  
    @Override 
	public boolean onTouch(View v, MotionEvent event)  
        {   
			try{  
				int eventaction = event.getAction();  
				if(eventaction == MotionEvent.ACTION_DOWN){ //灰色效果 
					//灰色效果
					Drawable tmpdraw = v.getBackground();
					if(tmpdraw.getClass().getName().compareTo(ColorDrawable.class.getName())==0){   
						tmpdraw.setColorFilter(0xaa777777, PorterDuff.Mode.XOR );
					}else{
						tmpdraw.setColorFilter(0xaa777777, PorterDuff.Mode.SRC_ATOP );     
					}   
					v.setBackgroundDrawable(tmpdraw);  
	            }else if(eventaction == MotionEvent.ACTION_UP ||  //恢复图标  
	                        eventaction == MotionEvent.ACTION_CANCEL || eventaction == MotionEvent.ACTION_OUTSIDE){   
	            	v.getBackground().setColorFilter(null);
	            	v.setBackgroundDrawable(v.getBackground());  
	            }  
	        }catch(Exception ex){  
	            Log.w("SelColorOnTouchListener",ex.toString());  
	            ex.printStackTrace();  
	        }  
            return false;  
        }  
    };
 
    /**
     * Swaps in the pressed background on down and restores the return image on release or cancel,
     * without consuming the event.
     */
    public static final View.OnTouchListener BackButtonOnTouchListener = new View.OnTouchListener(){  
	    @Override 
		public boolean onTouch(View v, MotionEvent event)  
	        {   
				try{
 					int eventaction = event.getAction();  
					if(eventaction == MotionEvent.ACTION_DOWN){ //灰色效果 
						v.setBackgroundResource(R.drawable.press_btn_bg);
		            }else if(eventaction == MotionEvent.ACTION_UP ||  //恢复图标  
		                        eventaction == MotionEvent.ACTION_CANCEL || eventaction == MotionEvent.ACTION_OUTSIDE){   
		            	v.setBackgroundResource(R.drawable.new_return);
		            }  
		        }catch(Exception ex){  
		            Log.w("SelColorOnTouchListener",ex.toString());  
		            ex.printStackTrace();  
		        }  
	            return false;  
	        }  
	 };
	 
	 /**
	  * Returning true consumes every event, so the view never reacts to touch.
	  */
	 public final static  View.OnTouchListener disableOnTouchListener = new View.OnTouchListener(){  
		    @Override 
			 public boolean onTouch(View v, MotionEvent event)  
	        {    
		        return true; 
	       }  
	    };
		 
	    
		/**
		 * Wraps the view's current background in a StateListDrawable: pressed or focused shows the
		 * original with the highlight layered on top, and any other state shows the original
		 * alone. The catch-all empty state is added last because a StateListDrawable uses the
		 * first state that matches. Returns false for a null view or on any exception.
		 */
		public static boolean setViewSelEffect(Context context,View selview,int selresid){
			boolean ok = false;
			try{
				if(selview!=null){
					Resources resources = context.getResources();
					//设定各种状态的背景图片
					Drawable originDraw = selview.getBackground();
					Drawable selDraw = null;
					Drawable notSelDraw = originDraw;
					if(selresid==0){
						if(default_sellight==null){
							default_sellight = resources.getDrawable(R.drawable.set_select_bg);
						}
						selDraw = default_sellight;
					}else{
						selDraw = resources.getDrawable(selresid);
					}
					Drawable[] layers = {originDraw, selDraw};// 把原图片和光点图片放在数组里面   
					LayerDrawable layerDrawable = new LayerDrawable(layers);  //预备图片二合一
				    
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[]{android.R.attr.state_pressed},
									layerDrawable);
					states.addState(new int[]{android.R.attr.state_focused},
							layerDrawable);
					states.addState(new int[]{},notSelDraw);
					selview.setBackgroundDrawable(states);// 通过selector这个类实现
					
					ok = true;
				}
			}catch(Exception ex){
				Log.w("setViewSelEffect", ex.toString());
			}
			
			return ok;
		}
	  
	    
		/**
		 * Serializes a map of the session password ("pp") and the user ("uu") to a private file
		 * whose name is the MD5 of "userinfo"; errors are only printed.
		 */
		public static void saveuserInfo(Context context,UserEntity user){
			String filename = "userinfo";
			filename = MD5Util.MD5(filename);
			try {
				HashMap<String, Object> parm = new HashMap<String, Object>();
				parm.put("pp", MainService.nowpw);
				parm.put("uu", user);
				FileOutputStream ops = context.openFileOutput(filename,
						Context.MODE_PRIVATE);
				ObjectOutputStream outputStream = new ObjectOutputStream(ops);
				outputStream.writeObject(parm);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reverses saveuserInfo: it restores nowpw (null becomes "") and returns the user, or
		 * returns null if the file is missing, unreadable or not a map.
		 */
		public static UserEntity readuserInfo(Context context){
			String filename = "userinfo";
			filename = MD5Util.MD5(filename);
			try {
				InputStream ies = context.openFileInput(filename);
				ObjectInputStream obi = new ObjectInputStream(ies);
				Object obj = obi.readObject();
				obi.close();
				if(obj!=null){
					if(obj instanceof HashMap){
						HashMap<String, Object> parm = (HashMap<String, Object>)obj;
						UserEntity entity = (UserEntity)parm.get("uu");
						String pw = (String)parm.get("pp");
						if(pw==null) {
							pw = "";
						}
						MainService.nowpw = pw;
						return entity;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Returns false when nobody is logged in and true when there is nothing to send; otherwise
		 * it returns the server's upload result. A partial upload (uploadall false) runs only if
		 * the "ishereregist" preference holds the current uid, and it skips numbers already in the
		 * gid 1 friend list. For example, contacts A, B and C with B as a friend send A and C. A
		 * full upload records the uid in that preference first.
		 */
		private static  boolean uploadContact(boolean uploadall,Context context){
			MeeetApplication app = (MeeetApplication)context.getApplicationContext();			
			if(app.getNowuser() != null && app.getNowuser().getUid() > 0){
				Activity mtActi = getActivityByName("Mt");
				// Works on a copy, so removing known friends does not shrink the shared contact
				// map.
				HashMap<String, String>  tmpcontacts = new HashMap<String, String>(contact_list);
				if(!uploadall){
					boolean ishere = false;
					if(mtActi!=null){
						SharedPreferences settings = mtActi.getSharedPreferences("ishereregist", Context.MODE_PRIVATE); 
						int reguid =  settings.getInt("ishereregist", -1);
						if(reguid==app.getNowuser().getUid()){
							ishere = true;
						}
					}
					if(!ishere){
						return true;
					}
					
					try {
						if(g_groupFriend.size()>0){
							FriendGroupEntity allfriGroup = null;
							for(FriendGroupEntity onegroup:g_groupFriend){
								if(onegroup.getGid()==1){
									allfriGroup = onegroup;
									break;
								}
							}
							if(allfriGroup!=null){
								List<FriendEntity> allfris = allfriGroup.getFri();
								if(allfris!=null && allfris.size()>0){
									for(FriendEntity onefri:allfris){
										String onepho = onefri.getPho();
										if(onepho!=null){
											tmpcontacts.remove(onepho); 
										}
									}
								}
							}
						}
					}catch(Exception e){
						Log.w("upload contact remove", e.toString());
					}
				}else{
					SharedPreferences settings = mtActi.getSharedPreferences("ishereregist", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();	//获取编辑器			
				    editor.putInt("ishereregist", app.getNowuser().getUid());
				    editor.commit();								
				}
				ArrayList<HashMap<String, String>> uplist = new ArrayList<HashMap<String, String>>();
				HashMap<String,String> tmpmap = null;
				// Entries whose encoded phone or name is null are left out rather than sent
				// half-filled.
				for(String onepho:tmpcontacts.keySet()){
					try {
						tmpmap = new HashMap<String, String>();
						String tmppho = MeeetUtil.encodePhone(onepho);
						String tmpnam = MeeetUtil.encodeName(contact_list.get(onepho));
						if(tmpnam!=null && tmppho!=null) {
							tmpmap.put("pho", tmppho);
							tmpmap.put("nam", tmpnam);
							uplist.add(tmpmap);
						}
						
					} catch (Exception e) {
						Log.w("upload contact for", e.toString());
					}
				}
				if(uplist.size()>0){
					return meeetData.uploadContactToServer(app.getNowuser().getUid(), uplist);
				}else{
					return true;
				}
			}
			return false;
		}
		
		/**
		 * With a null context it falls back to the registered main screen. Each contact's numbers
		 * are stripped of "-", "(", ")", "+86" and spaces and kept only if they are 11 digits
		 * starting with 1; for example, "+86 (139) 1234 5678" becomes 13912345678. A number shared
		 * by several contacts keeps the last name read.
		 */
		public static void readlocalContact(Context context){
			if(context == null){
				context = getActivityByName("Mt");
			}
			ContentResolver cr = context.getContentResolver();
			String orderBy = "display_name COLLATE LOCALIZED ASC";
			Cursor cursor = null;
			try{
				cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null,null, orderBy);
			}catch(Exception ex){
				Log.e("readlocalContact",ex.toString());
			}
			List<String> namelist = new ArrayList<String>();
			HashMap<String, String> cmap = new HashMap<String, String>();
			if(cursor != null){
				for (int i = 0; i < cursor.getCount(); i++) {
					
					cursor.moveToPosition(i);
					int nameFieldColumnIndex = cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					String name = cursor.getString(nameFieldColumnIndex);
					namelist.add(name);
					
					String contactId = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?", new String[]{contactId}, null);
					for (int k = 0; k < phone.getCount(); k++) {
						phone.moveToPosition(k);
						String strPhoneNumber = phone
								.getString(phone
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String number = strPhoneNumber.replace("-", "");
						number = number.replace("(", "");
						number = number.replace(")", "");
						number = number.replace("+86", "");
						number = number.replace(" ", "");
						if(number.length()==11 && number.substring(0, 1).compareTo("1") == 0){
							if(number!= null && name!=null){
								cmap.put(number,name);
							}
						}
					}
					phone.close();
				}
				cursor.close();
			}
			// An empty result, such as from a denied or failed query, leaves the previous contact
			// map in place.
			if(cmap.size()>0){
				contact_list.clear();
				contact_list.putAll(cmap);
			}
		}
		
		/**
		 * Collects the uids of gid 2 friends not marked isreg 1 as a comma list such as "12,15"
		 * and asks the server about them. The answers are merged into g_regfriendMaps, and gid 1
		 * friends whose uid has any entry there are marked isreg 1. The map is then saved.
		 * Exceptions are only logged.
		 */
		public void doCheckRegStatus(List<FriendGroupEntity> groupfriendData){
			try{
				if(!(groupfriendData !=null && groupfriendData instanceof List)){
					return;
				}
				
				FriendGroupEntity selGroupEntity = null;
				for(FriendGroupEntity oneGroupEntity:groupfriendData){
					if(oneGroupEntity.getGid() == 2){
						selGroupEntity = oneGroupEntity;
						break;
					}
				}
				
				String noregUIDs = "";
				
				if(selGroupEntity != null && selGroupEntity instanceof FriendGroupEntity){
					List<FriendEntity> tmpfList = selGroupEntity.getFri();
					for(FriendEntity oneFriend:tmpfList){
						if(oneFriend.getIsreg() != 1){
							if(noregUIDs.length()==0){
								noregUIDs = String.valueOf(oneFriend.getUid());
							}else{
								noregUIDs += ","+String.valueOf(oneFriend.getUid());
							}
						}
					}
				}
				if(noregUIDs.length()==0){
					return;
				}
				HashMap<String,Integer> isResMap  =  meeetData.checkUserIsReg(noregUIDs);
				if(isResMap == null || !(isResMap instanceof HashMap)){
					return;
				}else{
					g_regfriendMaps.putAll(isResMap);
					selGroupEntity = null;
					for(FriendGroupEntity oneGroupEntity:groupfriendData){
						if(oneGroupEntity.getGid() == 1){
							selGroupEntity = oneGroupEntity;
							break;
						}
					}
					if(selGroupEntity!=null){
						List<FriendEntity> listFriendEntity = selGroupEntity.getFri();
						for(FriendEntity oneFriendEntity:listFriendEntity){
							if(oneFriendEntity instanceof FriendEntity){
								Integer tmpres = g_regfriendMaps.get(String.valueOf(oneFriendEntity.getUid()));
								if(tmpres!=null){
									oneFriendEntity.setIsreg(1);
								}
							}
						}
					}
					
					saveRegFriendData(g_regfriendMaps);
				}
			}catch(Exception e){
				Log.w("doCheckRegStatus", e.toString());
			}
		}
		
		/**
		 * Returns 0 when nobody is logged in or the server call fails.
		 */
		public int getCollectionNum() {
			int num = 0;
			if (application.getNowuser() != null && application.getNowuser().getUid() > 0) {
				try {
					num = meeetData.getUserCollectionCount(application.getNowuser().getUid());
				} catch (MeeetException e) {
					Log.e("MeeetException", e.getMessage());
				}
			}
			return num;
		}
		
		/**
		 * The file name is the MD5 of "regfrienddata" plus the uid, written through the main
		 * screen's context. The result is true whenever that screen exists and the map is
		 * non-null, even if the write itself failed.
		 */
		public boolean saveRegFriendData(HashMap<String,Integer> isResMap){
			boolean ok = false;
			Activity mtActi = getActivityByName("Mt");
			if (mtActi != null && isResMap != null) {
				String filename = "regfrienddata"+application.getNowuser().getUid();
				filename = MD5Util.MD5(filename);
				try {
					FileOutputStream ops = mtActi.openFileOutput(filename,
							Context.MODE_PRIVATE);
					ObjectOutputStream outputStream = new ObjectOutputStream(ops);
					outputStream.writeObject(isResMap);
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					Log.w("saveRegFriendData", e.toString());
				}
				ok = true;
			}
			return ok;
		}
		
		/**
		 * Merges the saved map into g_regfriendMaps and returns true only when a map was actually
		 * read; with no main screen registered it returns false without reading.
		 */
		public static boolean readRegFriendData(Context context){
			MeeetApplication app = (MeeetApplication)context.getApplicationContext();
			Activity mtActi = getActivityByName("Mt");
			if (mtActi != null) {
				String filename = "regfrienddata"+app.getNowuser().getUid();
				filename = MD5Util.MD5(filename);
				try {
					InputStream ies = mtActi.openFileInput(filename);
					ObjectInputStream obi = new ObjectInputStream(ies);
					Object obj = obi.readObject();
					obi.close();
					if(obj!=null){
						if(obj instanceof HashMap){
							HashMap<String, Integer> parm = (HashMap<String, Integer>)obj;
							g_regfriendMaps.putAll(parm);
							return true;
						}
					}
				} catch (Exception e) {
					Log.w("readRegFriendData", e.toString());
				}
			}
			return false;
		}

		/**
		 * 读取陌生人数据
		 */
		public static boolean readStranger(Context context) {
			// Replaces the friends of the existing gid 4 group with the server's stranger list;
			// nothing changes if that group is absent. The result is false on every path.
			MeeetApplication app = (MeeetApplication)context.getApplicationContext();
			if (app.getNowuser().getUid() > 0) {
				if (meeetData == null) {
					meeetData = new MeeetDataIF();
				}
				List<FriendEntity> tmpfriends = meeetData .getStranger(app.getNowuser().getUid());
				if (tmpfriends != null && tmpfriends instanceof List) {
					// 获取陌生人分组
					FriendGroupEntity strangerGroup = null;
					for (FriendGroupEntity onegroup : g_groupFriend) {
						if (onegroup.getGid() == 4) {
							strangerGroup = onegroup;
							break;
						}
					}
					if (strangerGroup != null) {
						synchronized (g_groupFriend) {
							strangerGroup.setFri(tmpfriends);
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * While a user with uid above zero is set, queues task 11 with that uid every 60 seconds.
		 * Otherwise it zeroes the unread count and waits on the thread object until something
		 * calls notify on it.
		 */
		private void getNewMsgThread() {
			if (msgThread == null) {
				msgThread = new Thread() {
					@Override
					public void run() {
						while (true) {
							if (application.getNowuser() != null && application.getNowuser().getUid() > 0) {
								// 用户已登录时才拉取新消息
								HashMap<String, Object> parm = new HashMap<String, Object>();
								parm.put("uid", String.valueOf(application.getNowuser().getUid()));
								Task task = new Task(11, parm);
								MainService.newTask(task);
								try {
									Thread.sleep(60000);//1分钟
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								synchronized (msgThread) {
									g_newmsg_cnt = 0;
									try {
										msgThread.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				};
				msgThread.start();
			}
		}
		
		/**
		 * Moves bgMsgTime to this message and picks the screen the notification opens from the
		 * message type. Notification id 0 means each new notification replaces the previous one,
		 * and FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent.
		 */
		private void pushNotify(NewMessageEntity msg) {
			if (msg != null) {
				bgMsgTime = msg.getTim();
				Map<String, String> map = msg.getCon();

				String txt = TextUtil.newMessagetext(this, msg);
				Intent intent = null;
				switch (msg.getType()) {
				case 1:
				case 2:
					intent = new Intent(this, NewMessageActivity.class);
					break;
				case 7:
				case 5:
				case 3:
					intent = new Intent(this, NewMessageActivity.class);
					break;
				// Type 4 names a uid in its content; that friend is marked registered in every
				// group except the "open" group (0) and the strangers (4).
				case 4:
					intent = new Intent(this, NewMessageActivity.class);
					int tempUid = Integer.parseInt(map.get("uid"));
					for(FriendGroupEntity group : g_groupFriend){
						if(group.getGid() != 0 && group.getGid() != 4){
							for(FriendEntity fri : group.getFri()){
								if(fri.getUid() == tempUid){
									fri.setIsreg(1);
								}
							}
						}
					}
					break;
				// Type 6 opens the login screen at once with the message attached, in addition to
				// posting the notification.
				case 6:
					intent = new Intent(this, LoginActivity.class);
					intent.putExtra("msg", msg);
					// A service has no task of its own to start the screen in.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					break;
				}

				String title = getResources().getString(R.string.app_name);
				Notification notification = new Notification(R.drawable.logo,title, System.currentTimeMillis());
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(getApplicationContext(), title, txt, pendingIntent);
				// 自动消除
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				//原来的定义信件提示音
				String packageName = this.getPackageName();
				Uri uri = Uri.parse("android.resource://"+ packageName + "/"+ R.raw.newmsg);
				notification.sound = uri;
				//交由系统完成音频播放
				MeeetApplication.notifyManager.notify(0, notification);
			}
		}
		
		/**
		 * Reads the blog cache whose file name is the MD5 of "cacheblog" plus the uid; a missing
		 * or wrong-typed cache gives an empty map, never null.
		 */
		@SuppressWarnings("unchecked")
		private HashMap<String,ArrayList<BlogInfoEntity>> getlocateBlogData(){
			HashMap<String,ArrayList<BlogInfoEntity>> all_newdataCache = null;
			try{
				String filename = String.format("cacheblog%d",application.getNowuser().getUid());
				filename = MD5Util.MD5(filename);
				Object obj = FileUtils.readFromCache(filename, FileUtils.getDataPath());
				if(obj != null && obj instanceof HashMap){
					all_newdataCache = (HashMap<String,ArrayList<BlogInfoEntity>>)obj;
				}
			}catch(Exception e){
				Log.w("getlocateBlogData",e.toString());
			}
			if(all_newdataCache==null){
				all_newdataCache = new HashMap<String,ArrayList<BlogInfoEntity>>();
			}
			return all_newdataCache;
		}
		
		/**
		 * Starts a 160-second countdown on a Timer thread at a fixed rate of one tick per 1000 ms,
		 * starting immediately. Each tick decrements first, so the first value reported is 159.
		 * While the registration screen is on top, each tick queues task 16; the timer cancels
		 * itself when the count reaches 0.
		 */
		public static void code_colling(final Context context){
			final MeeetApplication app = (MeeetApplication)context.getApplicationContext();
			final Timer codeTimer = new Timer();
			app.setCodeSeconds(160);
			codeTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					app.setCodeSeconds(app.getCodeSeconds()-1);
					ActivityManager am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
					ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
					if(cn.getClassName().contains("RegisterActivity")){
						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("seconds", app.getCodeSeconds());
		        		Task task = new Task(16, param);
		        		newTask(task);
					}
					if(app.getCodeSeconds()==0){
						codeTimer.cancel();
					}
				}
			},0,1000);
			
		}
		
		/**
		 * Loads the groups saved under the MD5 of "groupfriend" plus the uid, replaces the shared
		 * list only when the saved list is non-empty, and overwrites each friend's display name
		 * with the address-book name for that phone when one exists.
		 */
		public void readgfDataFromDisk(){
			if (MainService.g_groupFriend == null) {
				g_groupFriend = new ArrayList<FriendGroupEntity>();
				MainService.g_groupFriend.addAll(FriendGroupEntity.getDefaultGroup());
			}
			try{
				String filename = String.format("groupfriend%d",application.getNowuser().getUid());
				filename = MD5Util.MD5(filename);
				InputStream ies = openFileInput(filename);
				ObjectInputStream obi = new ObjectInputStream(ies);
				Object obj = obi.readObject();
				obi.close();
				if(obj != null && obj instanceof List){
					// Deserialization only proves the object is a List; the element type is
					// assumed.
					@SuppressWarnings("unchecked")
					List<FriendGroupEntity> tmpdata = (List<FriendGroupEntity>)obj;
					if(tmpdata.size() > 0){
						synchronized (g_groupFriend) {
							g_groupFriend.clear();
							g_groupFriend.addAll(tmpdata);
							for(FriendGroupEntity group : g_groupFriend){
								if(group != null && group.getFri() != null){
									for(FriendEntity fri : group.getFri()){
										String tmpname = contact_list.get(fri.getPho());
										if(tmpname != null){
											fri.setFna(tmpname);
										}
									}
								}else{
									continue;
								}
							}
						}
					}
				}
			}catch(Exception e){
				Log.w("readgfDataFromDisk", e.toString());
			}
		}
	}
