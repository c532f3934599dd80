/*
 * Keeps one long-lived TCP connection to the host:port given by the Mars host setting, opened on a
 * background thread by startSocket. A ReadThread reads incoming text, parses each chunk as JSON
 * and turns the server's method into a message for the Handler passed to startSocket. Meanwhile a
 * heartbeat Runnable on mHandler sends one urgent byte when nothing was sent for five seconds.
 * sendMsg, the heartbeat and the reader share the socket in mSocket and the sendTime stamp, and
 * stopSocket halts the heartbeat and reader, closes the socket and then notifies the handler.
 */
package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.os.Handler;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSocketManager {
	
	/**
	 * Always read through get(); a null reference or a cleared referent counts as no connection,
	 * so sends return false.
	 */
	private SoftReference<Socket> mSocket;
	private ReadThread mReadThread;
	
	private Handler handler;
	private static AnalyticsSocketManager socketManager;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that first
	 * calls getInstance, and the heartbeat runs there.
	 */
	private Handler	mHandler= new Handler();
	private static final long HEART_BEAT_RATE = 5 * 1000;//每隔5秒进行一次对长连接的心跳检测
	
	/**
	 * Set by both sendMsg and sendUrgentData, so any successful send postpones the next heartbeat.
	 */
	private long sendTime = 0L;// 上次发送消息的时间
	/**
	 * Stamped when the socket opens; the reader measures its 30-second end-of-stream cutoff from
	 * it.
	 */
	private long overdueTime = 0L;
	private Runnable heartBeatRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Example: a send at t=2s and a check at t=5s gives 3000 ms, so no heartbeat; the
			// check at t=10s gives 8000 ms and sends one.
			if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
				boolean isSuccess = sendUrgentData();// 发送一个心跳字节告诉服务器
				if(!isSuccess)
					AnalyticsControl.getInstance().closeSocket();//发送失败，socket连接有问题，关闭
			}
			mHandler.postDelayed(this, HEART_BEAT_RATE);// 无论是否发送，都继续下一次检测
		}
	};
	
	public static AnalyticsSocketManager getInstance()
	{
		if(socketManager == null)
			socketManager = new AnalyticsSocketManager();
		return socketManager;
	}
	
	/**
	 * 发送心跳包
	 *
	 * @return 发送成功返回true
	 */
	public boolean sendUrgentData(){
		boolean result = false;
		// With no socket, a closed socket or shut output it returns false without trying; a thrown
		// IOException is printed and also yields false, which the heartbeat treats as a broken
		// link.
		if(mSocket != null && mSocket.get()!=null) {
			Socket socket = mSocket.get();
			try {
				// 尝试发送1个字节的心跳包
				if (!socket.isClosed() && !socket.isOutputShutdown()) {
					socket.sendUrgentData(0xFF);//发送1个byte的紧急数据
					sendTime = System.currentTimeMillis();
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean sendMsg(String msg, Activity activity) {
		boolean result = false;
		// Without a network it returns false at once and leaves the socket untouched.
		if(DeviceUtils.isNetworkAvailable(activity) == false)
		 	return result;
		
		if(mSocket != null && mSocket.get()!=null){
			Socket socket = mSocket.get();
			try {
				if (!socket.isClosed() && !socket.isOutputShutdown()) {
					OutputStream outStream = socket.getOutputStream();
					// The message is followed by a backslash and the digit 0 and encoded with the
					// platform default charset.
					outStream.write((msg+"\\0").getBytes());
					outStream.flush();
					sendTime = System.currentTimeMillis();
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public void startSocket(Handler handler)
	{
		// Stored before the thread starts because parseJson and stopSocket send every code to this
		// handler.
		this.handler = handler;
		new InitSocketThread().start();
	}
	
	private void initSocket() {
		try {
			String marsHost = Configuration.getInstance().getMarsHost();
			// A value with no colon, or with an empty host part such as ":9000", returns here
			// before the heartbeat is scheduled.
			if(marsHost.contains(":") == false)
				return;
			String[] str_host = marsHost.split(":");
			if(BFDUtils.isEmpty(str_host[0]) 
					|| BFDUtils.isEmpty(str_host[1]))
				return;
			// A bad port number or a failed connect throws; the catch prints it and falls through,
			// so the heartbeat below is still scheduled.
			Socket socket = new Socket(str_host[0],Integer.parseInt(str_host[1]));
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			mSocket = new SoftReference<Socket>(socket);
			
			// Started only after mSocket is set, since the reader takes its socket from mSocket.
			mReadThread = new ReadThread();
			mReadThread.start();
			
			overdueTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
        //开启心跳检测
		mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
	}
	
	protected void stop()
	{
		// The reader sees its flag only between reads, so release alone does not end a read that
		// is blocked.
		mHandler.removeCallbacks(heartBeatRunnable);
        if (mReadThread != null) {
			mReadThread.release();

		}
	}
	
	/** 
	 * 释放之前的Socket 
	 */  
	private void releaseLastSocket(SoftReference<Socket> mSocket) {
		try {
			// Closing the socket also makes a read blocked in ReadThread throw, which ends that
			// thread.
			if (null != mSocket) {
				Socket sk = mSocket.get();
				if (null != sk && !sk.isClosed()) {
					sk.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void restart() {
		// Runs the heartbeat at once instead of after five seconds.
		mHandler.post(heartBeatRunnable);
        if (mReadThread != null && mReadThread.isAlive()) {
	        // A live reader just gets its flag set again; otherwise a new reader starts on the
	        // socket still held in mSocket.
	        mReadThread.isStart = true;
        }else{
	        mReadThread = new ReadThread();
	        mReadThread.start();
        }        
	}

	/**
	 * 关闭SDK关闭socket连接
	 */
	public void stopSocket()
	{
		AnalyticsControl.getInstance().isCloseSocket = true;	
		AnalyticsControl.getInstance().isConnect = false;
		stop();
		releaseLastSocket(mSocket);
		// START_THREAD reaches the handler only after the socket has been closed.
		handler.sendEmptyMessage(AnalyticsControl.START_THREAD);
	}
	
	class InitSocketThread extends Thread {

        @Override
        public void run() {
            initSocket();
        }
    }
	
	class ReadThread extends Thread {

		private volatile boolean isStart = true;
		
		public void release()
		{
			isStart = false;
		}
		@Override
		public void run() {
			try {
				// Taken once at start, so a later socket placed in mSocket is not read by this
				// thread.
				Socket socket = mSocket.get();
				InputStream inSocket = socket.getInputStream();
				byte[] buf = new byte[4096];
				int len;
				while(isStart && !socket.isClosed() && !socket.isInputShutdown())
				{
					len = inSocket.read(buf);
					if(len != -1)// 消息的读取
					{
						// Each chunk is decoded with the default charset and parsed as one whole
						// message.
						String msg = new String(buf,0,len);
						if(Configuration.getInstance().getDebugMode())
							BFDLog.d(msg);
						parseJson(msg);//解析最新消息
					}else {
						// End of stream: if the connection was never accepted and 30000 ms have
						// passed since opening, e.g. opened at t=0 and ended at t=31s, closeSocket
						// is called.
						if(AnalyticsControl.getInstance().isConnect == false){
							if((System.currentTimeMillis() - overdueTime) >= 30000)
								AnalyticsControl.getInstance().closeSocket();
						}
					}
					
				}
				
			} catch (Exception e) {
				// Any exception, including one from a closed socket, ends the reader with only a
				// printed trace.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps the server "method" to handler codes: accept_connection ACCEPT_CONNETION,
	 * deny_connection DENY_CONNETION, configuration GET_CONFIGRATION, close CLOSE_SOCKET.
	 * "response" and unknown methods send nothing. Bad JSON or a
	 * missing "method" is printed and ignored.
	 */
	public void parseJson(String json)
	{
	    try {
	    	JSONObject message = new JSONObject(json);
	        String method = message.getString("method");
	        if(method.equals("response")){
	        	JSONObject data = message.getJSONObject("data");
	        	int code = data.getInt("code");
	        }else if(method.equals("accept_connection")){
	        	handler.sendEmptyMessage(AnalyticsControl.ACCEPT_CONNETION);
	        }else if(method.equals("deny_connection")){
	        	handler.sendEmptyMessage(AnalyticsControl.DENY_CONNETION);
	        }else if(method.equals("configuration")){
	        	handler.sendEmptyMessage(AnalyticsControl.GET_CONFIGRATION);
	        }else if(method.equals("close")){
	            handler.sendEmptyMessage(AnalyticsControl.CLOSE_SOCKET);
	        }	        
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	}
}
