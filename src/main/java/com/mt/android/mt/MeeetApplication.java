/*
 * Holds process-wide state for the app. On creation it fills static service handles, image and
 * sound loaders, a one-time location and a two-entry sound pool, which other code reads through
 * the static fields or the getters. It also records a user flow: setUserFlow pairs successive
 * event indices into UserFlowEntity records in an in-memory list. saveUserFlowToDisk and
 * readUserFlowFromDisk persist that list per user id, and uploadUserFlowToService sends a snapshot
 * of it on a background thread. On low memory it asks the system to stop other packages'
 * background processes and to free storage. The remaining members are int event codes between 2000
 * and 2094, each with a plain getter and setter.
 */
package com.mt.android.mt;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.UserEntity;
import com.mt.android.entity.UserFlowEntity;
import com.mt.android.imaCache.Anseylodar;
import com.mt.android.imaCache.PortraitLodar;
import com.mt.android.imaCache.SoundLodar;
import com.mt.android.logic.MD5Util;
import com.mt.android.util.FileUtils;
import com.mt.android.util.MeeetUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用的全局状态
 */
public class MeeetApplication extends Application {
    
    /**
     * Assigned in onCreate from getApplicationContext, so it is null until the Application has
     * been created. After that it lives as long as the process, not tied to any Activity, so
     * static helpers can use it without taking a Context parameter.
     */
    public static Context context = null;
    /**
     * Filled in onCreate from the NOTIFICATION_SERVICE system service and shared statically. It is
     * null before onCreate runs.
     */
    public static NotificationManager notifyManager = null;
    public static PortraitLodar portraitLodar = null;
    public static Anseylodar anseylodar = null;
    /**
     * Read once in onCreate through MeeetUtil.getLocation. Nothing in this class updates it later,
     * so it holds whatever that call returned at startup, which may be null.
     */
    public static Location location=null;
    public static double g_longitude=0;
    public static double g_latitude=0;
    /**
     * Built in onCreate. setSp can swap in a different pool, but soundPoolMap still holds IDs that
     * the first pool returned, and those IDs only mean something to the pool that created them.
     */
    private SoundPool sp;//声音池
    /**
     * Maps this class's own keys 1 and 2 to the sound IDs that SoundPool.load returned.
     * SoundPool.play needs the mapped value, not the key.
     */
    private HashMap<Integer, Integer> soundPoolMap; 
    /**
     * Fetched in onCreate and used by cleanOtherApplication. killBackgroundProcess fetches its own
     * ActivityManager instead of reading this field.
     */
    public static ActivityManager activityManager = null;
    /**
     * Static, yet it is reached through the instance methods getSoundLodar and setSoundLodar. A
     * set through any instance replaces the one loader the whole process shares.
     */
    public static SoundLodar soundLodar = null;
    
    public HashMap<Integer, Integer> getSoundPoolMap() {
        return soundPoolMap;
    }

    public void setSoundPoolMap(HashMap<Integer, Integer> soundPoolMap) {
        this.soundPoolMap = soundPoolMap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be assigned first, because PortraitLodar and MeeetUtil.getLocation below both
        // receive this context. If it were still null at that point, they would get null.
        context = getApplicationContext();
        notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        portraitLodar = new PortraitLodar(context);
        anseylodar = new Anseylodar();
        location=MeeetUtil.getLocation(context);
        soundLodar = new SoundLodar();
        
        //声音池
        soundPoolMap = new HashMap<Integer, Integer>();
        // The arguments are maxStreams 1, the music stream, and srcQuality 0. With maxStreams 1,
        // starting a second sound while one is playing makes the pool stop a stream, so at most
        // one sound plays at a time.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);  
        // SoundPool.load returns an ID at once and decodes in the background. Calling play with
        // that ID before decoding finishes gives no sound.
        soundPoolMap.put(1, sp.load(this, R.raw.voice_start, 1));
        soundPoolMap.put(2, sp.load(this, R.raw.voice_stop, 1));
    }
    
    /**
     * 上传当前用户的使用状态
     */
    public void uploadUserFlowToService() {
        // A copy is taken here, on the caller's (main) thread, since setUserFlow keeps adding to
        // userFlows while the upload reads it.
        final ArrayList<UserFlowEntity> flows = new ArrayList<UserFlowEntity>(getUserFlows());
        // An anonymous Thread subclass is started and not kept, so callers have no handle to join
        // or cancel it. Each call starts its own thread, even if an earlier upload is still
        // running.
        new Thread(){
            @Override
            public void run() {
                // Runs on a new thread so the upload does not block the caller. nowuser is read
                // when the thread runs, not when this method is called.
                // userFlows is not cleared after the upload.
                MeeetDataIF meeetData = new MeeetDataIF();
                meeetData.uploadUserFlow(nowuser.getUid(), flows);
            }
        }.start();
    }
    
    /**
     * codeSeconds starts at 0 and is only stored and returned here. No method in this class reads
     * it for any logic.
     */
    public int getCodeSeconds() {
        return codeSeconds;
    }

