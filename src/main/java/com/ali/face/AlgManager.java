/*
 * Keeps one shared SecurityBody in a static field. Init must run first to create it.
 * StartSecurityBodyDet then hands rzType and token to it, and only logs if Init was never called.
 */
package com.ali.face;

import android.content.Context;
import android.util.Log;

import com.alibaba.security.biometrics.util.LogUtil;

public class AlgManager
{
    private static SecurityBody m_SecurityBody;

    public static void Init(Context mContext) {
        Log.d(LogUtil.TAG, "初始化1" +mContext);

        // Each call replaces the shared instance and runs RPSDK initialization again through the
        // constructor.
        m_SecurityBody = new SecurityBody(mContext);
        Log.d(LogUtil.TAG, "初始化" +m_SecurityBody);

    }

    public static void StartSecurityBodyDet(String rzType ,String token)
    {
        Log.d(LogUtil.TAG, "enen啦啦啦啦啦啦啦" +m_SecurityBody);
        if (m_SecurityBody!=null)
        {
            Log.d(LogUtil.TAG, "haha啦啦啦啦啦啦啦");
            m_SecurityBody.Start(rzType,token);
        }
    }
}
