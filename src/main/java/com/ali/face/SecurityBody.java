/*
 * Starts an RPSDK verification with a caller-supplied token and acts on the audit result. On a
 * pass, it finds the open webviews whose original URL contains the page tied to rzType and calls
 * that page's authPass JavaScript function. On a failed or unfinished audit, it shows a short
 * toast instead. The constructor initializes RPSDK with the given context, so an instance must
 * exist before Start is called. The same context is reused for the toasts.
 */
package com.ali.face;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.security.biometrics.util.LogUtil;
import com.alibaba.security.rp.RPSDK;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;

public class SecurityBody
{
    private Context m_Context;
    private int FAIL_EXIT = -1;
    private int FAIL_TOEKN = 3001;
    private int FAIL_NAME = 3101;
    private int FAIL_CRAD = 3102;
    private int FAIL_ID = 3103;
    private int FAIL_REAPEAT = 3104;
    private int FAIL_PINFAN = 3204;

    public SecurityBody(Context mContext)
    {
        m_Context = mContext;
        RPSDK.initialize(mContext);
    }


    public void Start(final String rzType,String token)
    {

        Log.d(LogUtil.TAG, "lala:啦啦啦啦啦啦啦"+"ssss"+rzType);

        // The listener runs when RPSDK reports an outcome; rzType is final so the anonymous
        // listener can read it.
        RPSDK.start(token, m_Context, new RPSDK.RPCompletedListener() {

            @Override
            public void onAuditResult(RPSDK.AUDIT audit, String s) {
                Log.d(LogUtil.TAG, "lala1:"+audit+"   "+s);
                if(audit == RPSDK.AUDIT.AUDIT_PASS){
                    ArrayList<IWebview> list = SDK.obtainAllIWebview();
                        // Every webview is checked, so each matching page receives authPass, not
                        // just the first; an rzType other than manual or automatic matches none.
                        for (int i=0;i<list.size();i++) {
                            //手动规则体检认证成功
                            if(rzType.equals("manual")) {
                                if (list.get(i).getOriginalUrl().contains("lv_realname_lawcard.html")) {
                                    Log.d("AssertHtmlCallBack", list.get(i).toString());
                                    list.get(i).evalJS("javascript:authPass('sucess')");
                                }
                        //自动提交律师认证信息认证成功
                            }else if(rzType.equals("automatic")){
                                if(list.get(i).getOriginalUrl().contains("lv_lawyer_submitinfo.html")){
                                    Log.d("AssertHtmlCallBack", list.get(i).toString());
                                    list.get(i).evalJS("javascript:authPass('sucess')");
                                }
                            }
                        }
                }
                else if (audit == RPSDK.AUDIT.AUDIT_FAIL){
                    //人脸识别认证失败
                    Toast.makeText(m_Context, "认证不通过",
                            Toast.LENGTH_SHORT).show();
                }
                else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                    //用户未完成认证
                    Toast.makeText(m_Context, "认证失败",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }




}
