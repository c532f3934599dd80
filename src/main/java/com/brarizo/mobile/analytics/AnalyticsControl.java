/*
 * Scans the current activity's window for views that can be clicked, keeps a session open with a
 * remote tool that receives screenshots and view lists, and reports clicks on configured views.
 * Two handlers split the work. mHandler runs on the looper of the thread that first calls
 * getInstance: each message it handles rescans the view tree, rebinds click delegates and passes
 * an UploadType to the background handler. The background handler, created by startMars, handles
 * shake detection, the socket and uploads. Layout changes, list scroll-idle events and a 3-second
 * timer started after a connection is accepted all trigger rescans.
 */
package com.brarizo.mobile.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.datatype.UploadType;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.MarsJsonUtil;
import com.brarizo.mobile.utils.ScreemShotUtils;
import com.brarizo.mobile.utils.ShakeListenerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class AnalyticsControl implements AbsListView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Message codes shared by both handlers; the background handler switches on them in startMars,
	 * while mHandler only forwards LOOP_LISTENER, FIRST_SEND and NORMAL.
	 */
	public static final int SHAKE_SUCCESS = 10;
	public static final int SEND_MESSAGE = 20;
	public static final int START_THREAD = 30;
	public static final int ACCEPT_CONNETION = 40;
	public static final int DENY_CONNETION = 50;
	public static final int LOOP_LISTENER = 60;
	public static final int LOOP_START_SCREEM = 70;
	public static final int FIRST_SEND = 80;

	public static final int GET_CONFIGRATION = 100;
	public static final int CLOSE_SOCKET = 110;

	/**
	 * mHandler turns NORMAL into SEND_MESSAGE; messages sent with what 0 (layout and scroll-idle)
	 * fall to default, so they only rescan and rebind.
	 */
	public  static final int NORMAL=1000;
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static AnalyticsControl analyticsControl;
	/**
	 * Gates every mHandler message; set by either start method and not cleared in this class.
	 */
	private boolean isStartMars;
	private Context context;
	private ShakeListenerUtils shakeUtils;
	private SensorManager mSensorManager; 
	/**
	 * Set true on ACCEPT_CONNETION; while true, uploads go out every cycle and clicks go to the
	 * socket instead of BfdAgent.
	 */
	public boolean isConnect;
	/**
	 * Starts true so the first SHAKE_SUCCESS opens a socket; cleared once it is opened, and set
	 * again when a first send has no screenshot.
	 */
	public boolean isCloseSocket = true;
	Handler handler;//子线程handler
	private HandlerThread mHandlerThread;
	View rootView;
	public Activity activity;
	/**
	 * Hash of the last uploaded screenshot; the timer and FIRST_SEND reset it to "" so the next
	 * screenshot always differs and is uploaded.
	 */
	private String lastMd5 = "";
	/**
	 * Orientation taken when the scan begins; getSendDataType compares it with the current
	 * orientation to drop data if the screen rotated mid-scan.
	 */
	private boolean isPortrait;

	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(!isStartMars){
				return;
			}
			
			// Read before scanning, so that getSendDataType can later detect a rotation.
			isPortrait = getOrientation();
			//解析界面所有子view
			getAllChildViews();
			// bindClick works on the list that getAllChildViews just rebuilt, so this order
			// matters.
			bindClick();
			

			// handler is null until startMars runs, so with only startMarsConfig, views are
			// scanned and bound but nothing is sent.
			if (handler == null) {
				return;
			}
			Message message = null;
			switch (msg.what) {

			case LOOP_LISTENER:
				message = handler.obtainMessage(LOOP_START_SCREEM, getSendDataType(false, true));
				break;
			case FIRST_SEND:
				message = handler.obtainMessage(FIRST_SEND, getSendDataType(true, true));
				break;
			case NORMAL:
				message = handler.obtainMessage(SEND_MESSAGE, getSendDataType(false, true));
				break;
			default:
				break;
			}

			if (message != null) {
				// 发送消息
				handler.sendMessage(message);
			}
		}

		// Returns an empty UploadType while the app is in the background or the screen is locked;
		// otherwise fills in views and a screenshot when connected or on a first send.
		private UploadType getSendDataType(boolean isFirstSend, boolean needData) {
			UploadType type = new UploadType();
			// 是否后台运行或者关闭手机
			if (ScreemShotUtils.isBackground(context) || ScreemShotUtils.isClockScreem(context)) {
				return type;
			}
			
			if ((isConnect && needData) || (isFirstSend && needData)) {
				// If activity is null, getOrientation returns !isPortrait, so this test fails and
				// no data is attached.
				if(isPortrait ==getOrientation())
				{
					type.list.addAll(list);
				}
				if(isPortrait ==getOrientation())
				{
					type.bitmap = ScreemShotUtils.takeScreenShot(activity);
				}
			}
	
			return type;
		}
	};
	List<ConfigView> currentConfigViews = new ArrayList<ConfigView>();

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static AnalyticsControl getInstance() {
		if (analyticsControl == null) {
			analyticsControl = new AnalyticsControl();
		}
		return analyticsControl;
	}

	
	  /**
	   * Portrait gives true, landscape gives false, and any other orientation value gives true.
	   */
	  protected boolean getOrientation() {
		  if(activity!=null&&activity.getResources()!=null){
		    if (activity.getResources().getConfiguration().orientation  == android.content.res.Configuration.ORIENTATION_PORTRAIT) {  
		         return true;
		    }
		    return activity.getResources().getConfiguration().orientation  != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		    }
		return !isPortrait;
	  }

	
	/**
	 * 只获取配置文件
	 * 
	 * @param context
	 */
	public void startMarsConfig(Context context)
	{
		// Unlike startMars, this creates no background handler, so only config matching and click
		// reporting run.
		isStartMars = true;
		this.context = context;
		// Loads the overflow-button class once, so the scan can treat it as clickable.
		initActionOverflowMenuButton();
		// 绑定收发handler
		ListenerControl.getInstance().bindHandler(mHandler);
	}
	/**
	 * 开始Mars分析
	 * 
	 * @param context
	 */
	public void startMars(Context context) {
		isStartMars = true;
		this.context = context;
		// 初始化 mars handler
		mHandlerThread = new HandlerThread("listener_thread");
		mHandlerThread.start();
		handler = new Handler(mHandlerThread.getLooper()) {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				UploadType obj  = null;
				if (msg.obj != null) {
					obj = (UploadType) msg.obj;
				}
				switch (msg.what) {

				case GET_CONFIGRATION:
					// Handled here, although shown code never sends GET_CONFIGRATION.
					MarsConfig.getMarsConfig(context);
					break;
				case START_THREAD:
					startShake();// 开始摇一摇监听
					break;
				case ACCEPT_CONNETION:
					// Must vibrate before stopShake, because stopShake sets shakeUtils to null.
					shakeUtils.startVibrator();
					isConnect = true;
					stopShake();
					startScreemShot();
					break;
				case DENY_CONNETION:
					closeSocket();
					break;
				case LOOP_START_SCREEM: // 获取手机截屏
					updateScreemShot(obj, false);
					break;
				case FIRST_SEND: // 获取手机截屏
					// A null bitmap means getSendDataType found the app in the background or
					// locked, so isCloseSocket is reset to let a later shake start over.
					lastMd5 = "";
					if(obj.bitmap==null)
					{
						isCloseSocket = true;						
					}
					updateScreemShot(obj, true);
					break;
				case SEND_MESSAGE: // 获取手机截屏
					updateScreemShot(obj, false);
					break;

				case CLOSE_SOCKET:
					closeSocket();

					break;
				case SHAKE_SUCCESS:
					// 开始socket连接
					if (!isConnect && isCloseSocket) {
						AnalyticsSocketManager.getInstance().startSocket(this);
						isCloseSocket = false;
						// Asks the main thread to scan views and build the first payload, which
						// comes back as FIRST_SEND.
						mHandler.sendEmptyMessage(FIRST_SEND);
					}
					break;
				default:
					break;
				}
			};
		};
		// 开始线程
		handler.sendEmptyMessage(START_THREAD);
	}

	  /**
	   * Cancels the timer before stopping the socket and sets both fields to null, so
	   * startScreemShot can build a new timer after the next accepted connection.
	   */
	  public void closeSocket()
	 {
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		if(timerTask!=null)
		{
			timerTask.cancel();
			timerTask=null;
		}
		AnalyticsSocketManager.getInstance().stopSocket();
	 }



	/**
	 * 停止摇一摇监听
	 */
	protected void stopShake() {
		// Clearing both fields lets a later startShake register a fresh listener.
		if (shakeUtils != null && mSensorManager != null) {
			mSensorManager.unregisterListener(shakeUtils);// 取消摇一摇的监听事件
			shakeUtils = null;
			mSensorManager = null;
		}
	}

	/**
	 * 开始摇一摇监听
	 */
	private void startShake() {
		// 如果摇一摇工具类不为空，说明已经注册，不需要在注册
		if (shakeUtils != null && mSensorManager != null) {
		} else {
			// The shake listener gets the background handler, so its messages are handled on that
			// thread.
			shakeUtils = new ShakeListenerUtils(context, handler);
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(shakeUtils, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Replaces currentConfigViews with the configs whose class name equals the activity's simple
	 * name; for example, an activity class MainActivity keeps only the entries whose
	 * cur_class_name is "MainActivity".
	 */
	private void getCurrentMarsView( Activity activity,List<ConfigView> list) {
		if(activity==null){
			return;
		}
		String cur_class_name =activity.getClass().getSimpleName();
		    currentConfigViews.clear();
            int size =list.size();
            for(int i = 0;i<size;i++)
            {
              ConfigView view = list.get(i);
              if(cur_class_name.equals(view.getCur_class_name()))
              {
            	  currentConfigViews.add(view);
              }
            }
	}

	Timer timer=null;
	TimerTask timerTask=null;

	/**
	 * 点击事件触发
	 */
	public void triggerClick(View view, ConfigView configView,ClickViewType type) {
		// When connected, every bound click is sent to the tool as "simulate_click" whatever
		// take_effect says; otherwise it becomes a BfdAgent "MarsEvent" only if take_effect is
		// true.
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("触发了点击事件---");
		}
		if(isConnect){
		  AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getSimulateStrig(activity,configView,"simulate_click",type), activity);
		}else
		{
			
			//这里需要校验take_effect
			if(configView.getTake_effect()){
			HashMap<String, Object> map = MarsJsonUtil.getMarsParams(activity,configView,type);
		    BfdAgent.userAction(activity, "MarsEvent", map);
			}
		}
	}

	/**
	 * 开始定时截图
	 */
	private void startScreemShot() {
		// The guard keeps a single timer running across repeated ACCEPT_CONNETION messages.
		if(timer==null&&timerTask==null)
		{
			  timer = new Timer();
		        timerTask = new TimerTask() {

		            @Override
		            public void run() {
		            	// Clearing the hash on each tick makes the upload happen even if the
		            	// screen has not changed.
		            	lastMd5 = "";
		            	mHandler.sendEmptyMessage(LOOP_LISTENER);		            }

		        };

		        // Fires at once and then every 3000 ms on the Timer's own thread, which is why it
		        // only posts to mHandler.
		        timer.schedule(timerTask, 0, 3000);
		}
	
	}

	/**
	 * 更新截图
	 */
	public void updateScreemShot(final UploadType uploadType, final boolean isFirstSendData) {
		// Posted to the background handler, so it runs after the message being handled when called
		// from that handler.
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Without a bitmap, or when neither a first send nor connected, only a heartbeat
				// is sent.
				if ((isFirstSendData && uploadType.bitmap!=null) || (isConnect && uploadType.bitmap!=null)) {
					
					 String imageString = ScreemShotUtils.bitmaptoString(uploadType.bitmap); 
					String md5 = ScreemShotUtils.stringToMD5(imageString);
					
					// An identical screenshot hash skips the upload and sends a heartbeat instead.
					if (!lastMd5.equals(md5)) {
						// 上传数据
						if (upLoad(imageString, isFirstSendData,uploadType.list)) {
							lastMd5 = md5;
							if (Configuration.getInstance().getDebugMode()) {
								BFDLog.e(md5);
							}
						}else
						{
							AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"), activity);
						}
					} else {//防止服务端断开连接
						AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"), activity);
					}

				} else {//防止服务端断开连接
					AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"), activity);
				}
				// Clears the list and recycles the bitmap after every cycle, so this UploadType
				// must not be used again.
				uploadType.list.clear();
				if (uploadType.bitmap != null) {
					uploadType.bitmap.recycle();
					System.gc();
				}
			}
		});
	}

	/**
	 * 上传数据
	 * 
	 * @param imageString
	 *            base64图片数据
	 */
	public boolean upLoad(String imageString, boolean isFirstSendData,List<ClickViewType>list) {

		// Refuses uploads outside a first send or a live connection.
		if (!isFirstSendData && !isConnect) {
			return false;
		}
		// An empty view list sends nothing and returns false, which leads the caller to send a
		// heartbeat.
		if (list.size() == 0) {
			return false;
		}
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("上传数据----->" + System.currentTimeMillis());
		}
		
		return AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getJsonStrig(activity, list,"phone_connection", imageString, isFirstSendData), activity);
	}

	
	  
	/**
	 * Result of the latest scan; each rescan replaces it with a new list, which click lookup and
	 * bindClick then read.
	 */
	List<ClickViewType> list = new ArrayList<ClickViewType>();
	
    private int statusBarHeight;
	/**
	 * Detaches from the previous root first, so this object is registered only once as a layout
	 * listener.
	 */
	public  void getAllChildViews()
	{
		if(rootView!=null)
		{
			removeOnGlobalLayoutListener(rootView);
		}
		list.clear();
		if(activity==null||activity.getWindow()==null){
			return;
		}
		rootView = activity.getWindow().getDecorView().getRootView();
		// Subtracted from every y so that coordinates are relative to the area below the status
		// bar.
		statusBarHeight = ScreemShotUtils.getStatusBar(activity);
		// The root's own top (0) and height form the first clipping window for children.
		list = getAllChildViews(rootView, new ArrayList<String>(),
				new ArrayList<Integer>(), 0,rootView.getHeight());
		
		
		// Every later layout pass calls onGlobalLayout, which triggers a rescan that removes and
		// re-adds this listener.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@SuppressWarnings("deprecation")
	private void removeOnGlobalLayoutListener(View v) {
	    // Before API 16 only the older method name exists.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    } else {
	        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    }
	}
	
	@Override
	public void onGlobalLayout() {
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("view has changed ");
		}
		// A message with what 0 rescans and rebinds without sending an upload.
		Message message = mHandler.obtainMessage();
		mHandler.sendMessage(message);
	}

	/**
	 * Walks the tree depth first, passing each child copies of its ancestors' class-name path and
	 * index lists plus the clipped y and height of its parent.
	 */
	public List<ClickViewType> getAllChildViews(View view,
			List<String> elementPath, List<Integer> elementIndex,int element_y,int mheight) {
		
		List<ClickViewType>  returnList = new  ArrayList<ClickViewType>();
		// A leaf returns nothing here; whether the leaf itself counts is decided by its parent's
		// loop.
		if (!(view instanceof ViewGroup))// 判断是不是viewgroup

		{
			return returnList;
		}
		ViewGroup viewGroup = (ViewGroup) view;
		
		// List views get this object as scroll listener so that scroll-idle triggers a rescan; any
		// previous listener is read by reflection and saved once, to forward calls to.
		boolean isTable = viewGroup  instanceof AbsListView;
		// For a DrawerLayout whose last child is shown, the loop starts at that last child and
		// skips the others.
		int start  = 0;
		if(isTable){
			
			AbsListView absl = (AbsListView) viewGroup;
			
			//重新设置监听
			AbsListView.OnScrollListener onScrollListener = getOnScrollListener(absl);
			if(onScrollListener!=null&&!(onScrollListener  instanceof AnalyticsControl)
					&&!listener_map.containsKey(absl)){
				listener_map.put(absl, onScrollListener);
			}
			
		
		   ((AbsListView) viewGroup).setOnScrollListener(this);
		}else if(viewGroup.getClass().getSimpleName().equals("DrawerLayout")&&viewGroup.getChildCount()>0
				&&viewGroup.getChildAt(viewGroup.getChildCount()-1).isShown())
		{
			//只添加最后的视图
			 start =  viewGroup.getChildCount()-1;
		}
		for (int i = start; i < viewGroup.getChildCount(); i++) {
			View nextChild = viewGroup.getChildAt(i);
			// A hidden child is skipped together with its whole subtree.
			if(!nextChild.isShown())
			{//不可见就不添加
				continue;
			}
			ClickViewType type = new ClickViewType();
			type.view = nextChild;
			type.index = i;
			int[] location = new int[2];
			nextChild.getLocationOnScreen(location);
			//statusBarHeight
			type.element_x =location[0];
			type.element_y =location[1]-statusBarHeight;
			type.element_width = nextChild.getWidth();
			type.element_height = nextChild.getHeight();
			type.element_visible = nextChild.isShown();
			type.element_alpha = nextChild.getAlpha();
		
			type.element_path.addAll(elementPath); 
			type.element_index.addAll(elementIndex);
			// Inserting at elementPath.size() places the class name at the end of the copied path.
			type.element_path.add(elementPath.size(), nextChild.getClass().getSimpleName());
			// Children of a SwipeRefreshLayout, and list views themselves, get no index entry, so
			// the index list can be shorter than the path.
			if(!viewGroup.getClass().getSimpleName().equals("SwipeRefreshLayout")&&!(nextChild instanceof AbsListView))
			{
				type.element_index.add(elementIndex.size(), i);
			}
			// The id depends on path, position, class and content description, so the same view in
			// the same place hashes to the same id on every scan.
			type.element_id = getId(nextChild,type.element_path,type.element_index);
			// 裁剪到父视图可见区域
			if(type.element_y<element_y){
				type.element_height -=Math.abs(type.element_y-element_y);
				type.element_y= element_y;
			}
			if(type.element_y+type.element_height>element_y+mheight)
			{
				type.element_height -= Math.abs(type.element_y+type.element_height-element_y-mheight);
			}
			
			// Children of a list view count only if the list has an item click listener.
			if(isTable){
				AbsListView absl = (AbsListView) viewGroup;
				absl.destroyDrawingCache();
				if(absl.getOnItemClickListener()!=null){
					returnList.add(type);
				}
				
			}else if(nextChild instanceof CompoundButton||nextChild instanceof EditText){
				returnList.add(type);
			} 
			else if(viewGroup instanceof TabWidget){
				returnList.add(type);
			}
			else if(isActionOverflowMenuButton(nextChild)){//ActionMenuPresenter$OverflowMenuButton
				returnList.add(type);
			}
			
			else if (nextChild instanceof View  ){
				if(nextChild instanceof ImageView ){
					nextChild.destroyDrawingCache();
				}
				
				// Any other view counts only if a click listener is set on it.
				if(nextChild.hasOnClickListeners())//是否绑定点击事件
				{
					
					returnList.add(type);
				}
				
			}
			
			// Recurses into every shown child, whether or not it was added, using the child's
			// clipped bounds as the new window.
			returnList.addAll(getAllChildViews(nextChild,type.element_path,type.element_index,type.element_y,type.element_height));
		}
		return returnList;
	}

	Class actionMenuClass = null;
	/**
	 * Returns false until the class has been loaded.
	 */
	private boolean isActionOverflowMenuButton(View nextChild) {
		if(actionMenuClass==null)
		{
			return false;
		}
		return actionMenuClass.isInstance(nextChild);
	}
	/**
	 * If the class is missing, the field stays null and the lookup is tried again on the next
	 * startMarsConfig.
	 */
	private void initActionOverflowMenuButton() {
		try {
			if(actionMenuClass==null)
				actionMenuClass = Class.forName("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the private listener field; any reflection failure returns null, and then no previous
	 * listener is forwarded to.
	 */
	private AbsListView.OnScrollListener getOnScrollListener(AbsListView absl)
	{
		try {
			Field declaredField = AbsListView.class.getDeclaredField("mOnScrollListener");
			declaredField.setAccessible(true);
			Object fieldValue = declaredField.get(absl);
			if (fieldValue == null) {
				return null;
			 }else{
				return (AbsListView.OnScrollListener)fieldValue;
		     }
					
		} catch (Exception e) {
			e.printStackTrace();
		
		}
		return null;
	}

	/**
	 * Builds "id|activity class|view class|" plus the path and a content description, then hashes
	 * it; for path [LinearLayout, Button] with index [0, 2], the path part is
	 * "LinearLayout0|Button2|", and entries past the end of the index list contribute only their
	 * name.
	 */
	private String getId(View nextChild,List<String> element_path,List<Integer> element_index)
	{
		StringBuffer sbId= new StringBuffer();
		sbId.append(nextChild.getId()+"|");//id
		sbId.append(activity.getClass().getName()+"|");//类名
		sbId.append(nextChild.getClass().getName()+"|");//自己的
		//addpath
		StringBuffer sbPath = new StringBuffer();
		for(int i = 0;i< element_path.size();i++)
		{
			if(i<element_index.size())
			{
				sbPath.append(element_path.get(i)+element_index.get(i)+"|");
			}else{
			sbPath.append(element_path.get(i)+"|");
			}
		}
		sbId.append(sbPath.toString()+"|");
		String contentDec = nextChild.getContentDescription()==null?"":nextChild.getContentDescription().toString();//内部内容
		sbId.append(contentDec);
		return ScreemShotUtils.stringToMD5(sbId.toString());
	}
	
	/**
	 * Maps each list view to the scroll listener it had before this object replaced it.
	 */
	HashMap<AbsListView,AbsListView.OnScrollListener> listener_map = new HashMap<AbsListView, AbsListView.OnScrollListener>();
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwards first, so the app's own scrolling behaviour still works.
		if(listener_map.get(view)!=null){
			listener_map.get(view).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(listener_map.get(view)!=null){
			listener_map.get(view).onScrollStateChanged(view, scrollState);
		}
		switch (scrollState) {
		// 正在滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			break;
		// 滚动停止时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (Configuration.getInstance().getDebugMode()) {
				BFDLog.e("scroll finish");
			}
			// When scrolling stops, the rows on screen have changed, so a rescan with what 0 is
			// queued.
			Message message = mHandler.obtainMessage();
			mHandler.sendMessage(message);
			break;
		default:
			break;
		}

	}


	/**
	 * Does nothing until ListenerControl holds configs; then puts one shared delegate on every
	 * scanned view and keeps any other delegate it finds, so calls can be chained to it.
	 */
	protected void bindClick() {

		if(ListenerControl.getInstance().getList().size()==0)
		{
			return;
		}
		 int size = list.size();
		for(int i = 0;i< size;i++)
		{
			View view= list.get(i).view;
		      View.AccessibilityDelegate accessibilityDelegate = getViewAccessibilityDelegate(view);
			//防止直接重新设置覆盖其他事件，如果原事件不为空，就回调原事件
			if(accessibilityDelegate!=null)
			{
				if(accessibilityDelegate  instanceof TriggerAccessibilityDelegate)
				{
					// A view already carrying a TriggerAccessibilityDelegate makes that instance
					// the shared one, so it is not saved in map and chained to itself.
					newDelegate = (TriggerAccessibilityDelegate) accessibilityDelegate;
				}else{
					map.put(view, accessibilityDelegate);
				}
			}
			view.setAccessibilityDelegate(newDelegate);
		}
		
		//获得当前页所有事件
		getCurrentMarsView(activity,ListenerControl.getInstance().getList());
	}
	HashMap<View, View.AccessibilityDelegate> map = new HashMap<View, View.AccessibilityDelegate>();
	TriggerAccessibilityDelegate newDelegate = new TriggerAccessibilityDelegate();

	/**
	 * Looks the method up by reflection; if it is missing or cannot be invoked, the result is null
	 * and nothing gets chained.
	 */
	public View.AccessibilityDelegate getViewAccessibilityDelegate(View v){  
        View.AccessibilityDelegate delegate = null;  
        Method mtd;  
        try {  
            //get the view's getAccessibilityDelegate method, ignore if there is no such method  
            mtd = v.getClass().getMethod("getAccessibilityDelegate");  
            //if this method is found, invoke it and get the view's AccessibilityDelegate  
            delegate = (View.AccessibilityDelegate) mtd.invoke(v);  
        } catch (NoSuchMethodException e) {  
            //if NoSuchMethodException & InvocationTargetException & IllegalAccessException are catched, return null  
            return delegate;  
        }catch (IllegalAccessException e) {  
            return delegate;  
        }catch(InvocationTargetException e){  
            return delegate;  
        }  
        return delegate;  
    }  
	
	
	
	 /**
	  * Calls the default handling first, then any saved delegate unless its class name contains a
	  * certain package prefix, and on a click it looks up the host's element_id and reports the
	  * first config with that id.
	  */
	 class TriggerAccessibilityDelegate extends View.AccessibilityDelegate {

		@Override
		public void sendAccessibilityEvent(View host, int eventType) {

			super.sendAccessibilityEvent(host, eventType);
			if(map.containsKey(host)&&map.get(host)!=null&&!map.get(host).getClass().getName().contains("com.tendcloud.tenddata")){
				map.get(host).sendAccessibilityEvent(host, eventType);
			}
			switch (eventType) {
			case AccessibilityEvent.TYPE_VIEW_FOCUSED:
				
				break;
			case AccessibilityEvent.TYPE_VIEW_SELECTED:
				
				break;

			case AccessibilityEvent.TYPE_VIEW_CLICKED:
				
				String view_id = "";
				ClickViewType clickViewType = null;
				for (int i = 0; i < list.size(); i++) {
					clickViewType = list.get(i);
					if (host ==  clickViewType.view) {
						view_id = clickViewType.element_id;
						break;

					}
				}
				// view_id stays "" when the host is not in the latest scan, for example after a
				// rescan has replaced list.
				if (view_id.equals("")||clickViewType==null) {
					return;
				}
				for (int i = 0; i < currentConfigViews.size(); i++) {
					ConfigView configView = currentConfigViews.get(i);
					if (view_id.equals(configView.getId())) {
						triggerClick(host, configView,clickViewType);
						break;
					}
				}
				break;

			default:
				break;
			}
			
		}
	}

	//生命周期监听
	public void activityListener(Context context) {
		  // From API 14 on, lifecycle callbacks are registered by reflection; older versions fall
		  // back to proxying the activity manager.
		  if (Build.VERSION.SDK_INT
                  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
              try {  
                  final Application app;  
                  if (context instanceof Activity) {  
                      app = ((Activity) context).getApplication();  
                  } else if (context instanceof Application) {  
                      app = (Application) context;  
                  } else {  
                      app = null;  
                  }  
                  if (null == app) {  
                      return;  
                  }  
                  Class  activityLifecycleCallbacksClass=Class.forName("android.app.Application$ActivityLifecycleCallbacks"); 
                  Method methodReg = app.getClass().getMethod("registerActivityLifecycleCallbacks", activityLifecycleCallbacksClass);  
                  final AnalyticsActivityLifeCycle lifeCycle = new AnalyticsActivityLifeCycle();  
              
                  // Any failure in the reflective registration is swallowed, leaving no lifecycle
                  // listener.
                  methodReg.invoke(app, lifeCycle);  
              } catch (Throwable ignored) { 

              }  
          }else
          {
        	  try {
				managerNative();
			} catch (Throwable e) {
				e.printStackTrace();
			}
          }
	}
	 
	 /**
	  * Replaces the instance held by the framework's default activity-manager singleton with a
	  * dynamic proxy implementing IActivityManager that hands each call to
	  * AnalyticsManagerHandler, which forwards it to the real instance.
	  */
	 public static void managerNative() throws Throwable{
		    Class<?> forName = Class.forName("android.app.ActivityManagerNative");
		    Field field = forName.getDeclaredField("gDefault");
		    field.setAccessible(true);
		    Object gdefault = field.get(null);
		    
		    Field singleton = Class.forName("android.util.Singleton").getDeclaredField("mInstance");
		    singleton.setAccessible(true);
		   //获取到了系统的方法
		    Object iActivityInstance = singleton.get(gdefault);
		   //动态代理 

		    Class<?> iActivityManager = Class.forName("android.app.IActivityManager");
		    Object newProxyInstance = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
		    		new Class[]{iActivityManager}, new AnalyticsManagerHandler(iActivityInstance));
		    singleton.set(gdefault, newProxyInstance);
	   }
	
 
	
	/**
	 * Returns the live list; a rescan replaces the field, so a list that was returned earlier
	 * stops being updated.
	 */
	public  List<ClickViewType> getCurrentCLickViewList(){
		return list;
	}

}
