/*
 * Starts MainActivity once against an emptied remote tree and checks both the first screen and the
 * defaults the app writes back. The remote reads go through TestSupport.remote, which idles the
 * main looper, so writes made during launch are visible by the time they are asserted.
 */
package azlo.solutions.magicslate;

import static azlo.solutions.magicslate.TestSupport.launch;
import static azlo.solutions.magicslate.TestSupport.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensTheSlateFullScreenAndWritesTheRemoteDefaults() {
        // Clearing the root first means every remote value asserted below was written by this
        // launch, which is why the usage counter reads exactly 1.
        FirebaseDatabase.getInstance().getReference("01_MagicSlate").setValue(null);
        MainActivity activity = launch();

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        // The window flags are a bit set, and masking with FLAG_FULLSCREEN is non-zero only when
        // that flag was added.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(activity.fingerLine.getParent() == activity.findViewById(R.id.rlMySlate));
        // A positive height shows the drawing view was laid out, not merely attached.
        assertTrue(activity.fingerLine.getHeight() > 0);
        for (int id : new int[] {R.id.ivDelete, R.id.ivRevert, R.id.ivColor, R.id.ivReplay, R.id.ivSetting}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.ivOkay).getVisibility());
        assertTrue(activity.mInterstitialAd.isLoaded());

        // These are the defaults written into an empty tree; the usage key joins the activity's
        // dateKey with an _(Usage) suffix.
        assertEquals(3, remote("01_MagicSlate/OtherInfo/AdsDisplayCounter"));
        assertEquals("Thank you !", remote("01_MagicSlate/OtherInfo/ExitMessage"));
        assertEquals(20, remote("01_MagicSlate/OtherInfo/AppVersion"));
        assertEquals(5, remote("01_MagicSlate/OtherInfo/BackgroundMusicCount"));
        assertEquals(0, remote("01_MagicSlate/3_OtherAppsOnExit/App1Visible"));
        assertEquals(1, remote("01_MagicSlate/01_Usage/" + activity.dateKey + "_(Usage)"));
    }
}
