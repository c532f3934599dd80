/*
 * Stand-in for DCloud's HTML5+ runtime entry screen. The runtime is the host program that loads
 * this app's pages and calls its plug-ins; it is not served here, so this is a plain Activity.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
