/*
 * Exposes the SDK's public API as static methods, and forwards almost every call to one
 * MobileAgentHelper that is created when the class is initialized. Initialization, page timing,
 * user events, error reports, timers and recommendation requests all share the state of that one
 * helper. Recommendation results arrive through a Handler bound to the caller's main looper, so
 * callbacks run on the UI thread. Config works as a chained builder. Some of its setters write to
 * the Configuration singleton at once, and the other values only reach the helper when the Config
 * is passed to onInit.
 */
package com.brarizo.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.helper.MobileAgentHelper;
import com.brarizo.mobile.helper.MobileBDIJSInterface;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.HttpUtils;
import com.brarizo.mobile.utils.SaveUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 移动端的Agent统一入口类
 */
public class BfdAgent {

  public static final String REALTIME = "isRealTime";
  public static final String HTTP = "http";
  public static final String HTTPS = "https";

  /**
   * Every static method goes through this single instance, so timers, page tracking and
   * initialization state are shared across the whole process.
   */
  private static final MobileAgentHelper helper = MobileAgentHelper.createInstance();

  /**
   * This callback type shadows java.lang.Runnable inside this class. It receives the
   * recommendation request id and the result array, and it is invoked from a main-looper Handler.
   */
  public abstract static class Runnable {
    public abstract void run(String recommendId, JSONArray result);
  }

  /**
   * 初始化接口
   *
   * @param config
   */
  public static void onInit(Config config) {
    // A null config is only logged, and no initialization takes place. Only the context, appkey,
    // channel, netType, host, port, cerFileName and isCatchException are forwarded here. The rec
    // fields, serverType and debug flag matter only through the setters that already wrote them to
    // Configuration.
    if (config != null) {
      helper.onInit(config.context, config.appkey, config.channel, config.netType,
          config.host, config.port, config.cerFileName, config.isCatchException);
    } else {
      BFDLog.e("your config is null");
    }
  }

  public static void onInit(Context context, String appkey, String channel, String netType,
      String host, String port, String cerFileName, boolean isCatchException) {
    helper.onInit(context, appkey, channel, netType, host, port, cerFileName, isCatchException);
  }

  /**
   * 页面开始统计，页面名取Context的类名
   *
   * @param context
   */
  public static void onResume(Context context) {
    // The page id is the simple class name, so an Activity named MainActivity is tracked as
    // "MainActivity". onPause must be called with an instance of the same class so that the start
    // and end ids match.
    String pageId = context.getClass().getSimpleName();
    helper.onPageStart(context, pageId, "app");
  }

  public static void onPause(Context context) {
    String pageId = context.getClass().getSimpleName();
    helper.onPageEnd(context, pageId, "app");
  }

  /**
   * The caller supplies the name and the type is "page" rather than "app". Call onPageEnd with the
   * same name to close the span.
   */
  public static void onPageStart(Context context, String pageName) {
    helper.onPageStart(context, pageName, "page");
  }

  public static void onPageEnd(Context context, String pageName) {
    helper.onPageEnd(context, pageName, "page");
  }

  /**
   * 发送用户在APP中的操作事件,一般是处理按钮事件通知
   *
   * @param context
   * @param eventName
   * @param keysValues
   */
  public static void userAction(Context context, String eventName, Map<String, Object> keysValues) {
    // An empty event name is logged and the event is dropped.
    if (BFDUtils.isEmpty(eventName)) {
      BFDLog.e("eventName is null when call onEvent()");
    } else {
      helper.onEventO(context, eventName, keysValues);
    }
  }

  public static void userAction(Context context, String etName, JSONObject kvs) {
    // Unlike the Map overload, this JSON variant drops an empty event name without logging
    // anything.
    if (BFDUtils.isEmpty(etName)) {
      return;
    } else {
      helper.onEventJSON(context, etName, kvs);
    }
  }

  /**
   * 关联客户端用户身份
   *
   * @param context
   * @param uid
   */
  public static void onAddUser(Context context, String uid) {
    // Passes null extra values, which is the same as the three-argument overload with nothing
    // extra.
    helper.onAddUser(context, uid, null);
  }

