/*
 * Drives the slate with real touch events through stroke and checks strokes, the okay button,
 * undo, clear, replay, the colour and width dialog, and backgrounds. setUp resets strokeColor and
 * strokeWidth before each launch because they are static, so a value set by one test could
 * otherwise reach the next. Strokes are read through TestSupport.strokes, which returns the
 * activity's own pathList, so order and identity checks see the live list.
 */
package azlo.solutions.magicslate;

import static azlo.solutions.magicslate.TestSupport.launch;
import static azlo.solutions.magicslate.TestSupport.stroke;
import static azlo.solutions.magicslate.TestSupport.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlateTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        MainActivity.strokeColor = Color.BLACK;
        MainActivity.strokeWidth = 15;
        activity = launch();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void drawMakesLinesAndDotsAroundTheThreePixelSlop() throws Exception {
        // Moves of 60 and 4 px become lines (STROKE); a move of 3 px stays within the slop and is
        // kept as a dot (FILL).
        stroke(activity, 100, 200, 60);
        stroke(activity, 100, 200, 3);
        stroke(activity, 100, 200, 4);

        List<MainActivity.PaintStyle> strokes = strokes(activity);
        assertEquals(3, strokes.size());
        assertEquals(Paint.Style.STROKE, strokes.get(0).paint.getStyle());
        assertEquals(Paint.Style.FILL, strokes.get(1).paint.getStyle());
        assertEquals(Paint.Style.STROKE, strokes.get(2).paint.getStyle());
    }

    @Test
    public void okayShowsFromTheFifthStrokeAndNotUnderTheKeyguard() {
        // Four strokes keep okay hidden, the fifth shows it, and an undo back to four hides it
        // again.
        for (int i = 0; i < 4; i++) {
            stroke(activity, 50 + 40 * i, 200, 30);
        }
        assertEquals(View.GONE, visibility(R.id.ivOkay));
        stroke(activity, 50, 300, 30);
        assertEquals(View.VISIBLE, visibility(R.id.ivOkay));

        click(R.id.ivRevert);
        assertEquals(View.GONE, visibility(R.id.ivOkay));

        // In restricted input mode, getting back to five strokes no longer shows okay.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        stroke(activity, 50, 300, 30);
        assertEquals(View.GONE, visibility(R.id.ivOkay));
    }

    @Test
    public void undoRemovesTheLastStrokeAndOnAnEmptySlateOnlyRedraws() throws Exception {
        stroke(activity, 100, 200, 60);
        MainActivity.PaintStyle first = strokes(activity).get(0);
        stroke(activity, 100, 300, 60);

        click(R.id.ivRevert);
        assertEquals(1, strokes(activity).size());
        // Undo drops only the last entry, and the first stroke is kept as the very same object.
        assertTrue(first == strokes(activity).get(0));

        // The second undo empties the list, and the third, on an empty slate, must not fail or add
        // anything.
        click(R.id.ivRevert);
        click(R.id.ivRevert);
        assertEquals(0, strokes(activity).size());
    }

    @Test
    public void clearRemovesEveryStrokeAndHidesOkay() throws Exception {
        for (int i = 0; i < 5; i++) {
            stroke(activity, 50 + 40 * i, 200, 30);
        }
        assertEquals(View.VISIBLE, visibility(R.id.ivOkay));

        click(R.id.ivDelete);
        assertEquals(0, strokes(activity).size());
        assertEquals(View.GONE, visibility(R.id.ivOkay));
    }

    @Test
    public void replayBringsTheStrokesBackInOrderAndIgnoresTouchesAndReplayTapsMeanwhile() throws Exception {
        stroke(activity, 50, 200, 100);
        stroke(activity, 50, 250, 100);
        stroke(activity, 50, 300, 3);
        List<MainActivity.PaintStyle> drawn = new ArrayList<>(strokes(activity));

        // Replay empties the list and re-adds the strokes over time. At 1100 ms none is back and
        // touches are ignored, so the stroke drawn then adds nothing. By 1500 ms the first stroke
        // has returned. A replay tap in the middle is ignored, and after 10 s all three are back
        // in order; only then does a new touch draw a fourth.
        click(R.id.ivReplay);
        assertEquals(0, strokes(activity).size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        stroke(activity, 200, 350, 50);
        assertEquals(0, strokes(activity).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(drawn.subList(0, 1), strokes(activity));
        click(R.id.ivReplay);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(drawn, strokes(activity));
        stroke(activity, 200, 350, 50);
        assertEquals(4, strokes(activity).size());
    }

    @Test
    public void colourDialogShowsTheFifteenColoursAndSetsTheNextStroke() throws Exception {
        stroke(activity, 100, 100, 60);
        // The idle lets the grid lay out its children before they are read.
        click(R.id.ivColor);
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gvColorsGrid);
        assertEquals(15, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            GradientDrawable swatch = (GradientDrawable) grid.getChildAt(i).findViewById(R.id.tvColor).getBackground();
            assertEquals((int) activity.colorList.get(i), swatch.getColor().getDefaultColor());
        }
        assertEquals(15, grid.getChildCount());

        SeekBar slider = dialog.findViewById(R.id.seekBar1);
        // Width 30 and then the second swatch: the dialog closes, only the next stroke is red at
        // 30, and the earlier stroke keeps black at 15, since each stroke holds its own Paint.
        slider.setProgress(30);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertFalse(dialog.isShowing());
        stroke(activity, 100, 200, 60);
        Paint paint = strokes(activity).get(1).paint;
        assertEquals(Color.rgb(255, 0, 0), paint.getColor());
        assertEquals(30f, paint.getStrokeWidth(), 0f);
        assertEquals(Color.BLACK, strokes(activity).get(0).paint.getColor());
        assertEquals(15f, strokes(activity).get(0).paint.getStrokeWidth(), 0f);

        // Progress 0 maps to width 1, so the slider never gives a zero width.
        slider.setProgress(0);
        assertEquals(1, MainActivity.strokeWidth);
    }

    @Test
    public void backgroundsShowOneOverlayOrColourTheSlate() {
        // Math closes the dialog and shows only its overlay; choosing green afterwards hides that
        // overlay and colours the slate itself.
        click(R.id.ivSetting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvBKMath).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, visibility(R.id.tvbkEnglish));
        assertEquals(View.VISIBLE, visibility(R.id.tvbkMath));
        assertEquals(View.GONE, visibility(R.id.tvbkHindi));

        click(R.id.ivSetting);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBKGreen).performClick();
        assertEquals(View.GONE, visibility(R.id.tvbkMath));
        assertEquals(Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.rlMySlate).getBackground()).getColor());
    }
}
