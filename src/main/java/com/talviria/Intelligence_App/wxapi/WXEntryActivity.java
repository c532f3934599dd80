/*
 * Empty subclass, so all behaviour comes from DCloud's weixin OAuth callback activity.
 */
package com.talviria.Intelligence_App.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