    public void setCodeSeconds(int codeSeconds) {
        this.codeSeconds = codeSeconds;
    }
    
    public SoundPool getSp() {
        return sp;
    }

    public void setSp(SoundPool sp) {
        this.sp = sp;
    }
    

    /**
     * Runs killBackgroundProcess first and clearCache second. An exception from the first step
     * stops the method before the storage request is made, because only clearCache catches its own
     * exceptions.
     */
    public void onLowMemory() {
        killBackgroundProcess();
        clearCache();
    }
    
    /**
     * Returns the total capacity of the data partition in bytes, not the free space. It returns 0
     * if Environment.getDataDirectory gives null.
     */
    private long getDataDirectorySize() {  
        long dataSize = 0;  
        File dir = Environment.getDataDirectory();  
        if (dir == null) {  
            dataSize = 0;  
        } else {  
            String path = dir.getPath();  
            StatFs sf = new StatFs(path);  
            // The cast to long comes before the multiply, so the product is computed in 64 bits.
            // Example: 4096-byte blocks × 1,000,000 blocks = 4,096,000,000. That is above the int
            // maximum of 2,147,483,647 and would wrap if multiplied as int.
            dataSize = (long) sf.getBlockSize() * sf.getBlockCount();  
        }  
        return dataSize;  
    }  
    /**
     * Calls PackageManager.freeStorageAndNotify through reflection, because the method is not part
     * of the public PackageManager type and a direct call would not compile.
     */
    private void clearCache() {  
        PackageManager mPackageManager = null;
        try {  
            mPackageManager = this.getPackageManager();  
            //通过反射调用隐藏的清理方法
            Method method = mPackageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
            // The number of bytes requested is the partition's total capacity from
            // getDataDirectorySize, not a computed shortfall. The observer is an
            // IPackageDataObserver.Stub, the binder form that the system side can call back.
            method.invoke(mPackageManager , getDataDirectorySize(), new IPackageDataObserver.Stub() {  
                // The callback body is empty, so the packageName and succeeded values are ignored.
                // clearCache returns as soon as invoke returns and never learns whether anything
                // was freed.
                public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {//清理完成，会有回调  
                };  
            });  
        } catch (Exception e) {  
            // Every failure lands here and is only printed: a missing method, denied access, or an
            // InvocationTargetException wrapping an error from the system call. No retry follows.
            e.printStackTrace();  
        }  
    }
    //清理后台进程与服务  
    private void killBackgroundProcess() {
        // This takes a fresh ActivityManager from the application context and does not reuse the
        // static activityManager field. getRunningAppProcesses then lists the processes the system
        // reports to this app.
        ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packName = this.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            // Entries that are null, have a null name, or have an empty name are skipped before
            // any name comparison. That way startsWith and equals below never run on a null
            // string.
            if (proc == null || proc.processName == null || proc.processName.length() <= 0) {//跳过无效进程
                continue;
            }
            String pn = proc.processName;
            // Skips the listed system process names, any name starting with com.lefter, and this
            // app's own package name, so the loop never asks to kill its own process. Every other
            // reported name is passed on.
            if ("system".equals(pn) || "android.process.media".equals(pn) || "android.process.acore".equals(pn) || "com.android.phone".equals(pn) || pn.startsWith("com.lefter") || pn.equals(packName)) {// 排除用到的系统进程与服务
                continue;
            }
            // ActivityManager.killBackgroundProcesses takes a package name and needs the
            // KILL_BACKGROUND_PROCESSES permission. Here a process name is passed in place of the
            // package name, which works when the two match. A SecurityException from it is not
            // caught in this method.
            am.killBackgroundProcesses(pn);//杀掉后台进程
        }
    }

    
   public void cleanOtherApplication() {
       String packageName = this.getApplicationContext().getPackageName();
       List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
       for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
           appProcess.processName.equals(packageName);
       }
   }
    
   /**
    * 把用户的使用状态保存到文件中
    */
   public void saveUserFlowToDisk() {
       // An empty list returns before any file work. An earlier saved file for this user is then
       // left as it was, not overwritten with an empty list.
       if (MeeetUtil.isEmpty(userFlows)) return;
       try {
           // The name is userflow followed by the uid formatted with %d, then replaced by its MD5
           // digest. readUserFlowFromDisk builds the name the same way, and the two must stay in
           // step or saved flows will not be found. If getUid does not return an integral type,
           // String.format throws, and the empty catch turns that into a silent no-op.
           String filename = String.format("userflow%d", getNowuser().getUid());
           filename = MD5Util.MD5(filename);
           // The live userFlows list is passed, not a copy. Any entry setUserFlow adds while
           // write2cache runs races with that write. Any failure is swallowed by the empty catch.
           FileUtils.write2cache(userFlows, filename, FileUtils.getDataPath());
       } catch (Exception e) {
           
       }
   }
   
   /**
    * 从文件中读取用户的状态流
    */
   public void readUserFlowFromDisk() {
       try {
           // This must produce the same name as saveUserFlowToDisk for the same uid. With a
           // different nowuser, a different file is looked up.
           String filename = String.format("userflow%d", getNowuser().getUid());
           filename = MD5Util.MD5(filename);
           Object obj = FileUtils.readFromCache(filename, FileUtils.getDataPath());
           // The instanceof test rejects null and any non-list result, so a missing file adds
           // nothing. Only the list type is checked, not the element type. A list holding other
           // objects would be accepted here and fail later, where an element is used as
           // UserFlowEntity.
           if (obj instanceof ArrayList) {
               ArrayList<UserFlowEntity> temp = (ArrayList<UserFlowEntity>)obj;
               if (!MeeetUtil.isEmpty(temp)) {
                   // The stored entries are inserted at index 0, ahead of any recorded in this
                   // session. Saved older steps therefore come before newer ones. The list is not
                   // cleared first, so reading twice without saving in between adds the same
                   // stored entries twice.
                   userFlows.addAll(0, temp);
               }
           }
       } catch (Exception e) {
           
       }
   }
   
    /**
     * Pairs calls two by two. When fsp is 0, the index is kept as the pending start. On the next
     * call, that index becomes fsc, one UserFlowEntity(fsp, fsc) is appended, and both are reset
     * to 0. Example: setUserFlow(2000) leaves fsp=2000. setUserFlow(2004) then appends an entity
     * with fsp 2000 and fsc 2004 and clears both fields. A third call, setUserFlow(2018), starts a
     * new pair.
     */
    public void setUserFlow(int index) {
        // The test is fsp > 0, so a first index of 0 or below is stored but still reads as "no
        // pending start". The next call is then treated as a new start and overwrites it.
        if (getFsp() > 0) {
            setFsc(index);
            
            UserFlowEntity userFlow = new UserFlowEntity();
            // fsc is set through setFsc and read back through getFsc before the entity is built. A
            // subclass overriding those accessors would change what is recorded.
            userFlow.setFsc(getFsc());
            userFlow.setFsp(getFsp());
            getUserFlows().add(userFlow);
            // Both fields are reset only after the entity has been added. Until the next call, the
            // pair is visible only in userFlows.
            setFsp(0);
            setFsc(0);
            
        } else {
            setFsp(index);
        }
    }
   
    public SoundLodar getSoundLodar() {
        return soundLodar;
    }

    public void setSoundLodar(SoundLodar soundLodar) {
        // This assigns the static field through the class name, even though it is an instance
        // method. The change is seen by every caller of getSoundLodar and by the static field
        // itself.
        MeeetApplication.soundLodar = soundLodar;
    }

    public String getInviteSms() {
        return inviteSms;
    }


    public void setInviteSms(String inviteSms) {
        this.inviteSms = inviteSms;
    }

    /**
     * Returns the UserEntity whose uid names the flow files and the upload. Before any setNowuser
     * call, it is the empty UserEntity created at field initialization.
     */
    public UserEntity getNowuser() {
        return nowuser;
    }

    /**
     * The upload thread reads nowuser when it runs, not when uploadUserFlowToService was called. A
     * setNowuser call in between sends the earlier snapshot under the new uid. The save and read
     * methods also use whichever user is set when they run.
     */
    public void setNowuser(UserEntity nowuser) {
        this.nowuser = nowuser;
    }
    
    public HashMap<String, ArrayList<String>> getDefaultComments() {
        return defaultComments;
    }

    public void setDefaultComments(HashMap<String, ArrayList<String>> defaultComments) {
        this.defaultComments = defaultComments;
    }

    /**
     * Returns the live list, not a copy. Entries added by a caller, by setUserFlow or by
     * readUserFlowFromDisk all land in the same object that the save and upload methods read.
     */
    public ArrayList<UserFlowEntity> getUserFlows() {
        return userFlows;
    }

    /**
     * Replaces the list reference. Anyone holding the list returned earlier by getUserFlows keeps
     * the old one, and later setUserFlow calls no longer reach it.
     */
    public void setUserFlows(ArrayList<UserFlowEntity> userFlows) {
        this.userFlows = userFlows;
    }

    public int getFsp() {
        return fsp;
    }

    public void setFsp(int fsp) {
        this.fsp = fsp;
    }

    public int getFsc() {
        return fsc;
    }

    public void setFsc(int fsc) {
        this.fsc = fsc;
    }

    /**
     * Created as an empty UserEntity, so nowuser.getUid() can be called before a user is set.
     * Which id that yields depends on UserEntity's defaults.
     */
    public UserEntity nowuser = new UserEntity();
    public HashMap<String, ArrayList<String>> defaultComments = null;
    private int codeSeconds = 0;
    /**
     * Starts empty. It grows through setUserFlow and readUserFlowFromDisk and is not cleared by
     * any method in this class.
     */
    private ArrayList<UserFlowEntity> userFlows = new ArrayList<UserFlowEntity>();
    /**
     * fsp is the pending start index of a flow pair, and 0 means none is pending. fsc holds the
     * second index only for the moment between setFsc and the reset to 0.
     */
    private int fsp=0;
    private int fsc =0;
    /**
     * Default invitation text. getInviteSms returns it until setInviteSms replaces it.
     */
    private String inviteSms = "我在玩新型的熟人社交软件“微圈”，现在邀请10位好友即可获得港澳四天三夜游，赶快下载和我一起玩吧！http://download.example/dl";
    
    /**
     * setting_ico's getter and setter sit here, ahead of the field block, while its field is
     * declared at the end of that block.
     */
    public int getSetting_ico() {
        return setting_ico;
    }

    public void setSetting_ico(int setting_ico) {
        this.setting_ico = setting_ico;
    }

    /**
     * 以下为事件流程图所需要使用的常量定义
     */
    private int app_begin = 2000;              //应用启动
    /**
     * Event codes for the flow chart. They are private, mutable instance fields with setters, not
     * static finals, so a setX call changes the code returned by getX for this Application
     * instance. All the values are above 0, so one passed to setUserFlow as a first index opens a
     * pair.
     */
    private int main_list_new = 2001;         //主功能界面
    private int main_left = 2002;             //主功能界面左选项卡
    private int main_right = 2003;            //主功能界面右选项卡
    private int person_center = 2004;         //个人中心
    private int person_setting = 2005;        //系统设置
    private int person_allfriend = 2006;      //所有好友
    private int person_recent_contact = 2007; //最近联系人
    private int person_invite_friend = 2008;  //邀请好友
    private int person_new_msg = 2009;        //最新动态
    private int person_my_circle = 2010;      //我的圈子
    private int person_collection = 2011;     //我的收藏
    private int person_ico_large = 2012;      //个人头像放大&编辑
    private int person_allfriend_net = 2013;  //所有好友-网络好友
    private int person_add_contact = 2014;    //增加联系人
    private int person_del_contact = 2015;    //删除联系人
    private int friend_no_reg_hint = 2016;    //未注册好友提示
    private int friend_invite_sms = 2017;     //短信邀请好友
    private int friend_detail = 2018;         //好友详情
    private int circle_manage = 2019;         //圈子管理
    private int circle_create = 2020;         //创建圈子
    private int circle_create_cancel = 2021;  //创建圈子-取消
    private int circle_create_ok = 2022;      //创建圈子-ok
    private int circle_edit = 2023;           //修改圈子
    private int circle_del = 2024;            //删除圈子
    private int circle_del_cancel = 2025;     //删除圈子-取消
    private int circle_del_ok = 2026;         //删除圈子-OK
    private int circle_edit_ok = 2027;        //修改圈子-OK
    private int circle_friend = 2028;         //圈子好友
    private int circle_friend_add = 2029;     //添加圈子成员
    private int circle_friend_add_net = 2030; //添加圈子成员
    private int circle_friend_ok = 2031;      //圈子好友-保存
    private int circle_name_modify = 2032;    //圈子成员-修改命名
    private int circle_name_modify_cancel = 2033; //圈子成员-修改命名cancel
    private int circle_name_modify_ok = 2034;     //圈子成员-修改命名ok
    private int setting_name = 2035;             //修改名字
    private int setting_name_ok = 2036;          //修改名字
    private int setting_name_cancel = 2037;      //修改名字
    private int setting_status = 2038;           //编辑签名
    private int setting_status_cancel = 2039;    //编辑签名
    private int setting_status_ok = 2040;        //编辑签名
    private int setting_modifyPhone = 2041;      //修改手机号码
    private int setting_modifyPhone_next = 2042; //修改手机号码
    private int setting_modifyPwd = 2043;        //修改密码
    private int setting_modifyPwd_ok = 2044;     //修改密码
    /**
     * These three notify codes have no description, but like the rest they are stored and returned
     * unchanged by their accessors.
     */
    private int setting_newFriend_notify = 2045;
    private int setting_newArticle_notify = 2046;
    private int setting_newComment_notify = 2047;
    private int seting_advice = 2048;           //意见反馈
    private int setting_advice_commit = 2049;   //意见反馈-commit
    private int setting_about = 2050;           //关于微圈
    private int setting_logout = 2051;          //注销
    private int setting_exit = 2052;            //退出应用
    private int login = 2053;                   //登陆界面
    private int register_first = 2054;          //注册第一页
    private int register_two = 2055;            //注册第二页
    private int user_guide = 2056;              //用户向导
    private int main_ad = 2057;                 //广告
    private int main_xun = 2058;                //有迅
    private int xun_type = 2059;                //有迅-分类
    private int xun_city = 2060;                //有迅-城市
    private int xun_type_hot = 2061;            //最热
    private int xun_type_price = 2062;          //最低价
    private int xun_type_rebate = 2063;         //最高折
    private int xun_type_close = 2064;          //最近的
    private int xun_activity = 2065;            //活动
    private int main_createBlog = 2066;         //创建微圈
    private int createBlog_left = 2067;
    private int createBlog_right = 2068;
    private int createBlog_right_noreg = 2069;
    private int createBlog_addImage = 2070;    //添加图片
    private int createBlog_camera = 2071;      //照相
    private int createBlog_face = 2072;        //选择表情
    private int createBlog_ok = 2073;          //创建对话
    private int main_friendDetail = 2074;      //好友详情
    private int friendDetail_call = 2075;      //打电话
    /**
     * The values jump from friendDetail_call's 2075 to 2077 here, so codes are not one per
     * integer. A code cannot be rebuilt by counting fields from 2000.
     */
    private int friendDetail_cancelFriend = 2077;      //取消好友
    private int friendDetail_contactHistory = 2078;    //联系记录    
    private int friendDetail_left = 2079;              //好友详情左侧
    private int userDetail_add = 2080;              //用户详情-添加
    private int mainimage_middle = 2081;            //主界面的图片放大
    private int mainimage_large = 2082;             //放大后的图片
    private int mainimage_large_save = 2083;        //保存到手机
    private int main_blogDetail = 2084;             //有迅详情
    private int blogDetail_face = 2085;             //选择表情
    private int blogDetail_phrase = 2086;           //经典语
    private int blogDetail_comment = 2087;          //评论区
    private int blogDetail_collect = 2088;          //收藏
    private int blogDetail_share = 2089;            //分享
    private int blogDetail_report = 2090;           //举报
    
	/**
	 * main_list_hot and main_list_near are declared after the blog-detail codes, and their values
	 * 2091 and 2093 leave 2092 unassigned.
	 */
	private int main_list_hot=2091; //热度圈子
	private int main_list_near=2093; //附近圈子
	
    /**
     * Read and written through getSetting_ico and setSetting_ico, declared further up next to
     * inviteSms's accessors.
     */
    private int setting_ico = 2094;                 //个人设置中的照片

    /**
     * Like the other event-code accessors, these only read or write the field. Android creates one
     * Application object per process, so a change made through them is visible to all code in the
     * process that reads through this instance.
     */
    public int getApp_begin() {
        return app_begin;
    }

    public void setApp_begin(int app_begin) {
        this.app_begin = app_begin;
    }

    public int getMain_list_new() {
        return main_list_new;
    }

    public void setMain_list_new(int main_list_new) {
        this.main_list_new = main_list_new;
    }

    public int getMain_left() {
        return main_left;
    }

    public void setMain_left(int main_left) {
        this.main_left = main_left;
    }

    public int getMain_right() {
        return main_right;
    }

    public void setMain_right(int main_right) {
        this.main_right = main_right;
    }

    public int getPerson_center() {
        return person_center;
    }

    public void setPerson_center(int person_center) {
        this.person_center = person_center;
    }

    public int getPerson_setting() {
        return person_setting;
    }

    public void setPerson_setting(int person_setting) {
        this.person_setting = person_setting;
    }

    public int getPerson_allfriend() {
        return person_allfriend;
    }

    public void setPerson_allfriend(int person_allfriend) {
        this.person_allfriend = person_allfriend;
    }

    public int getPerson_recent_contact() {
        return person_recent_contact;
    }

    public void setPerson_recent_contact(int person_recent_contact) {
        this.person_recent_contact = person_recent_contact;
    }

    public int getPerson_invite_friend() {
        return person_invite_friend;
    }

    public void setPerson_invite_friend(int person_invite_friend) {
        this.person_invite_friend = person_invite_friend;
    }

    public int getPerson_new_msg() {
        return person_new_msg;
    }

    public void setPerson_new_msg(int person_new_msg) {
        this.person_new_msg = person_new_msg;
    }

    public int getPerson_my_circle() {
        return person_my_circle;
    }

    public void setPerson_my_circle(int person_my_circle) {
        this.person_my_circle = person_my_circle;
    }

    public int getPerson_collection() {
        return person_collection;
    }

    public void setPerson_collection(int person_collection) {
        this.person_collection = person_collection;
    }

    public int getPerson_ico_large() {
        return person_ico_large;
    }

    public void setPerson_ico_large(int person_ico_large) {
        this.person_ico_large = person_ico_large;
    }

    public int getPerson_allfriend_net() {
        return person_allfriend_net;
    }

    public void setPerson_allfriend_net(int person_allfriend_net) {
        this.person_allfriend_net = person_allfriend_net;
    }

    public int getPerson_add_contact() {
        return person_add_contact;
    }

    public void setPerson_add_contact(int person_add_contact) {
        this.person_add_contact = person_add_contact;
    }

    public int getPerson_del_contact() {
        return person_del_contact;
    }

    public void setPerson_del_contact(int person_del_contact) {
        this.person_del_contact = person_del_contact;
    }

    public int getFriend_no_reg_hint() {
        return friend_no_reg_hint;
    }

    public void setFriend_no_reg_hint(int friend_no_reg_hint) {
        this.friend_no_reg_hint = friend_no_reg_hint;
    }

    public int getFriend_invite_sms() {
        return friend_invite_sms;
    }

    public void setFriend_invite_sms(int friend_invite_sms) {
        this.friend_invite_sms = friend_invite_sms;
    }

    public int getFriend_detail() {
        return friend_detail;
    }

    public void setFriend_detail(int friend_detail) {
        this.friend_detail = friend_detail;
    }

    public int getCircle_manage() {
        return circle_manage;
    }

    public void setCircle_manage(int circle_manage) {
        this.circle_manage = circle_manage;
    }

    public int getCircle_create() {
        return circle_create;
    }

    public void setCircle_create(int circle_create) {
        this.circle_create = circle_create;
    }

    public int getCircle_create_cancel() {
        return circle_create_cancel;
    }

    public void setCircle_create_cancel(int circle_create_cancel) {
        this.circle_create_cancel = circle_create_cancel;
    }

    public int getCircle_create_ok() {
        return circle_create_ok;
    }

    public void setCircle_create_ok(int circle_create_ok) {
        this.circle_create_ok = circle_create_ok;
    }

    public int getCircle_edit() {
        return circle_edit;
    }

    public void setCircle_edit(int circle_edit) {
        this.circle_edit = circle_edit;
    }

    public int getCircle_del() {
        return circle_del;
    }

    public void setCircle_del(int circle_del) {
        this.circle_del = circle_del;
    }

    public int getCircle_del_cancel() {
        return circle_del_cancel;
    }

    public void setCircle_del_cancel(int circle_del_cancel) {
        this.circle_del_cancel = circle_del_cancel;
    }

    public int getCircle_del_ok() {
        return circle_del_ok;
    }

    public void setCircle_del_ok(int circle_del_ok) {
        this.circle_del_ok = circle_del_ok;
    }

    public int getCircle_edit_ok() {
        return circle_edit_ok;
    }

    public void setCircle_edit_ok(int circle_edit_ok) {
        this.circle_edit_ok = circle_edit_ok;
    }

    public int getCircle_friend() {
        return circle_friend;
    }

    public void setCircle_friend(int circle_friend) {
        this.circle_friend = circle_friend;
    }

    public int getCircle_friend_add() {
        return circle_friend_add;
    }

    public void setCircle_friend_add(int circle_friend_add) {
        this.circle_friend_add = circle_friend_add;
    }

    public int getCircle_friend_add_net() {
        return circle_friend_add_net;
    }

    public void setCircle_friend_add_net(int circle_friend_add_net) {
        this.circle_friend_add_net = circle_friend_add_net;
    }

    public int getCircle_friend_ok() {
        return circle_friend_ok;
    }

    public void setCircle_friend_ok(int circle_friend_ok) {
        this.circle_friend_ok = circle_friend_ok;
    }

    public int getCircle_name_modify() {
        return circle_name_modify;
    }

    public void setCircle_name_modify(int circle_name_modify) {
        this.circle_name_modify = circle_name_modify;
    }

    public int getCircle_name_modify_cancel() {
        return circle_name_modify_cancel;
    }

    public void setCircle_name_modify_cancel(int circle_name_modify_cancel) {
        this.circle_name_modify_cancel = circle_name_modify_cancel;
    }

    public int getCircle_name_modify_ok() {
        return circle_name_modify_ok;
    }

    public void setCircle_name_modify_ok(int circle_name_modify_ok) {
        this.circle_name_modify_ok = circle_name_modify_ok;
    }

    public int getSetting_name() {
        return setting_name;
    }

    public void setSetting_name(int setting_name) {
        this.setting_name = setting_name;
    }

    public int getSetting_name_ok() {
        return setting_name_ok;
    }

    public void setSetting_name_ok(int setting_name_ok) {
        this.setting_name_ok = setting_name_ok;
    }

    public int getSetting_name_cancel() {
        return setting_name_cancel;
    }

    public void setSetting_name_cancel(int setting_name_cancel) {
        this.setting_name_cancel = setting_name_cancel;
    }

    public int getSetting_status() {
        return setting_status;
    }

    public void setSetting_status(int setting_status) {
        this.setting_status = setting_status;
    }

    public int getSetting_status_cancel() {
        return setting_status_cancel;
    }

    public void setSetting_status_cancel(int setting_status_cancel) {
        this.setting_status_cancel = setting_status_cancel;
    }

    public int getSetting_status_ok() {
        return setting_status_ok;
    }

    public void setSetting_status_ok(int setting_status_ok) {
        this.setting_status_ok = setting_status_ok;
    }

    public int getSetting_modifyPhone() {
        return setting_modifyPhone;
    }

    public void setSetting_modifyPhone(int setting_modifyPhone) {
        this.setting_modifyPhone = setting_modifyPhone;
    }

    public int getSetting_modifyPhone_next() {
        return setting_modifyPhone_next;
    }

    public void setSetting_modifyPhone_next(int setting_modifyPhone_next) {
        this.setting_modifyPhone_next = setting_modifyPhone_next;
    }

    public int getSetting_modifyPwd() {
        return setting_modifyPwd;
    }

    public void setSetting_modifyPwd(int setting_modifyPwd) {
        this.setting_modifyPwd = setting_modifyPwd;
    }

    public int getSetting_modifyPwd_ok() {
        return setting_modifyPwd_ok;
    }

    public void setSetting_modifyPwd_ok(int setting_modifyPwd_ok) {
        this.setting_modifyPwd_ok = setting_modifyPwd_ok;
    }

    public int getSetting_newFriend_notify() {
        return setting_newFriend_notify;
    }

    public void setSetting_newFriend_notify(int setting_newFriend_notify) {
        this.setting_newFriend_notify = setting_newFriend_notify;
    }

    public int getSetting_newArticle_notify() {
        return setting_newArticle_notify;
    }

    public void setSetting_newArticle_notify(int setting_newArticle_notify) {
        this.setting_newArticle_notify = setting_newArticle_notify;
    }

    public int getSetting_newComment_notify() {
        return setting_newComment_notify;
    }

    public void setSetting_newComment_notify(int setting_newComment_notify) {
        this.setting_newComment_notify = setting_newComment_notify;
    }

    public int getSeting_advice() {
        return seting_advice;
    }

    public void setSeting_advice(int seting_advice) {
        this.seting_advice = seting_advice;
    }

    public int getSetting_advice_commit() {
        return setting_advice_commit;
    }

    public void setSetting_advice_commit(int setting_advice_commit) {
        this.setting_advice_commit = setting_advice_commit;
    }

    public int getSetting_about() {
        return setting_about;
    }

    public void setSetting_about(int setting_about) {
        this.setting_about = setting_about;
    }

    public int getSetting_logout() {
        return setting_logout;
    }

    public void setSetting_logout(int setting_logout) {
        this.setting_logout = setting_logout;
    }

    public int getSetting_exit() {
        return setting_exit;
    }

    public void setSetting_exit(int setting_exit) {
        this.setting_exit = setting_exit;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public int getRegister_first() {
        return register_first;
    }

    public void setRegister_first(int register_first) {
        this.register_first = register_first;
    }

    public int getRegister_two() {
        return register_two;
    }

    public void setRegister_two(int register_two) {
        this.register_two = register_two;
    }

    public int getUser_guide() {
        return user_guide;
    }

    public void setUser_guide(int user_guide) {
        this.user_guide = user_guide;
    }

    public int getMain_ad() {
        return main_ad;
    }

    public void setMain_ad(int main_ad) {
        this.main_ad = main_ad;
    }

    /**
     * The xun codes run 2058 to 2065 in a row, covering the list, its type and city filters, the
     * four sort choices and the activity entry.
     */
    public int getMain_xun() {
        return main_xun;
    }

    public void setMain_xun(int main_xun) {
        this.main_xun = main_xun;
    }

    public int getXun_type() {
        return xun_type;
    }

    public void setXun_type(int xun_type) {
        this.xun_type = xun_type;
    }

    public int getXun_city() {
        return xun_city;
    }

    public void setXun_city(int xun_city) {
        this.xun_city = xun_city;
    }

    public int getXun_type_hot() {
        return xun_type_hot;
    }

    public void setXun_type_hot(int xun_type_hot) {
        this.xun_type_hot = xun_type_hot;
    }

    public int getXun_type_price() {
        return xun_type_price;
    }

    public void setXun_type_price(int xun_type_price) {
        this.xun_type_price = xun_type_price;
    }

    public int getXun_type_rebate() {
        return xun_type_rebate;
    }

    public void setXun_type_rebate(int xun_type_rebate) {
        this.xun_type_rebate = xun_type_rebate;
    }

    public int getXun_type_close() {
        return xun_type_close;
    }

    public void setXun_type_close(int xun_type_close) {
        this.xun_type_close = xun_type_close;
    }

    public int getXun_activity() {
        return xun_activity;
    }

    public void setXun_activity(int xun_activity) {
        this.xun_activity = xun_activity;
    }

    public int getMain_createBlog() {
        return main_createBlog;
    }

    public void setMain_createBlog(int main_createBlog) {
        this.main_createBlog = main_createBlog;
    }

    public int getCreateBlog_left() {
        return createBlog_left;
    }

    public void setCreateBlog_left(int createBlog_left) {
        this.createBlog_left = createBlog_left;
    }

    public int getCreateBlog_right() {
        return createBlog_right;
    }

    public void setCreateBlog_right(int createBlog_right) {
        this.createBlog_right = createBlog_right;
    }

    public int getCreateBlog_right_noreg() {
        return createBlog_right_noreg;
    }

    public void setCreateBlog_right_noreg(int createBlog_right_noreg) {
        this.createBlog_right_noreg = createBlog_right_noreg;
    }

    public int getCreateBlog_addImage() {
        return createBlog_addImage;
    }

    public void setCreateBlog_addImage(int createBlog_addImage) {
        this.createBlog_addImage = createBlog_addImage;
    }

    public int getCreateBlog_camera() {
        return createBlog_camera;
    }

    public void setCreateBlog_camera(int createBlog_camera) {
        this.createBlog_camera = createBlog_camera;
    }

    public int getCreateBlog_face() {
        return createBlog_face;
    }

    public void setCreateBlog_face(int createBlog_face) {
        this.createBlog_face = createBlog_face;
    }

    public int getCreateBlog_ok() {
        return createBlog_ok;
    }

    public void setCreateBlog_ok(int createBlog_ok) {
        this.createBlog_ok = createBlog_ok;
    }

    public int getMain_friendDetail() {
        return main_friendDetail;
    }

    public void setMain_friendDetail(int main_friendDetail) {
        this.main_friendDetail = main_friendDetail;
    }

    public int getFriendDetail_call() {
        return friendDetail_call;
    }

    public void setFriendDetail_call(int friendDetail_call) {
        this.friendDetail_call = friendDetail_call;
    }

    /**
     * Returns 2077, not 2076, unless a setter has changed it. The neighbouring call code is 2075.
     */
    public int getFriendDetail_cancelFriend() {
        return friendDetail_cancelFriend;
    }

    public void setFriendDetail_cancelFriend(int friendDetail_cancelFriend) {
        this.friendDetail_cancelFriend = friendDetail_cancelFriend;
    }

    public int getFriendDetail_contactHistory() {
        return friendDetail_contactHistory;
    }

    public void setFriendDetail_contactHistory(int friendDetail_contactHistory) {
        this.friendDetail_contactHistory = friendDetail_contactHistory;
    }

    public int getFriendDetail_left() {
        return friendDetail_left;
    }

    public void setFriendDetail_left(int friendDetail_left) {
        this.friendDetail_left = friendDetail_left;
    }

    public int getUserDetail_add() {
        return userDetail_add;
    }

    public void setUserDetail_add(int userDetail_add) {
        this.userDetail_add = userDetail_add;
    }

    public int getMainimage_middle() {
        return mainimage_middle;
    }

    public void setMainimage_middle(int mainimage_middle) {
        this.mainimage_middle = mainimage_middle;
    }

    public int getMainimage_large() {
        return mainimage_large;
    }

    public void setMainimage_large(int mainimage_large) {
        this.mainimage_large = mainimage_large;
    }

    public int getMainimage_large_save() {
        return mainimage_large_save;
    }

    public void setMainimage_large_save(int mainimage_large_save) {
        this.mainimage_large_save = mainimage_large_save;
    }

    public int getMain_blogDetail() {
        return main_blogDetail;
    }

    public void setMain_blogDetail(int main_blogDetail) {
        this.main_blogDetail = main_blogDetail;
    }

    public int getBlogDetail_face() {
        return blogDetail_face;
    }

    public void setBlogDetail_face(int blogDetail_face) {
        this.blogDetail_face = blogDetail_face;
    }

    public int getBlogDetail_phrase() {
        return blogDetail_phrase;
    }

    public void setBlogDetail_phrase(int blogDetail_phrase) {
        this.blogDetail_phrase = blogDetail_phrase;
    }

    public int getBlogDetail_comment() {
        return blogDetail_comment;
    }

    public void setBlogDetail_comment(int blogDetail_comment) {
        this.blogDetail_comment = blogDetail_comment;
    }

    public int getBlogDetail_collect() {
        return blogDetail_collect;
    }

    public void setBlogDetail_collect(int blogDetail_collect) {
        this.blogDetail_collect = blogDetail_collect;
    }

    public int getBlogDetail_share() {
        return blogDetail_share;
    }

    public void setBlogDetail_share(int blogDetail_share) {
        this.blogDetail_share = blogDetail_share;
    }

    public int getBlogDetail_report() {
        return blogDetail_report;
    }

    public void setBlogDetail_report(int blogDetail_report) {
        this.blogDetail_report = blogDetail_report;
    }

    /**
     * main_list_hot's accessors are placed after the blog-detail ones to match the late field
     * declaration. They behave like every other code accessor.
     */
    public int getMain_list_hot() {
    	return main_list_hot;
    }
    
    public void setMain_list_hot(int main_list_hot) {
    	this.main_list_hot = main_list_hot;
    }
    
    /**
     * Returns 2093 unless setMain_list_near has changed it. setUserFlow and the other methods in
     * this class never call it.
     */
    public int getMain_list_near() {
        return main_list_near;
    }
    
    public void setMain_list_near(int main_list_near) {
        this.main_list_near = main_list_near;
    }

}
