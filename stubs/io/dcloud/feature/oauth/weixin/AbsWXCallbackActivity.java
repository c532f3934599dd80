/*
 * Stand-in for DCloud's WeChat sign-in callback screen (part of the HTML5+ runtime and a sign-in
 * service, not served here): a plain Activity.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
