/*
 * Covers background music and the share and save paths for a finished drawing. Each test starts
 * with resetRemote, which empties the remote tree and points the magicslate.storage property at
 * this test's temporary folder, so tracks() can put files under MagicSlate there for the app to
 * play. Music tests also register each file with ShadowMediaPlayer so the player can prepare it.
 * Drawing tests make five strokes to bring up the okay button, then open the share/save dialog,
 * whose actions write image.png under the cache's images folder.
 */
package azlo.solutions.magicslate;

import static azlo.solutions.magicslate.TestSupport.idle;
import static azlo.solutions.magicslate.TestSupport.launch;
import static azlo.solutions.magicslate.TestSupport.resetRemote;
import static azlo.solutions.magicslate.TestSupport.set;
import static azlo.solutions.magicslate.TestSupport.stroke;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicAndDrawingTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        resetRemote(storage.getRoot());
        // FileProvider keeps its roots in a static cache; each test has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is opened by reflection and cleared through the Map
        // it holds.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Puts bgm_1.mp3 .. bgm_N.mp3 in the storage folder, each a one-second track for the device. */
    private void tracks(int count) throws Exception {
        set("OtherInfo/BackgroundMusicCount", count);
        // newFolder throws if MagicSlate already exists, so tracks can be called only once per
        // test.
        File folder = storage.newFolder("MagicSlate");
        for (int k = 1; k <= count; k++) {
            File track = new File(folder, "bgm_" + k + ".mp3");
            // The files are empty; only the MediaInfo registered below makes them playable, as
            // 1000 ms tracks with no preparation delay.
            track.createNewFile();
            // The key is the file's file: URI string, so the info applies only when the app opens
            // the track by that same string.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(track).toString()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Five strokes, 40 px apart at y=200 and each 30 px long, are the fewest that show the okay
     * button; clicking it opens the dialog that callers fetch with getLatestDialog.
     */
    private MainActivity drawFiveAndOpenShareSave() {
        MainActivity activity = launch();
        for (int i = 0; i < 5; i++) {
            stroke(activity, 50 + 40 * i, 200, 30);
        }
        activity.findViewById(R.id.ivOkay).performClick();
        return activity;
    }

    /**
     * Every PNG begins with one signature byte followed by the letters PNG, so bytes 1 to 3
     * confirm that a real PNG was written to cacheDir/images/image.png.
     */
    private static byte[] capture(Activity activity) throws Exception {
        byte[] png = Files.readAllBytes(new File(new File(activity.getCacheDir(), "images"), "image.png").toPath());
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        return png;
    }

    @Test
    public void musicPlaysARandomTrackThenTheNextAndFollowsPauseAndResume() throws Exception {
        // Two tracks, so whichever one is picked first there is another to follow it.
        tracks(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MediaPlayer player = controller.get().bgmPlayer;
        assertTrue(player.isPlaying());

        // Each track lasts 1000 ms, so by 1500 ms the first has ended; a position below 1000 while
        // still playing shows that a new track started rather than the player stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);

        // The player must follow the activity lifecycle both ways: it stops on pause and plays
        // again on resume.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void musicSwitchShowsOnlyWithTracksAndStoresItsState() throws Exception {
        tracks(1);
        MainActivity activity = launch();
        activity.findViewById(R.id.ivSetting).performClick();
        Switch music = ShadowDialog.getLatestDialog().findViewById(R.id.switchBackgroundMusic);
        assertEquals(View.VISIBLE, music.getVisibility());
        // With no stored PlayBGM the switch starts checked.
        assertTrue(music.isChecked());

        // Each toggle stores PlayBGM at once and stops or restarts playback; the idle after
        // switching on lets preparation finish before isPlaying is read.
        music.setChecked(false);
        assertFalse(activity.GamesSP.getBoolean("PlayBGM", true));
        assertFalse(activity.bgmPlayer.isPlaying());
        music.setChecked(true);
        idle();
        assertTrue(activity.GamesSP.getBoolean("PlayBGM", false));
        assertTrue(activity.bgmPlayer.isPlaying());

        set("OtherInfo/BackgroundMusicCount", null);
        // With the count removed from the tree, a fresh launch hides the switch, since there is no
        // music to control.
        activity = launch();
        activity.findViewById(R.id.ivSetting).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.switchBackgroundMusic).getVisibility());
    }

    @Test
    public void aTrackMissingFromStorageLeavesSilence() {
        set("OtherInfo/BackgroundMusicCount", 3);
        // Three tracks are announced but no file exists, so the chosen track cannot be opened; the
        // app must stay silent and not crash.
        MainActivity activity = launch();
        assertFalse(activity.bgmPlayer.isPlaying());
    }

    @Test
    public void shareSendsTheWindowAsPngThroughTheFileProvider() throws Exception {
        MainActivity activity = drawFiveAndOpenShareSave();
        // Share writes the capture first, then starts a chooser around an ACTION_SEND whose stream
        // URI uses the fileprovider authority and the images path.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvShare).performClick();
        capture(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://azlo.solutions.magicslate.fileprovider/images/image.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text is shareScreenshotText with the store link appended directly after it.
        assertEquals(activity.shareScreenshotText + "https://play.google.com/store/apps/details?id=azlo.solutions.magicslate",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveWritesTheCapturedPngIntoTheChosenDocumentAndACancelWritesNothing() throws Exception {
        MainActivity activity = drawFiveAndOpenShareSave();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
        // Save asks the system to create a document; receiveResult then feeds the answer back by
        // hand.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("image/png", request.getType());

        File cancelled = storage.newFile("cancelled.png");
        // The cancelled result still carries a URI, so the file staying empty shows the app checks
        // the result code before writing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(cancelled)));
        assertEquals(0, cancelled.length());

        File document = storage.newFile("drawing.png");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // On RESULT_OK the chosen document receives exactly the bytes of the cached capture.
        assertArrayEquals(capture(activity), Files.readAllBytes(document.toPath()));
    }
}
