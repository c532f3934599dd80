/*
 * Launch activity of the DCloud host, which wires up permissions, the video-talk service and face
 * detection. onCreate asks for any missing camera, storage and audio permissions, then starts
 * MsgService (as a foreground service from Android O on). It binds to the service so the bound
 * MsgService reaches InterfaceManager, and finally initialises AlgManager. onResume hands this
 * activity to InterfaceManager as its context and, when both MsgService and VideoTalkActivity
 * instances exist, reshows the video screen using the target saved by
 * InterfaceManager.videoTalk_Connect. The static activity and context fields let the static
 * singlePower and openCamera request the camera permission and call the editor page's getImage,
 * with the grant result arriving in onRequestPermissionsResult.
 */
package com.talviria.Intelligence_App.wxapi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

import com.ali.face.AlgManager;
import com.talviria.Intelligence_App.AppInterface.InterfaceManager;
import com.talviria.videotalk.service.MsgService;
import com.talviria.videotalk.ui.activity.VideoTalkActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PandoraEntry {
    String TAG = "MainActivity";
    ServiceConnection connection;
    /**
     * The two request codes let onRequestPermissionsResult tell a single camera request apart from
     * the startup batch.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA=1;
    private static final int MY_PERMISSIONS_REQUEST_ALL=2;
    /**
     * Both are set in onCreate, so every static helper here depends on onCreate having run.
     */
    static Activity activity;
    static Context context;
    //创建权限集合
     static String[] permissions = {
             Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Cleared and refilled by each requestPower call, so it holds only the permissions not yet
     * granted.
     */
    static List<String> mPermissionList = new ArrayList<>();
    AlertDialog builder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MultiDex.install(this);

        // These must be assigned before requestPower, which reads both static fields.
        context = this.getApplicationContext();
        activity = this;
        requestPower();
        Log.e("hello","onCreate 00000000000000000000000000000000 ");


        // 启动并绑定 MsgService
        Log.d(TAG, "MsgService calling");

        // The same intent is both started and bound. Starting keeps the service alive after the
        // unbind in onDestroy, and binding delivers the binder.
        Intent i = new Intent(this, MsgService.class);
        Log.d(TAG, "MsgService startService");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        }else {
            startService(i);
        }
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                Log.d(TAG,"MsgService bindService onServiceConnected");
                // The binder must be a MsgService.Binder. Its service becomes InterfaceManager's
                // handle and gets the singleton as its message callback.
                InterfaceManager.setVideoTalkService(((MsgService.Binder)iBinder).getMsgService());
            }
            public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG,"MsgService bindService onServiceDisconnected");

            }
        };

        Log.d(TAG, "MsgService bindService");

        bindService(i, connection, Context.BIND_AUTO_CREATE);
        AlgManager.Init(activity);


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so videoTalk_Connect stores preferences through the current
        // activity.
        InterfaceManager.setContext(this);
        Log.e("hello","onResume 00000000000000000000000000000000 ");
        // Only reshows when both the service and a video screen instance exist. The values default
        // to "" if videoTalk_Connect never saved them.
        if (MsgService.getInstance() != null && VideoTalkActivity.getInstance() != null) {
            Log.e("hello","reShowVideoActivity 00000000000000000000000000000000 ");
            String sTargetId = SpUtils.getString(this, "sTargetId");
            String sName = SpUtils.getString(this, "sName");
            String sUrl = SpUtils.getString(this, "sUrl");

            MsgService.getInstance().reShowVideoActivity(true,sTargetId,sName,sUrl);
        }

        Log.e("hello","onResume  111111111111111111111111111111111 ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unbinds. The started service is not stopped here.
        unbindService(connection);
        Log.e("hello","MainActivity  onDestroy  2222222222222222222222222222222222222222222222222222222");
    }

    /**
     * Runs getImage in every page whose original URL contains "editorInfo.html". There is no
     * break, so all matching pages run it.
     */
    public static void openCamera() {
        ArrayList<IWebview> site= SDK.obtainAllIWebview();
        for(int i =0;i<site.size();i++){
            if(site.get(i).getOriginalUrl().contains("editorInfo.html")){
                site.get(i).evalJS("javascript:getImage()");

            }
        }
    }

    /**
     * Below Android M the permission was granted at install, so the camera is opened directly.
     */
    public static void singlePower() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and above, a missing camera grant triggers a request with code 1. The
            // camera then opens from onRequestPermissionsResult once the user grants it.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    !=PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);

            }else {
                openCamera();

            }
        } else {
            openCamera();
        }


    }

     /**
      * Requests only the permissions from the permissions array that are not yet granted. If all
      * are granted, no dialog appears.
      */
     public void requestPower() {
         mPermissionList.clear();
         //逐个判断你要的权限是否已经通过
         for (int i = 0; i < permissions.length; i++) {
             if (PermissionChecker.checkSelfPermission(context,permissions[i])    != PackageManager.PERMISSION_GRANTED) {
                 mPermissionList.add(permissions[i]);
             }
         }
         //只申请尚未授予的权限
         if (!mPermissionList.isEmpty()){
             String[] p = mPermissionList.toArray(new String[mPermissionList.size()]);
             ActivityCompat.requestPermissions(activity,p,MY_PERMISSIONS_REQUEST_ALL);
         }
    }




    /**
     * The dialog is built on the application context, and each button only shows a toast with the
     * clicked button's index.
     */
    private static void standardDialog() {
        AlertDialog.Builder mbuilder = new AlertDialog.Builder(context);//新建AlertDialog
        mbuilder.setTitle("这是标准的对话框");//设置对话框标题
        mbuilder.setMessage("确定要退出软件吗？");//设置对话框内容
        mbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "确定按钮：" + which, Toast.LENGTH_LONG).show();//底部显示

            }
        });
        mbuilder.setNegativeButton("取消" ,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "取消按钮：" + which, Toast.LENGTH_LONG).show();//底部显示

            }
        });

        mbuilder.create().show();//创建并显示对话框
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA){
            // grantResults can be empty when the request is interrupted, hence the length check
            // before reading index 0.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast("权限已申请");
                openCamera();
            } else {
                showToast("您拒绝权限");
            }
        }else if (requestCode==MY_PERMISSIONS_REQUEST_ALL){
            // For each denied permission, the toast appears only when Android says a rationale
            // should be shown. A permission denied with "don't ask again" passes silently.
            for(int i=0;i<grantResults.length;i++){

                    if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                        // 被拒绝且仍可再次申请时提示
                        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,permissions[i])){
                            showToast("权限未申请");
                        }
                    }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