  /**
   * 关联客户端用户身份
   *
   * @param context
   * @param uid
   * @param extraValues
   */
  public static void onAddUser(Context context, String uid, Map<String, Object> extraValues) {
    helper.onAddUser(context, uid, extraValues);
  }

  /**
   * 打开调试模式
   *
   * @param isDebug
   */
  public static void setDebugMode(boolean isDebug) {
    // Updates both the Configuration flag and the BFDLog static flag, so that configuration and
    // log output stay in agreement.
    Configuration.getInstance().setDebugMode(isDebug);
    BFDLog.DEBUG = isDebug;
  }

  /**
   * 是否接受所有证书
   *
   * @param isTrustAll
   */
  public static void setTrustAllCert(boolean isTrustAll) {
    // This is a process-wide static flag, so it affects every later request made through
    // HttpUtils.
    HttpUtils.TRUST_ALL_CERT = isTrustAll;
  }

  /**
   * 主动触发日志上报 给客户用来主动上报错误而提交的接口
   */
  public static void onReportError(Context context, String msg) {
    // Both overloads send the same shape: one "error" entry saved under the event name "MError".
    Map<String, Object> value = new HashMap<String, Object>();
    value.put("error", msg);
    helper.SaveError(context, "MError", value);
  }

  public static void onReportError(Context context, Throwable e) {
    Map<String, Object> value = new HashMap<String, Object>();
    // BFDUtils.getErrorStr turns the Throwable into text before it is stored.
    value.put("error", BFDUtils.getErrorStr(e));
    helper.SaveError(context, "MError", value);
  }

  /**
   * @param name
   */
  public static void onBeginTimer(String name) {
    // true starts the named timer and false ends it, so begin and end calls are paired by name.
    helper.onTimer(name, true);
  }

  public static void onEndTimer(String name) {
    helper.onTimer(name, false);
  }

  public static Long getTimer(String name) {
    // The helper's value is cast to Long. A null passes through, but a value of another type would
    // throw ClassCastException.
    return (Long) helper.getTimer(name);
  }

  /**
   * 进程结束时通知helper
   *
   * @param context
   */
  public static void onKillProcess(Context context) {
    helper.onKillProcess(context);
  }

  public static void setJSInterface(Context context, WebView webView, boolean enableJavascript) {
    // The new interface object is not kept here, so any wiring into the WebView has to happen
    // inside its constructor.
    new MobileBDIJSInterface(context, webView, enableJavascript);
  }

  public static void setJSInterface(Context context, WebView webView) {
    new MobileBDIJSInterface(context, webView);
  }

  public static void setJSInterface(Context context, WebView webView, WebChromeClient client) {
    new MobileBDIJSInterface(context, webView, client);
  }

