/*
 * Renders the started app to an image for a look at the first screen; it asserts nothing and fails
 * only if the launch or the write throws.
 */
package azlo.solutions.magicslate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric hosts MainActivity through create, start and resume, the main
 * looper runs so the remote settings answer, and what the window shows lands in target/start.png.
 * Run by name only: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // FileOutputStream throws if the target folder is missing, and the relative path resolves
        // against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // Capturing the decor view takes the whole window rather than the slate alone.
            activity.screenShot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
