/*
 * Gives the tests one way to start MainActivity, touch its window, and seed or read the remote
 * tree. Everything rests on the main looper: posted work and database listeners run only when it
 * is idled, so launch idles after setup and remote idles before returning what it captured.
 * resetRemote belongs at the start of a test, since it also sets the magicslate.storage property
 * that the app's file lookups follow.
 */
package azlo.solutions.magicslate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * What the tests share: the host's launch, a finger on the window, and reads of the database
 * stand-in through its own API.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Creates, starts and resumes MainActivity, then lets the remote answers arrive. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger stroke at window point (x, y), moved dx to the right before it lifts. */
    static void stroke(MainActivity activity, float x, float y, float dx) {
        // Event times rise by 10 ms per step, and the move and the up both sit at x + dx, so dx
        // alone sets the stroke length, as the 3 px slop checks need.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @SuppressWarnings("unchecked")
    static List<MainActivity.PaintStyle> strokes(MainActivity activity) throws Exception {
        // pathList is private, so reflection opens it; the value returned is the activity's live
        // list, not a copy.
        Field field = MainActivity.class.getDeclaredField("pathList");
        field.setAccessible(true);
        return (List<MainActivity.PaintStyle>) field.get(activity);
    }

    /** Empties the database stand-in and points the storage stand-in at folder. */
    static void resetRemote(File folder) {
        FirebaseDatabase.getInstance().getReference("01_MagicSlate").setValue(null);
        System.setProperty("magicslate.storage", folder.getPath());
    }

    /** Sets a value under 01_MagicSlate in the database stand-in, as the app's remote admin would. */
    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("01_MagicSlate/" + path).setValue(value);
    }

    static Object remote(String path) {
        // A one-element array lets the anonymous listener hand back its value. The code relies on
        // the idle below running the listener before the return, and onCancelled leaves the result
        // null.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }
}
