/*
 * Connects page JavaScript in a WebView to BfdAgent. A page either calls
 * BFDMethod.onBFDEvent(action, json) through the added bridge, or calls prompt(action, json),
 * which ForwardingWebChromeClient intercepts. Both paths reach jsInvoke, which parses the json and
 * sends "bfd_rec" requests to BfdAgent.recommend and every other action to BfdAgent.userAction.
 * Recommendation results come back by running a script in the same WebView that calls the page
 * function named in the request.
 */
package com.brarizo.mobile.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi is suppressed because evaluateJavascript is only reached behind a KITKAT version check;
 * each constructor enables JavaScript on a non-null WebView.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class MobileBDIJSInterface {

    private Context context;
    // Set only by the boolean constructor, which is also the only one that registers the bridge
    // calling onBFDEvent; otherwise it stays null.
    private WebView mWebView;

    // Prompt-based wiring without a page client: the chrome client becomes a forwarder around a
    // plain WebChromeClient, so SDK prompts work and other callbacks get default handling.
    public MobileBDIJSInterface(Context context, WebView webView) {
        this.context = context;
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new ForwardingWebChromeClient(null));
        }
    }


    // Same as the two-argument form, but the app's own chrome client is wrapped rather than
    // replaced, so it keeps handling everything except SDK prompts.
    public MobileBDIJSInterface(Context context, WebView webView, WebChromeClient webChromeClient) {
        this.context = context;
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new ForwardingWebChromeClient(webChromeClient));
        }
    }

    // With addBridge true, this object is exposed to the page as window.BFDMethod and the chrome
    // client is left alone. With false, the prompt forwarder is installed just as in the
    // two-argument constructor.
    public MobileBDIJSInterface(Context context, WebView webView, boolean addBridge) {
        this.context = context;
        this.mWebView = webView;
        if (addBridge) {
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(this, "BFDMethod");
            }
        } else {
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebChromeClient(new ForwardingWebChromeClient(null));
            }
        }
    }

    // Runs on the WebView's JavaScript bridge thread, not the UI thread; the callback's WebView is
    // the one stored by the boolean constructor.
    @JavascriptInterface
    public void onBFDEvent(String action, String json) {
        jsInvoke(action, json ,mWebView);
    }

    // Returns true when the json parsed and the BfdAgent call returned without throwing, and false
    // after any exception, including a null action or missing keys. onJsPrompt uses this result to
    // decide whether a prompt was an SDK event.
    public boolean jsInvoke(String action, String json , final WebView webView) {
        try {
           if(action.equals("bfd_rec")){
               // recommendation request: the result is passed back to the page's callback function
               JSONObject jsonObject = new JSONObject(json);
               // Expected shape: {"bid":"b1","rec_callback":"app.onRec","params":{...}}.
               // getJSONObject and getString throw if a key is missing, which ends in the false
               // return.
               JSONObject params = jsonObject.getJSONObject("params");
               String bid = jsonObject.getString("bid");
               final String recCallback = jsonObject.getString("rec_callback");
               BfdAgent.recommend(context, bid, params,new BfdAgent.Runnable() {
                   @Override
                   public void run(String rid, JSONArray data) {
                       // The page receives {"rid":rid,"data":data} as JSON text. A put failure is
                       // only printed, so the callback still runs with whatever was added.
                       JSONObject ret = new JSONObject();

                       try {
                           ret.put("rid",rid);
                           ret.put("data",data);
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                       String callScript = buildCallbackScript(recCallback, ret.toString());
                       // evaluateJavascript exists from KITKAT on; older releases run the same
                       // script as a javascript: URL, which is why buildCallbackScript escapes
                       // percent signs. The returned value is ignored.
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                           webView.evaluateJavascript(callScript,new ValueCallback<String>() {
                               @Override
                               public void onReceiveValue(String s) {

                               }
                           });
                       } else {
                           webView.loadUrl("javascript:" + callScript);
                       }
                   }
               });
           }else {
               // Other actions need only a "params" object, such as {"params":{"item":"42"}},
               // which is passed to userAction under the action name.
               JSONObject jsonObject = new JSONObject(json);
               JSONObject params = jsonObject.getJSONObject("params");
               BfdAgent.userAction(context, action, params);
           }
           return true;
        } catch (final Exception e) {
            BFDLog.e("Unhandled exception %s", e.toString());
        }
        return false;
    }

    // the callback name (optionally a dotted path) and the value are passed as JS string literals
    private static String buildCallbackScript(String callback, String value) {
        // The script walks the dotted name from window and calls the last function with its owner
        // as this: for "app.onRec", t ends as window.app and f as window.app.onRec. Both arguments
        // are JSONObject.quote literals, so the page receives the data as a string to parse, not
        // as an object.
        String script = "(function(n,d){var t=window,f=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){t=f;f=f[p[i]];}f.call(t,d);})("
                + JSONObject.quote(callback) + "," + JSONObject.quote(value) + ")";
        return script.replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }


    // Wraps one WebChromeClient and substitutes a plain one for null, so every forwarded call has
    // a target; only onJsPrompt adds behavior of its own.
    final class ForwardingWebChromeClient extends WebChromeClient {
        WebChromeClient webChromeClient;

        public ForwardingWebChromeClient(WebChromeClient webChromeClient) {
            if (webChromeClient == null) {
                this.webChromeClient = new WebChromeClient();
            } else {
                this.webChromeClient = webChromeClient;
            }
        }

        // prompt() calls with a non-empty message and an SDK event's json are treated as SDK events
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Any other prompt falls through to the wrapped client as a normal prompt.
            if (!BFDUtils.isEmpty(message) && jsInvoke(message, defaultValue , view)) {
                // confirm() completes the prompt, and returning true stops the WebView from
                // showing a dialog for it.
                result.confirm();
                return true;
            }
            return webChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * The remaining overrides forward unchanged, so a wrapped client sees the same calls it
         * would get if installed directly; without them the base class defaults would run instead.
         */
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return webChromeClient.onJsAlert(view, url, message, result);
        }

        public boolean onJsBeforeUnload(WebView view, String url, String message,
                                        JsResult result) {
            return webChromeClient.onJsBeforeUnload(view, url, message, result);
        }

        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return webChromeClient.onJsConfirm(view, url, message, result);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            webChromeClient.onProgressChanged(view, newProgress);
        }

        public void onReceivedTitle(WebView view, String title) {
            webChromeClient.onReceivedTitle(view, title);
        }

        public void onReceivedIcon(WebView view, Bitmap icon) {
            webChromeClient.onReceivedIcon(view, icon);
        }

        public void onReceivedTouchIconUrl(WebView view, String url,
                                           boolean precomposed) {
            webChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        }

        public void onCloseWindow(WebView window) {
            webChromeClient.onCloseWindow(window);
        }

        public boolean onCreateWindow(WebView view, boolean dialog,
                                      boolean userGesture, Message resultMsg) {
            return webChromeClient.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        public void onRequestFocus(WebView view) {
            webChromeClient.onRequestFocus(view);
        }

        public boolean onJsTimeout() {
            return webChromeClient.onJsTimeout();
        }

        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            webChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }

        public void onShowCustomView(View view,
                                     CustomViewCallback callback) {
            webChromeClient.onShowCustomView(view, callback);
        }

        public void onShowCustomView(View view, int requestedOrientation,
                                     CustomViewCallback callback) {
            webChromeClient.onShowCustomView(view, requestedOrientation, callback);
        }

        public void onHideCustomView() {
            webChromeClient.onHideCustomView();
        }

        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        public void onGeolocationPermissionsHidePrompt() {
            webChromeClient.onGeolocationPermissionsHidePrompt();
        }

        /**
         * Older callback signatures such as this one, and the database and app cache quota calls,
         * are forwarded too, for wrapped clients that still override them.
         */
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            webChromeClient.onConsoleMessage(message, lineNumber, sourceID);
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return webChromeClient.onConsoleMessage(consoleMessage);
        }

        public Bitmap getDefaultVideoPoster() {
            return webChromeClient.getDefaultVideoPoster();
        }

        public View getVideoLoadingProgressView() {
            return webChromeClient.getVideoLoadingProgressView();
        }

        public void getVisitedHistory(ValueCallback<String[]> callback) {
            webChromeClient.getVisitedHistory(callback);
        }

        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                                             WebStorage.QuotaUpdater quotaUpdater) {
            webChromeClient.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        }
    }

}
