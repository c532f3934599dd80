/*
 * Plays the host's part for MainActivity under Robolectric. A MsgService is created and registered
 * as the binder that bindService returns, before the activity is built, so its bind finds it. The
 * activity is then set up and the main looper drained. The test then prints the permissions it
 * asked for, delivers the service start it queued, and prints whether the service went to the
 * foreground, whether InterfaceManager sees a connection, and the toast that face authentication
 * leaves.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talviria.Intelligence_App.AppInterface.InterfaceManager;
import com.talviria.Intelligence_App.wxapi.MainActivity;
import com.talviria.videotalk.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Starts the app as Android would: the host's part only, then MainActivity through its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The host creates the service that MainActivity starts and binds, and hands on its binder.
        ServiceController<MsgService> controller = Robolectric.buildService(MsgService.class).create();
        MsgService service = controller.get();
        // Robolectric answers a bind with an intent for MsgService with this component and the
        // service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MsgService.class),
                new ComponentName(app, MsgService.class), service.onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, such as the bind's connection callback, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Holds the code and the permission names of the last permission request the activity
        // made.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        System.out.println("permissions asked (code " + request.requestCode + "): " + Arrays.toString(request.requestedPermissions));
        // The host delivers the start that MainActivity asked for.
        Intent started = shadowOf(app).getNextStartedService();
        // Runs onStartCommand with the queued intent, flags 0 and start id 1, as the system would
        // for that start.
        controller.withIntent(started).startCommand(0, 1);
        System.out.println("service started: " + started.getComponent().getShortClassName()
                + ", in the foreground: " + (shadowOf(service).getLastForegroundNotification() != null));
        // The four arguments are all empty strings here.
        System.out.println("service handed to InterfaceManager: isConnected = " + InterfaceManager.isConnected("", "", "", ""));
        InterfaceManager.faceAuthentication("manual", "token");
        System.out.println("face verification initialised, with no camera here: " + ShadowToast.getTextOfLatestToast());
    }
}
