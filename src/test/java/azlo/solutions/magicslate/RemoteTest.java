/*
 * Checks how values seeded under 01_MagicSlate reach MainActivity fields and preferences, and how
 * the usage and share counters, update prompt, exit dialog and interstitial respond. Each test
 * calls resetRemote and then seeds values with set before launching, because the app reads them
 * while it starts. preferences() opens the same MagicSlate_V20 file the app uses, so a test can
 * both prepare stored state and read what the app stored. The static helpers GetSpannable and
 * UpdateArrayList are called directly at the end.
 */
package azlo.solutions.magicslate;

import static azlo.solutions.magicslate.TestSupport.idle;
import static azlo.solutions.magicslate.TestSupport.launch;
import static azlo.solutions.magicslate.TestSupport.remote;
import static azlo.solutions.magicslate.TestSupport.resetRemote;
import static azlo.solutions.magicslate.TestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        resetRemote(storage.getRoot());
    }

    private static SharedPreferences preferences() {
        // A commit through this handle is seen by the next launch in the same test, which the
        // update-prompt tests depend on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MagicSlate_V20", Context.MODE_PRIVATE);
    }

    @Test
    public void remoteSettingsReachTheAppAndTheCountersRise() {
        set("OtherInfo/AdsNoMoreThanCounter", 2);
        set("OtherInfo/AdsDisplayCounter", 4);
        set("OtherInfo/ExitMessage", "Bye");
        set("OtherInfo/ShareScreenshotText", "Look! ");
        set("OtherInfo/ShareText", "Try it");
        set("OtherInfo/AppVersion", 21);
        set("OtherInfo/NewVersionText", "Version 21 is out");
        for (int n = 1; n <= 2; n++) {
            set("3_OtherAppsOnExit/App" + n + "Visible", n);
            set("3_OtherAppsOnExit/App" + n + "Img", n + ".png");
            set("3_OtherAppsOnExit/App" + n + "Title", "Title " + n);
            set("3_OtherAppsOnExit/App" + n + "Details", "Details " + n);
            set("3_OtherAppsOnExit/App" + n + "PlayStoreId", "com.example.app" + n);
        }

        MainActivity activity = launch();
        assertEquals(2, activity.adsMaxPerSession);
        assertEquals(4, activity.adsDisplayCounter);
        assertEquals("Bye", activity.exitMessage);
        assertEquals("Look! ", activity.shareScreenshotText);
        assertEquals("Try it", activity.shareText);
        // AppVersion and NewVersionText end up in preferences rather than fields, which is what
        // lets a later launch show the update prompt.
        assertEquals(21, preferences().getInt("LatestAppVersion", 0));
        assertEquals("Version 21 is out", preferences().getString("NewVersionText", ""));
        assertEquals(Arrays.asList(1, "1.png", "Title 1", "Details 1", "com.example.app1"), Arrays.asList(
                activity.otherApp1Visible, activity.otherApp1Img, activity.otherApp1Title,
                activity.otherApp1Details, activity.otherApp1StoreId));
        assertEquals(Arrays.asList(2, "2.png", "Title 2", "Details 2", "com.example.app2"), Arrays.asList(
                activity.otherApp2Visible, activity.otherApp2Img, activity.otherApp2Title,
                activity.otherApp2Details, activity.otherApp2StoreId));
        // The usage key follows the activity's dateKey; a second launch in the same test raises it
        // from 1 to 2 and reuses the client id stored by the first.
        String usage = "01_MagicSlate/01_Usage/" + activity.dateKey + "_(Usage)";
        assertEquals(1, remote(usage));

        MainActivity next = launch();
        assertEquals(2, remote(usage));
        assertTrue(next.gClientId.length() > 0);
        assertEquals(activity.gClientId, next.gClientId);
    }

    @Test
    public void updatePromptShowsTheStoredTextAndCountsCancels() {
        set("OtherInfo/AppVersion", 21);
        set("OtherInfo/NewVersionText", "Please#update");
        // The first launch only stores version 21 and its text, so no prompt appears until the
        // second launch.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each # in the stored text becomes a line break.
        assertEquals("Please\nupdate", ((TextView) shadowOf(dialog).getView()).getText().toString());
        // Cancel raises UpdateCancelCount by one; the idle lets the click's work finish before the
        // count is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, preferences().getInt("UpdateCancelCount", 0));

        MainActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=azlo.solutions.magicslate",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updatePromptKeepsCancelUpToTheSixthCancel() {
        // Stored values alone bring up the prompt. At 5 cancels the positive button reads Update
        // and cancel is still shown; at 6 it reads Update Now and cancel is gone, so the prompt
        // can no longer be dismissed.
        preferences().edit().putInt("LatestAppVersion", 19).putString("NewVersionText", "New").commit();
        for (int cancels = 5; cancels <= 6; cancels++) {
            preferences().edit().putInt("UpdateCancelCount", cancels).commit();
            launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(cancels == 5 ? "Update" : "Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            assertEquals(cancels == 5 ? View.VISIBLE : View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        }
    }

    @Test
    public void exitDialogShowsTheMessageAndPromotedAppAndShares() throws Exception {
        set("OtherInfo/ExitMessage", "Bye#See you");
        set("OtherInfo/ShareText", "Try it");
        set("3_OtherAppsOnExit/App1Visible", 1);
        set("3_OtherAppsOnExit/App1Img", "apps/one.png");
        set("3_OtherAppsOnExit/App1Title", "One");
        set("3_OtherAppsOnExit/App1PlayStoreId", "com.example.one");
        new File(storage.getRoot(), "apps").mkdirs();
        // A real 10×10 PNG is written where App1Img points, relative to the storage folder that
        // resetRemote set.
        try (FileOutputStream out = new FileOutputStream(new File(storage.getRoot(), "apps/one.png"))) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowBuild.setModel("Nokia 7.2");
        MainActivity activity = launch();

        // The first back press shows the interstitial, counted under _(Ads), and opens no dialog;
        // only the second opens the exit dialog.
        activity.onBackPressed();
        assertEquals(1, remote("01_MagicSlate/01_Usage/" + activity.dateKey + "_(Ads)"));
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bye\nSee you", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlOtherApp1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rlOtherApp2).getVisibility());
        assertEquals("One", ((TextView) dialog.findViewById(R.id.tvOtherAppTitle1)).getText().toString());
        ImageView image = dialog.findViewById(R.id.ivOtherAppImg1);
        // A 64-pixel-wide image is shown first, and the 10-pixel file arrives later off the main
        // thread, so the loop sleeps in real time and runs the looper for up to 40 rounds until it
        // appears.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        for (int i = 0; i < 40 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(10, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Tapping the promoted app opens its store page by PlayStoreId.
        dialog.findViewById(R.id.rlOtherApp1).performClick();
        assertEquals("market://details?id=com.example.one", shadowOf(activity).getNextStartedActivity().getDataString());

        // Share from the exit dialog sends ShareText, counts one share under 2_ShareInfo keyed by
        // clientKey, and finishes the activity.
        dialog.findViewById(R.id.tvShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try it", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, remote("01_MagicSlate/2_ShareInfo/" + activity.clientKey));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogHidesABlankMessageAndExitFinishes() {
        set("OtherInfo/ExitMessage", "  ");
        // With adsShownCount already at 1, the first back press goes straight to the exit dialog,
        // where a message of only spaces hides tvMessage.
        MainActivity activity = launch();
        activity.adsShownCount = 1;
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.tvMessage).getVisibility());
        dialog.findViewById(R.id.tvExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialShowsPastTheDisplayCounterUpToTheSessionMaximum() {
        set("OtherInfo/AdsNoMoreThanCounter", 2);
        set("OtherInfo/AdsDisplayCounter", 2);
        // Display counter 2 with a session maximum of 2. In each round, three revert taps raise
        // CounterForGClicked from 0 to 3. In rounds 1 and 2, delete passes the display counter,
        // shows an ad and resets the counter to 0. In round 3 the maximum has been reached, so
        // delete only counts on to 4 and the remote ad total stays at 2.
        MainActivity activity = launch();
        String ads = "01_MagicSlate/01_Usage/" + activity.dateKey + "_(Ads)";
        for (int shown = 1; shown <= 3; shown++) {
            for (int tap = 0; tap < 3; tap++) {
                activity.findViewById(R.id.ivRevert).performClick();
            }
            assertEquals(3, preferences().getInt("CounterForGClicked", -1));
            activity.findViewById(R.id.ivDelete).performClick();
            assertEquals(shown <= 2 ? 0 : 4, preferences().getInt("CounterForGClicked", -1));
            assertEquals(Math.min(shown, 2), remote(ads));
        }
    }

    @Test
    public void interstitialIsOffWhenTheDisplayCounterIsZero() {
        set("OtherInfo/AdsDisplayCounter", 0);
        // A display counter of 0 turns ads off. The ad is still loaded after the taps and the back
        // press, so show(), which would clear isLoaded, never ran.
        MainActivity activity = launch();
        for (int tap = 0; tap < 5; tap++) {
            activity.findViewById(R.id.ivRevert).performClick();
        }
        activity.onBackPressed();
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void getSpannableColoursEachPieceAndClampsTheLastEnd() {
        // Each #-separated piece takes the next colour in the list and the sixth is black again.
        // The first span ends at 3, after Hi and its break, and the last span ends at the text
        // length because d has no trailing break.
        Spannable text = MainActivity.GetSpannable("Hi#Yo#a#b#c#d");
        assertEquals("Hi\nYo\na\nb\nc\nd", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        int[] colours = {Color.BLACK, Color.BLUE, Color.RED, Color.MAGENTA, Color.parseColor("#8e4600"), Color.BLACK};
        for (int i = 0; i < spans.length; i++) {
            assertEquals(colours[i], spans[i].getForegroundColor());
        }
        assertEquals(6, spans.length);
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(text.length(), text.getSpanEnd(spans[5]));

        // Empty pieces get no span, so a string of only hashes yields line breaks and nothing
        // else.
        Spannable onlyHashes = MainActivity.GetSpannable("###");
        assertEquals("\n\n\n", onlyHashes.toString());
        assertEquals(0, onlyHashes.getSpans(0, 3, ForegroundColorSpan.class).length);
    }

    @Test
    public void updateArrayListSplitsOnAnyDelimiterAndClearsFirst() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("old"));
        // Every character of the second argument splits the text, runs of delimiters give no empty
        // items, and spaces stay inside items. The list is cleared first, so old is gone, and
        // input made only of delimiters leaves the list empty.
        MainActivity.UpdateArrayList("a b,c;;d", ",;", list);
        assertEquals(Arrays.asList("a b", "c", "d"), list);
        MainActivity.UpdateArrayList(",;", ",;", list);
        assertEquals(0, list.size());
    }
}