  /**
   * 无结果推荐
   *
   * @param context
   * @param scene
   * @param params
   * @param callback
   */
  public static void recommendSearch(final Context context, String scene,
      Map<String, String> params, final Runnable callback) {
    // With a null context the method returns at once and the callback is never invoked.
    if (context == null) {
      return;
    }
    // Binding to the main looper makes callback.run execute on the UI thread, whatever thread the
    // helper posts from. msg.obj must be a RecommendResult.
    final Handler handler = new Handler(context.getMainLooper(), new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {
        MobileAgentHelper.RecommendResult result = (MobileAgentHelper.RecommendResult) msg.obj;
        callback.run(result.recommendRequestId, result.result);
        return true;
      }
    });
    helper.recommendSearch(context, scene, params, handler);
  }

  public static void recommend(final Context context, final String scene, JSONObject params,
      final Runnable runnable) {
    if (context == null) {
      return;
    }
    // This is the same main-thread delivery as recommendSearch, but it feeds the runnable passed
    // to recommend.
    Handler handler = new Handler(context.getMainLooper(), new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {
        MobileAgentHelper.RecommendResult result = (MobileAgentHelper.RecommendResult) msg.obj;
        runnable.run(result.recommendRequestId, result.result);

        return true;
      }
    });
    helper.recommend(context, scene, params, handler);
  }

  public static void recommend(final Context context, final String scene,
      Map<String, String> params, final Runnable runnable) {
    // The string map is wrapped in a JSONObject so that both overloads share one request path.
    recommend(context, scene, new JSONObject(params), runnable);
  }

  public static void onFeedback(Context context, String recommendId, String itemId) {
    // 只有推荐才会有 recommend_id 对应
    Map<String, Object> keyValues = new HashMap<String, Object>();
    // Only recommendations carry an rid, so the feedback links the clicked item back to the
    // recommendation request that produced it.
    keyValues.put("rid", recommendId);
    keyValues.put("app", "mobile_rec");
    keyValues.put("iid", itemId);
    helper.onEventO(context, "MFeedBack", keyValues);
  }

  public static void onFeedback(Context context, String recommendId, String itemId,
      Map<String, Object> keyValues) {
    // A null map is replaced with a fresh one. A caller's map is modified in place, and its app,
    // iid and rid entries are overwritten.
    if (keyValues == null) {
      keyValues = new HashMap<String, Object>();
    }
    keyValues.put("app", "mobile_rec");
    keyValues.put("iid", itemId);
    keyValues.put("rid", recommendId);
    helper.onEventO(context, "MFeedBack", keyValues);
  }

  public static Config getConfigInstance(Context context) {
    // A new Config is returned on each call; nothing is cached.
    return new Config(context);
  }

  /**
   * The setters return this, so calls can be chained, for example
   * getConfigInstance(ctx).setAppkey(k).setChannel(c).
   */
  public static class Config {

    public Context context;
    public String appkey;
    public String channel;
    public String netType;
    public String host;
    public String port;
    public String cerFileName;
    /**
     * Exceptions are caught by default and debug is off by default.
     */
    public boolean isCatchException = true;
    public String recHost;
    public String recPort;
    public String recCerFileName;
    public boolean isDebug = false;
    public boolean isUserDefaultPolicy = true;
    public int serverType = 1;


    public Config(Context context) {
      this.context = context;
    }

    public Config setChannel(String channel) {
      this.channel = channel;
      return this;
    }

    public Config setNetType(String netType) {
      this.netType = netType;
      return this;
    }

    public Config setHost(String host) {
      this.host = host;
      return this;
    }


    public Config setPort(String port) {
      this.port = port;
      return this;
    }

    public Config setCertificateFileName(String cerFileName) {
      this.cerFileName = cerFileName;
      return this;
    }

    public Config setCatchException(boolean isCatchException) {
      this.isCatchException = isCatchException;
      return this;
    }

    public Config setRecHost(String recHost) {
      this.recHost = recHost;
      // An empty recHost is not written through, so Configuration keeps its previous value.
      if (!BFDUtils.isEmpty(recHost)) {
        Configuration.getInstance().setRecHost(recHost);
      }
      return this;
    }


    public Config setRecPort(String recPort) {
      this.recPort = recPort;
      // Unlike recHost, the port is written through without an emptiness check, so even null
      // reaches Configuration.
      Configuration.getInstance().setRecPort(recPort);
      return this;
    }

    public Config setRecCertificateFileName(String recCerFileName) {
      this.recCerFileName = recCerFileName;
      // An empty file name leaves the earlier Configuration value in place.
      if (!BFDUtils.isEmpty(recCerFileName)) {
        Configuration.getInstance().setRecFileName(recCerFileName);
      }
      return this;
    }

    public Config setDebugMode(boolean isDebug) {
      this.isDebug = isDebug;
      // Takes effect immediately through the agent-wide debug switch, not at onInit.
      BfdAgent.setDebugMode(isDebug);
      return this;
    }

    public Config setAppkey(String appkey) {
      this.appkey = appkey;
      return this;
    }

    public Config setServerType(int serverType) {
      this.serverType = serverType;
      // Pushed to Configuration right away; the stored field on its own is not read by onInit.
      Configuration.getInstance().setServerType(serverType);
      return this;
    }
  }

  public static String getGid(Context context) {
    // Reads the value stored in preferences under the key "bfd_gid".
    return SaveUtils.getSPString(context, "bfd_gid");
  }
}
