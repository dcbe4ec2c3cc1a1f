/*
 * Runs a finger-drawing slate. A custom view records each touch gesture as a path-and-paint pair,
 * draws the committed list plus the stroke in progress, and can undo, clear or replay the strokes
 * point by point on a timer. Dialogs opened from the toolbar set stroke colour and width,
 * background, music, and sharing or saving; sharing and saving first write a window screenshot to
 * a cached PNG. At start the activity reads settings, usage counters and promotion entries from
 * Firebase Realtime Database, writing defaults for missing keys, and can stream a random
 * background track from Firebase Storage. Interstitial ads follow a tap counter kept in shared
 * preferences, and the back key goes through an exit dialog until allowBackExit is set.
 */
package azlo.solutions.magicslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends Activity {

    RelativeLayout drawingLayout;
    FingerLine fingerLine;
    ImageView deleteButton;
    ImageView revertButton;
    ImageView colorButton;
    ImageView replayButton;
    ImageView settingButton;
    ImageView okayButton;

    TextView englishBkText;
    TextView mathBkText;
    TextView hindiBkText;

    /**
     * mPaint and mPath are the stroke in progress. FingerLine's constructor creates them,
     * commitStroke hands them to pathList and replaces them, and replay swaps in a stored paint,
     * so any code holding a reference to either may find it replaced.
     */
    public Paint mPaint;
    public Path mPath;
    /**
     * Static, so the chosen colour and width outlive a recreated activity in the same process;
     * ColorsOptions writes them and each ACTION_DOWN copies them into the new stroke's paint.
     */
    static int strokeColor = Color.BLACK;
    static int strokeWidth = 15;
    /**
     * Filled by initColorList in onCreate; grid positions in ColorsOptions index straight into it.
     */
    ArrayList<Integer> colorList;

    /**
     * pathList holds every committed stroke in drawing order and is what onDraw paints;
     * pathListTemp is the snapshot a replay walks through while pathList is rebuilt one stroke at
     * a time.
     */
    private ArrayList<PaintStyle> pathList = new ArrayList<>();  // Stroke List
    private ArrayList<PaintStyle> pathListTemp = new ArrayList<>();  // Stroke List

    /**
     * Created lazily by PlayBackgroundMusic, reused for every track and released in onDestroy.
     */
    MediaPlayer bgmPlayer = null;
    SeekBar brushSeekBar;
    /**
     * True between onPause and onResume; the prepared listener checks it so that a track which
     * finishes preparing in the background does not start.
     */
    boolean paused = false;

    /**
     * Splits text[0] on the delimiters in text[1] (default "#"), turns each "#" into a line break,
     * and colours each token plus its trailing newline in a five-colour cycle. Example:
     * "Hello#World" becomes "Hello\nWorld"; the first token spans 0 to 6 in black, and the second
     * would end at 12 but is clamped to the length 11 and spans 6 to 11 in blue.
     */
    public static Spannable GetSpannable(String... text)
    {
        ArrayList<String> arrStrings = new ArrayList<>();
        int counter = 0;
        int index = 0;

        // The span offsets below assume that each token is followed in strToSet by exactly one
        // newline, which holds when tokens are separated by single "#" characters.
        UpdateArrayList(text[0],text.length > 1 ? text[1] : "#", arrStrings);
        String strToSet = text[0].replace("#","\n");
        Spannable WordToSpan = new SpannableString(strToSet);

        for (String item: arrStrings)
        {
            item = item + "\n";
            int curLen = item.length();

            // The last token has no newline after it in the text, so its end would run one past
            // the length; the clamp keeps setSpan in range.
            int end = counter + curLen;
            if (end > WordToSpan.length())
            {
                end = WordToSpan.length();
            }

            ForegroundColorSpan fcs;

            // Colour cycles with the token index
            switch (index % 5)
            {
                case 0: // BLACK
                    fcs = new ForegroundColorSpan(Color.BLACK);
                    WordToSpan.setSpan(fcs, counter, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 1: // BLUE
                    fcs = new ForegroundColorSpan(Color.BLUE);
                    WordToSpan.setSpan(fcs, counter, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 2: // RED
                    fcs = new ForegroundColorSpan(Color.RED);
                    WordToSpan.setSpan(fcs, counter, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 3: // MAGENTA
                    fcs = new ForegroundColorSpan(Color.MAGENTA);
                    WordToSpan.setSpan(fcs, counter, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 4: // BROWN
                    fcs = new ForegroundColorSpan(Color.parseColor("#8e4600"));
                    WordToSpan.setSpan(fcs, counter, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }

            // A sixth token goes back to black, because index % 5 wraps to 0.
            index++;
            counter = end;
        }

        return  WordToSpan;
    }

    /**
     * Clears arrList first, so the caller's earlier contents are discarded. The tokenizer uses
     * whitespace delimiters for the first hasMoreTokens check, then nextToken(delimiters) switches
     * it to the given set for good, so spaces stay inside tokens; empty or whitespace-only input
     * yields an empty list.
     */
    public static void UpdateArrayList(String passedString, String delimiters, ArrayList<String> arrList)
    {
        arrList.clear();
        //get list of tokens separated by any one of several delimiters
        //return this as a list
        try {
            StringTokenizer dataSplitter = new StringTokenizer(passedString);
            while (dataSplitter.hasMoreTokens())
            {
                // Throws NoSuchElementException when only delimiters are left, for instance on
                // input made only of "#" characters; the catch ends the loop and keeps any tokens
                // gathered so far.
                String token = dataSplitter.nextToken(delimiters);
                if (token.length() > 0)
                {
                    arrList.add(token);
                }
            }
        }
        catch(NoSuchElementException e)
        {
        }
    }

    /**
     * Formats the current date as year, abbreviated month and day, followed by the weekday name in
     * parentheses, both using the default locale. fetchRemoteSettings uses it for per-day usage
     * keys and GetClientId uses it to start a new client id; fetchRemoteSettings strips characters
     * such as "." that Firebase keys reject, which some locales put in abbreviated month names.
     */
    public static String getDayAndDate()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd");
        String formattedDate = sdf.format(cal.getTime());

        sdf = new SimpleDateFormat("EEEE");
        String dow = sdf.format(new Date());

        return formattedDate + " (" + dow +")";
    }


    /**
     * Pairs a stroke's path with the paint it was drawn with. commitStroke stores the live objects
     * and then allocates new ones, so later touches do not change a stored pair.
     */
    public class PaintStyle
    {
        Path path;          // Latest Stroke Path
        Paint paint;        // Latest Stroke Paint

        public PaintStyle(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    /**
     * A move of more than this many pixels along x or y from the touch-down point turns a tap into
     * a line; a gesture that stays within it is committed as a dot.
     */
    int touchSlop = 3;

    /**
     * One sampled position along a stroke, produced by samplePoints and read by the replay
     * runnable.
     */
    class FloatPoint
    {
        float pointX;           // Latest Touch Point
        float pointY;

        public FloatPoint(float pointX, float pointY) {
            this.pointX = pointX;
            this.pointY = pointY;
        }

        public float getX()
        {
            return  pointX;
        }

        public float getY()
        {
            return pointY;
        }
    }


    /**
     * Fixed palette of fifteen colours. GridAdapter draws one swatch per entry and ColorsOptions
     * maps the tapped grid position back into this list, so the order here sets the position in
     * the grid.
     */
    void initColorList()
    {
        colorList = new ArrayList<>();
        colorList.add(Color.BLACK);
        colorList.add(Color.RED);
        colorList.add(Color.YELLOW);
        colorList.add(Color.rgb(0,100,0));

        colorList.add(Color.CYAN);
        colorList.add(Color.BLUE);
        colorList.add(Color.MAGENTA);
        colorList.add(Color.WHITE);

        colorList.add(Color.rgb(255,140,00));
        colorList.add(Color.rgb(127,255,0));
        colorList.add(Color.rgb(153,255,203));
        colorList.add(Color.rgb(255,205,148));

        colorList.add(Color.rgb(238,130,238));
        colorList.add(Color.rgb(255,192,203));
        colorList.add(Color.rgb(0,128,128));
    }


    /**
     * Shows the colour grid and the brush-width seek bar in one dialog. Choices only update the
     * static strokeColor and strokeWidth; the stroke in progress keeps its paint, and the next
     * ACTION_DOWN applies the new values.
     */
    public void ColorsOptions()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_colors);
        GridView grid = dialog.findViewById(R.id.gvColorsGrid);
        GridAdapter adapter = new GridAdapter(this, colorList);
        grid.setAdapter(adapter);
        dialog.show();

        // Capture gridview item click
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                // Tapping a swatch closes the dialog, while moving the seek bar leaves it open.
                strokeColor = colorList.get(i);
                dialog.dismiss();
            }
        });

        brushSeekBar = dialog.findViewById(R.id.seekBar1);
        brushSeekBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        // The bar opens at the current width, so the thumb shows the last choice.
        brushSeekBar.setProgress(strokeWidth);

        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 maps to width 1 so that a stroke never gets width zero; for example,
                // progress 0 gives 1 and progress 20 gives 20.
                if (i == 0)
                {
                    strokeWidth = 1;
                }
                else {
                    strokeWidth = i;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Reached from onBackPressed until allowBackExit is set. The dialog is built from fields that
     * fetchRemoteSettings fills asynchronously, so if those reads have not returned, the promotion
     * blocks are not made visible, the message is hidden and the share button stays hidden.
     */
    public void ExitOptions()
    {
        // On the first back press of a session with an ad ready, the mandatory ad path is taken
        // instead of the dialog and the method returns; adsShownCount is then above zero, so the
        // next press builds the dialog.
        if (adsShownCount == 0 && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            ShowInterstitialAd(true);
            adsShownCount++;
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit);
        RelativeLayout rlOtherApp1 = dialog.findViewById(R.id.rlOtherApp1);
        RelativeLayout rlOtherApp2 = dialog.findViewById(R.id.rlOtherApp2);

        // Any non-zero App1Visible value from the database turns the first promotion block on.
        if (otherApp1Visible != 0)
        {
            rlOtherApp1.setVisibility(View.VISIBLE);
            rlOtherApp1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The market: scheme opens the store app; when no activity handles it, the
                    // catch falls back to the web page for the same id.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + otherApp1StoreId));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + otherApp1StoreId)));
                    }
                }
            });


            // Stored in a field, which the success callback reads when the download URL arrives
            // after this method has returned.
            this.otherApp1Image = dialog.findViewById(R.id.ivOtherAppImg1);
            if (otherApp1Img.length() > 0)
            {
                // Resolves the storage path to a download URL before loading the image; on failure
                // nothing happens and the image keeps what the layout gave it.
                storageRef.child(otherApp1Img).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Picasso.with(MainActivity.this).load(uri.toString()).placeholder(R.drawable.downloading).into(otherApp1Image);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
            }

            TextView textView = dialog.findViewById(R.id.tvOtherAppTitle1);
            textView.setText(otherApp1Title);
            textView = dialog.findViewById(R.id.tvOtherAppDetail1);
            textView.setText(otherApp1Details);
        }

        if (otherApp2Visible != 0)
        {
            rlOtherApp2.setVisibility(View.VISIBLE);
            rlOtherApp2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + otherApp2StoreId));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + otherApp2StoreId)));
                    }
                }
            });


            this.otherApp2Image = dialog.findViewById(R.id.ivOtherAppImg2);
            if (otherApp2Img.length() > 0)
            {
                storageRef.child(otherApp2Img).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Picasso.with(MainActivity.this).load(uri.toString()).placeholder(R.drawable.downloading).into(otherApp2Image);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
            }

            TextView textView = dialog.findViewById(R.id.tvOtherAppTitle2);
            textView.setText(otherApp2Title);
            textView = dialog.findViewById(R.id.tvOtherAppDetail2);
            textView.setText(otherApp2Details);
        }


        TextView message = dialog.findViewById(R.id.tvMessage);
        TextView share = dialog.findViewById(R.id.tvShare);
        TextView exit = dialog.findViewById(R.id.tvExit);

        // The message uses the same "#"-separated, colour-cycled format as the update text; a
        // blank or whitespace-only message hides the view.
        if (exitMessage.trim().length() > 0)
        {
            message.setText(GetSpannable(exitMessage));
        }
        else
        {
            message.setVisibility(View.GONE);
        }


        share.setVisibility(View.GONE);
        // usageCount only rises when the usage-counter read in fetchRemoteSettings returns, so the
        // share button appears only after that round trip.
        if (usageCount > 0)
        {
            share.setVisibility(View.VISIBLE);
        }


        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag before calling onBackPressed makes that call take the platform
                // path, which finishes the activity instead of reopening this dialog.
                allowBackExit = true;
                onBackPressed();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // shareText stays at its initial value unless the ShareText key was present in the
                // database.
                String shareBody = shareText;

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Share MagicSlate App Link with: "));

                // The share count goes up as soon as the chooser is launched, whether or not the
                // user completes a share.
                UpdateShareCount();

                allowBackExit = true;
                onBackPressed();
            }
        });

        dialog.show();
    }

    /**
     * Gate for onBackPressed: false sends back presses to ExitOptions, and only the exit and share
     * buttons set it to true.
     */
    boolean allowBackExit = false;

    @Override
    public void onBackPressed()
    {
        if (allowBackExit)
        {
            super.onBackPressed();
        }
        else
        {
            ExitOptions();
        }
    }

    /**
     * Supplies one colour swatch per palette entry. getItem and getItemId return placeholders, and
     * the click listener in ColorsOptions uses only the position.
     */
    public class GridAdapter extends BaseAdapter {
        private Activity activity;
        ArrayList<Integer> colors;
        private LayoutInflater inflater = null;

        public GridAdapter(Activity activity, ArrayList<Integer> colors) {
            this.activity = activity;
            this.colors = colors;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            int color = colors.get(position);

            // Reuses the recycled view when the grid passes one and inflates only when convertView
            // is null; the colour is set again on every call, so a recycled swatch never shows its
            // old colour.
            if (vi == null) {
                vi = inflater.inflate(R.layout.color_grid_item, null);
            }
            TextView colorSquare = vi.findViewById(R.id.tvColor);

            // The tvColor background in color_grid_item must be a GradientDrawable, or this cast
            // throws ClassCastException.
            // mutate() keeps the colour to this swatch; the resource's drawables share one state.
            GradientDrawable drawable = (GradientDrawable) colorSquare.getBackground().mutate();
            drawable.setColor(color);

            return vi;
        }

    }


    /**
     * Drawing surface added to drawingLayout in onCreate. Committed strokes live in the activity's
     * pathList and the stroke in progress in mPath and mPaint; onTouchEvent builds the stroke,
     * commitStroke stores it, and replayStrokes animates the list again through a Handler. It also
     * toggles okayButton, which onCreate looks up before any touch can arrive.
     */
    public class FingerLine extends View {

        /*
          获取Touch时间的坐标
         */
        Bitmap canvasBitmap;

        /**
         * startX and startY are the touch-down point, used for the slop test and as a dot's
         * centre; endX and endY are the latest move point, which commitStroke joins with a final
         * lineTo.
         */
        private float startX;
        private float startY;
        private float endX;             // Two Temporary touch points
        private float endY;
        /**
         * Replay state: the stroke being animated, its sampled points, and the handler that
         * schedules each frame, created on the first replay.
         */
        PaintStyle currentStyle;
        FloatPoint currentPoints[];
        Handler handler;

        public FingerLine(Context context) {
            this(context,null);
        }

        /**
         * Creates the first live path and paint, which onDraw paints before any touch; colour and
         * width come from the static fields and are applied again on every ACTION_DOWN.
         */
        public FingerLine(Context context, AttributeSet attrs) {
            super(context, attrs);

            //初始化Paint对象
            mPath =  new Path();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            //设置画笔样式
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setColor(strokeColor);
        }


        /**
         * Used so that the okay button, and with it sharing and saving, stays hidden while the
         * keyguard is up; onAttachedToWindow lets the activity show over the lock screen.
         */
        public boolean IsAppLocked(Context context) {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if( myKM.inKeyguardRestrictedInputMode()) {
                //it is locked
                return true;
            } else {
                //it is not locked
                return false;
            }
        }


        /**
         * Called on ACTION_UP to turn the live path into a committed PaintStyle. A tap that never
         * left the slop becomes a filled circle of radius strokeWidth at the touch-down point; a
         * moved stroke gets a final segment to the last move point and is also drawn into the
         * offscreen mCanvas. The fresh paint has no colour or width set, and ACTION_DOWN sets both
         * before the next stroke is drawn.
         */
        void commitStroke()
        {
            if (isDot)
            {
                mPaint.setStyle(Paint.Style.FILL);
                mPath.addCircle(startX,startY,strokeWidth, Path.Direction.CCW);
            }
            else
            {
                mPath.lineTo(endX,endY);
                mCanvas.drawPath(mPath, mPaint);
            }
            PaintStyle pathPaint = new PaintStyle(mPath, mPaint);

            pathList.add(pathPaint);

            // 准备新的Path和Paint
            mPath = new Path();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);

            // 让Path不进行显示
            mPath.reset();

            // Five or more committed strokes reveal the okay button unless the keyguard is up; for
            // example, it appears after the fifth ACTION_UP, and an undo back to four hides it
            // again.
            if (pathList.size() >= 5 && !IsAppLocked(getContext()))
            {
                okayButton.setVisibility(View.VISIBLE);
            }
            else
            {
                okayButton.setVisibility(View.GONE);
            }
        }

        /*
          Sample points along the stroke path
         */
        FloatPoint[] samplePoints(PaintStyle paintStyle)
        {
            // Samples one point per unit of path length, so the array size is the length
            // truncated: a 40.7-pixel stroke gives 40 points, at distances 0 to 39. A path shorter
            // than one pixel yields an empty array, which the replay treats as a stroke with
            // nothing to animate.
            PathMeasure pm = new PathMeasure(paintStyle.path, false);
            //获取整个路径的长度
            float length = pm.getLength();

            float distance = 0f;
            float speed = 1f;
            int counter = 0;
            float[] aCoordinates = new float[2];

            FloatPoint arrResult[] = new FloatPoint[(int)length];

            // For a length of 40.7, distance 40 still passes the first test, so the counter test
            // is what stops the loop before it writes past the 40-slot array.
            while (distance < length && counter < (int)length) {
                // 得到出路径和一些波长有关的坐标
                pm.getPosTan(distance, aCoordinates, null);

                distance += speed;
                arrResult[counter] = new FloatPoint(aCoordinates[0], aCoordinates[1]);
                counter++;
            }

            return arrResult;
        }

        /**
         * Set to true on each ACTION_DOWN and cleared once a move exceeds touchSlop; commitStroke
         * reads it to choose between a circle and a line.
         */
        boolean isDot = true;

        /**
         * Removes the newest committed stroke; on an empty list it only redraws and updates the
         * okay button. During a replay it removes the newest stroke replayed so far, and the
         * replay goes on adding the rest.
         */
        void undoLast()
        {
            if (pathList.size() > 0)
            {
                pathList.remove(pathList.size() - 1);
            }
            invalidate();

            if (pathList.size() >= 5 && !IsAppLocked(getContext()))
            {
                okayButton.setVisibility(View.VISIBLE);
            }
            else
            {
                okayButton.setVisibility(View.GONE);
            }
        }

        /**
         * While either index is non-zero, a replay is running and onTouchEvent and replayStrokes
         * ignore touches and taps.
         */
        int replayIndex = 0;
        /**
         * replayIndex indexes pathListTemp, and pointIndex indexes currentPoints of that stroke.
         */
        int pointIndex = 0;

        /**
         * Animates the committed strokes again from a blank canvas. It snapshots pathList into
         * pathListTemp and clears pathList, then after one second a runnable traces each stroke's
         * sampled points every 25 ms. When a stroke is done it adds the stored stroke to pathList
         * and waits one second before the next. After the last stroke it resets the indices and
         * the live path and paint.
         */
        void replayStrokes()
        {
            // Returns when there is nothing to replay or either index shows that a replay is in
            // progress.
            if (pathList.size() == 0 || replayIndex > 0 || pointIndex > 0)
            {
                return;
            }

            // A shallow clone: the same PaintStyle objects are replayed and added back to
            // pathList, so replayed strokes keep their original paths and paints.
            pathListTemp = (ArrayList<PaintStyle>)pathList.clone();
            pathList.clear();

            replayIndex = 0;
            pointIndex = 0;
            invalidate();

            if (handler == null)
            {
                handler = new Handler();
            }

            // The first frame waits one second after the canvas has been blanked.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (replayIndex < pathListTemp.size())
                    {
                        // At the start of each stroke, its points are sampled once and reused for
                        // all of that stroke's frames.
                        if (pointIndex == 0)
                        {
                            currentStyle = pathListTemp.get(replayIndex);
                            currentPoints = samplePoints(currentStyle);
                        }

                        if (pointIndex < currentPoints.length)
                        {
                            if (pointIndex == 0)
                            {
                                // 准备新的Path和Paint
                                mPath = new Path();
                                // The live paint becomes the stored stroke's paint, so the partial
                                // path is drawn in the original colour and width.
                                mPaint = currentStyle.paint;
                                // 让Path不进行显示
                                mPath.reset();
                                mPath.moveTo(currentPoints[pointIndex].getX(), currentPoints[pointIndex].getY());
                            }

                            mPath.lineTo(currentPoints[pointIndex].getX(), currentPoints[pointIndex].getY());
                            invalidate();

                            // Advances 15 points per frame while the next step stays inside the
                            // array, then by 5; the next frame's length check handles any
                            // overshoot. For example, 40 points are drawn at indices 0, 15, 30 and
                            // 35, then pointIndex becomes 40 and the stroke is finished.
                            pointIndex = (pointIndex + 15 < currentPoints.length) ? pointIndex + 15 : pointIndex + 5;
                            handler.postDelayed(this,25);
                        }
                        else
                        {
                            // The complete stored path is added to pathList, so the points that
                            // frames skipped are drawn exactly, and the pause before the next
                            // stroke is one second.
                            pathList.add(currentStyle);
                            replayIndex++;
                            pointIndex = 0;
                            handler.postDelayed(this,1000);
                        }

                    }
                    else
                    {
                        // Resetting both indices to zero lets touches through again and allows
                        // another replay; the fresh paint gets its colour and width on the next
                        // ACTION_DOWN.
                        replayIndex = 0;
                        pointIndex = 0;
                        // 准备新的Path和Paint
                        mPath = new Path();
                        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeCap(Paint.Cap.ROUND);
                        // 让Path不进行显示
                        mPath.reset();
                    }
                }
            },1000);
        }

        /**
         * Canvas over canvasBitmap, recreated in onSizeChanged; commitStroke draws each moved
         * stroke into it.
         */
        public Canvas mCanvas;

        void clearAll()
        {
            pathList.clear();
            // Clearing pathListTemp as well makes a running replay stop at its next tick, because
            // replayIndex is then no longer below the list size.
            pathListTemp.clear();
            invalidate();
        }

        /*
            重写onDraw画布
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Committed strokes are drawn first, in order, so the live stroke drawn last appears
            // on top.
            if (pathList != null && !pathList.isEmpty())
            {
                for (PaintStyle paintPath : pathList) {

                    // Draw bitmap path
                    canvas.drawPath(paintPath.path, paintPath.paint);
                }
            }

            //        Drawing the connected points
            canvas.drawPath(mPath, mPaint);
        }

        /*
           画布的XY改变的监听
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The bitmap matches the view size and is replaced on every size change, dropping
            // whatever was drawn into the previous one.
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(canvasBitmap);
        }

        /*
           获取Touch事件的XY
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes touches without drawing while a replay animates, so user strokes do not mix
            // with replayed ones.
            if (replayIndex > 0 || pointIndex > 0) // replay is ON
            {
                return true;
            }
            float x = event.getX();
            float y = event.getY();
            switch(event.getAction()){
                // Each stroke starts from the current static colour and width; reset followed by
                // moveTo gives the path a fresh origin at the touch point.
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    mPaint.setColor(strokeColor);
                    mPaint.setStrokeWidth(strokeWidth);

                    // INITIALIZE PATH ---> INITIALIZE POINT IN onTouch
                    // 让Path不进行显示
                    mPath.reset();
                    mPath.moveTo(startX, startY);

                    isDot = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    endX = x;
                    endY = y;
                    // Compares against the touch-down point, not the previous move: with startX
                    // 100, a move to x 103 keeps the stroke a dot candidate, while x 104 makes it
                    // a line.
                    if (Math.abs(Math.abs(startX) - Math.abs(endX)) > touchSlop ||
                            Math.abs(Math.abs(startY) - Math.abs(endY)) > touchSlop) {

                        isDot = false;
                        mPath.lineTo(endX,endY);
                    }
                    break;

                // Lifting the finger commits the stroke; other actions, such as cancel, fall to
                // default and return without committing or redrawing.
                case MotionEvent.ACTION_UP:
                    commitStroke();
                    break;

                default:
                    return true;
            }

            //调用invalidate()会刷新画布会重走onDraw方法
            invalidate();

            // Returning true keeps this view as the target for the rest of the gesture, so MOVE
            // and UP events arrive here.
            return true;
        }
    }

    /**
     * Request code that onActivityResult matches to recognise the document-creation result from
     * SaveDrawing.
     */
    int saveRequestCode = 9999;

    /**
     * When the user picks a destination in the system create-document screen, this opens it for
     * writing and copies in the bytes of the cached PNG. A cancelled pick returns a non-OK result
     * and nothing is written; I/O errors are printed and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (requestCode == saveRequestCode && resultCode == Activity.RESULT_OK) {
            if (returnedIntent != null) {
                Uri uri = returnedIntent.getData();

                try {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    // The document receives the PNG that SaveDrawing captured.
                    fileOutputStream.write(java.nio.file.Files.readAllBytes(new File(new File(getCacheDir(), "images"), "image.png").toPath()));
                    fileOutputStream.close();
                    pfd.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap of its laid-out size;
     * SaveDrawing and ShareDrawing pass the decor view, so the image holds the whole window.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Background and music dialog. The three text backgrounds are mutually exclusive overlays that
     * leave drawingLayout's colour unchanged; the three colour choices hide every overlay and set
     * the layout colour.
     */
    public void MoreOptions()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_more);

        TextView tvEnglish = dialog.findViewById(R.id.tvBKEnglish);
        TextView tvHindi = dialog.findViewById(R.id.tvBKHindi);
        TextView tvMath = dialog.findViewById(R.id.tvBKMath);
        TextView tvWhite= dialog.findViewById(R.id.tvBKWhite);
        TextView tvBlack = dialog.findViewById(R.id.tvBKBlack);
        TextView tvGreen= dialog.findViewById(R.id.tvBKGreen);

        Switch switchBackgroundMusic = dialog.findViewById(R.id.switchBackgroundMusic);
        switchBackgroundMusic.setChecked(GamesSP.getBoolean("PlayBGM",true));
        // The music switch shows only when the database reported at least one track, and it reads
        // as on when the preference was never written.
        switchBackgroundMusic.setVisibility(bgmTrackCount > 0 ? View.VISIBLE : View.GONE);

        switchBackgroundMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean playBgm) {
                SharedPreferences.Editor editor = GamesSP.edit();

                // PlayBackgroundMusic reads this preference again, so turning the switch off stops
                // a playing track and turning it on fetches a new random track.
                editor.putBoolean("PlayBGM",playBgm);
                editor.commit();

                PlayBackgroundMusic();
            }
        });

        tvEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.VISIBLE);
                mathBkText.setVisibility(View.GONE);
                hindiBkText.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        tvMath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.GONE);
                mathBkText.setVisibility(View.VISIBLE);
                hindiBkText.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        tvHindi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.GONE);
                mathBkText.setVisibility(View.GONE);
                hindiBkText.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });

        tvBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.GONE);
                mathBkText.setVisibility(View.GONE);
                hindiBkText.setVisibility(View.GONE);
                drawingLayout.setBackgroundColor(Color.BLACK);
                dialog.dismiss();
            }
        });


        tvWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.GONE);
                mathBkText.setVisibility(View.GONE);
                hindiBkText.setVisibility(View.GONE);
                drawingLayout.setBackgroundColor(Color.WHITE);
                dialog.dismiss();
            }
        });


        tvGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishBkText.setVisibility(View.GONE);
                mathBkText.setVisibility(View.GONE);
                hindiBkText.setVisibility(View.GONE);
                drawingLayout.setBackgroundColor(Color.GREEN);
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Opened from the okay button; offers sharing or saving a screenshot of the slate.
     */
    public void PromoteCreativity()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_save_dlg);

        TextView tvShare = dialog.findViewById(R.id.tvShare);
        TextView tvSave = dialog.findViewById(R.id.tvSave);

        // CHECK FOR KITKAT APK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // ACTION_CREATE_DOCUMENT, which SaveDrawing uses, needs API 19, so the save choice is
            // hidden on older releases.
            tvSave.setVisibility(View.GONE);
        }

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDrawing();
                dialog.dismiss();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveDrawing();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes a PNG of the window to cache/images/image.png, overwriting any earlier capture, then
     * asks the system to create a document named image.png; onActivityResult copies the cached
     * file into the chosen document.
     */
    public void SaveDrawing()
    {
        try {
            File mFolders = new File(getCacheDir(), "images");
            mFolders.mkdirs();

            // mFolders + "/image.png" names the same file as the File(parent, child) form used
            // below.
            File mImages = new File(mFolders + "/image.png");
            FileOutputStream fos = new FileOutputStream(mImages);
            // The quality value 100 has no effect for PNG, which is lossless; if writing fails,
            // the exception is printed and the method still goes on to the picker.
            screenShot(getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        File mImages = new File(new File(getCacheDir(), "images"), "image.png");

        // getUriForFile needs this authority and the cache images path to be configured for the
        // app's FileProvider; otherwise it throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "azlo.solutions.magicslate.fileprovider", mImages);

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE, mImages.getName());

            // The result comes back to onActivityResult under saveRequestCode.
            startActivityForResult(intent,saveRequestCode);
        }
    }


    /**
     * Captures the window to the same cached PNG as SaveDrawing and sends it as a content URI
     * through a share chooser, with text that ends in a store link built from this package name.
     */
    public void ShareDrawing()
    {
        try {
            File mFolders = new File(getCacheDir(), "images");
            mFolders.mkdirs();

            File mImages = new File(mFolders + "/image.png");
            FileOutputStream fos = new FileOutputStream(mImages);
            screenShot(getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        File mImages = new File(new File(getCacheDir(), "images"), "image.png");
        Uri uri = FileProvider.getUriForFile(this, "azlo.solutions.magicslate.fileprovider", mImages);

        if (uri != null) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without access to this
            // app's cache directory.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,shareScreenshotText + "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(intent, "Share Your Drawing Using: "));
        }

    }

    /**
     * Starts or stops background music according to the PlayBGM preference, which defaults to on.
     * When on, it picks a random track number from 1 to bgmTrackCount, resolves that file's
     * Firebase Storage download URL and streams it. When a track ends, the completion listener
     * resets the player and calls this method again, so playback keeps moving through random
     * tracks until the preference is turned off.
     */
    public void PlayBackgroundMusic()
    {
        if (!GamesSP.getBoolean("PlayBGM",true))
        {
            if (bgmPlayer != null && bgmPlayer.isPlaying())
            {
                bgmPlayer.stop();
                bgmPlayer.reset();
            }

            return;
        }

        if (bgmPlayer == null)
        {
            bgmPlayer = new MediaPlayer();
            bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();

                    PlayBackgroundMusic();
                }
            });
        }

        if (bgmTrackCount > 0)
        {
            Random r = new Random();
            // nextInt(bgmTrackCount) returns 0 to count minus 1, so adding 1 gives 1 to count;
            // with 5 tracks, a draw of 2 selects MagicSlate/bgm_3.mp3.
            int trackId = r.nextInt(bgmTrackCount) + 1;

            // Reference to a randomly chosen background track
            StorageReference trackRef = storageRef.child("MagicSlate/bgm_" + Integer.toString(trackId) + ".mp3");

            trackRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri)
                {
                    // setDataSource needs an idle player, which a new player, the completion
                    // listener's reset and the stop-and-reset above provide; any exception here is
                    // swallowed and that track does not play.
                    try {
                        bgmPlayer.setDataSource(uri.toString());
                        bgmPlayer.prepareAsync();
                        bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // If the activity was paused while the track prepared, the track
                                // stays prepared and onResume starts it.
                                if (!paused)
                                {
                                    bgmPlayer.start();
                                }
                            }
                        });
                    } catch (Exception e) {
                        return;
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Uh-oh, an error occurred!
                }
            });
        }
    }

    ImageView otherApp1Image;               // Other App 1 Image
    ImageView otherApp2Image;               // Other App 2 Image

    /**
     * Update text that fetchRemoteSettings saves in preferences and showUpdateDialog reads back.
     */
    public String gNewVersionText = "";     // App Update Information
    /**
     * How many times the update dialog was cancelled, loaded from preferences; above 5 the dialog
     * can no longer be dismissed.
     */
    int updateCancelCount = 0;

    /**
     * Number of remote tracks; it stays 0 until the database answers, which keeps the music switch
     * hidden and PlayBackgroundMusic silent.
     */
    int bgmTrackCount = 0;

    /**
     * adsMaxPerSession caps interstitials per activity instance; adsDisplayCounter is the stored
     * tap count that must be exceeded before one shows, and a value of 0 turns ads off entirely.
     */
    int adsMaxPerSession = 1;                       // Shared through Firebase
    int latestAppVersion = 0; // Shared through Firebase
    int currentVersionCode = 0; // Installed APP

    /**
     * Goes above 0 once this launch's usage-counter read returns, and ExitOptions shows the share
     * button only after that.
     */
    int usageCount = 0;
    int adsDisplayCounter = 9;
    String exitMessage = "";
    String shareText = "";
    String shareScreenshotText = "";

    public FirebaseDatabase mFirebaseInstance;      // Firebase Database
    public StorageReference storageRef;
    /**
     * dateKey and clientKey hold the date and client id with . # $ [ ] removed, since Firebase
     * Realtime Database keys cannot contain those characters.
     */
    String dateKey;                                 // Firebase Key
    String clientKey;                               // Firebase Key

    /**
     * Promotion entries for the exit dialog, filled from 3_OtherAppsOnExit; a Visible value of 0
     * keeps that block off.
     */
    int otherApp1Visible = 0;
    String otherApp1Img = "";
    String otherApp1Title = "";
    String otherApp1Details = "";
    String otherApp1StoreId = "";

    int otherApp2Visible = 0;
    String otherApp2Details = "";
    String otherApp2Title = "";
    String otherApp2Img = "";
    String otherApp2StoreId = "";

    /**
     * Increments this client's share counter under 2_ShareInfo by reading it once and writing back
     * the value plus one; a missing node starts at 1. clientKey is set by fetchRemoteSettings,
     * which onCreate calls before any share can happen.
     */
    public void UpdateShareCount()
    {
        final String path = "01_MagicSlate/2_ShareInfo/" + clientKey;
        FirebaseDatabase database = mFirebaseInstance;

        DatabaseReference ref = database.getReference(path);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                int count = 1;

                if (dataSnapshot.getValue() != null)
                {
                    count = 1 + dataSnapshot.getValue(Integer.class);
                }

                mFirebaseInstance.getReference(path).setValue(count);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the stored update text with a button that opens this package's store page and finishes
     * the activity. Cancel is offered while the stored cancel count is 5 or less, and each cancel
     * raises the count by one, so after six cancels only Update Now remains. The dialog cannot be
     * dismissed with back or an outside touch.
     */
    void showUpdateDialog()
    {
        gNewVersionText = GamesSP.getString("NewVersionText", "");
        // No stored text means nothing is shown; the text comes from the database and is saved for
        // later launches.
        if (gNewVersionText.length() == 0) {
            return;
        }

        updateCancelCount = GamesSP.getInt("UpdateCancelCount", 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(15,15,15,20);
        textView.setText(GetSpannable(gNewVersionText));

        builder.setView(textView);
        builder.setPositiveButton((updateCancelCount > 5 ? "Update Now" : "Update"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
            }

        });

        if (updateCancelCount <= 5) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = GamesSP.edit();
                    editor.putInt("UpdateCancelCount", updateCancelCount + 1);
                    editor.commit();
                    dialog.dismiss();
                }
            });
        }

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Starts three independent single-value reads: settings under OtherInfo, today's usage
     * counter, and the exit-dialog promotions. Each returns later on its own. Missing keys are
     * written back with defaults, which seeds the database, and in most cases the local field
     * keeps its initial value. The version and update text are also saved to preferences, where
     * onCreate and showUpdateDialog read them on a later launch.
     */
    void fetchRemoteSettings()
    {
        dateKey = getDayAndDate();
        dateKey = dateKey.replace(".", "");
        dateKey = dateKey.replace("#", "");
        dateKey = dateKey.replace("$", "");
        dateKey = dateKey.replace("[", "");
        dateKey = dateKey.replace("]", "");

        // GetClientId reads GamesSP, so onCreate must assign GamesSP before this method runs. This
        // call also fills gClientId; UpdateShareCount later puts the stripped clientKey into its path.
        clientKey = GetClientId();
        clientKey = clientKey.replace(".", "");
        clientKey = clientKey.replace("#", "");
        clientKey = clientKey.replace("$", "");
        clientKey = clientKey.replace("[", "");
        clientKey = clientKey.replace("]", "");

        FirebaseDatabase database = mFirebaseInstance;
        DatabaseReference ref = database.getReference("01_MagicSlate/OtherInfo");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("AdsNoMoreThanCounter")) {     // Ads Per Session
                    adsMaxPerSession = dataSnapshot.child("AdsNoMoreThanCounter").getValue(Integer.class);
                } else {
                    // A missing key is created with 1 in the database only; adsMaxPerSession keeps
                    // its local default of 1 for this launch.
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/AdsNoMoreThanCounter").setValue(1);
                }

                if (dataSnapshot.hasChild("AdsDisplayCounter")) {     // Ads Main Counter
                    adsDisplayCounter = dataSnapshot.child("AdsDisplayCounter").getValue(Integer.class);
                } else {
                    // The database default written here is 3, but this launch keeps the local
                    // value of 9.
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/AdsDisplayCounter").setValue(3);
                }

                if (dataSnapshot.hasChild("ExitMessage")){
                    exitMessage = dataSnapshot.child("ExitMessage").getValue(String.class);
                }
                else
                {
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/ExitMessage").setValue("Thank you !");
                }

                if (dataSnapshot.hasChild("ShareScreenshotText")){
                    shareScreenshotText = dataSnapshot.child("ShareScreenshotText").getValue(String.class);
                }
                else
                {
                    // Unlike the other keys, this default is also applied locally, so ShareDrawing
                    // has text on this launch.
                    shareScreenshotText = "Magic Slate - Draw images, Write Letters & Numbers.\nDevelop Creative Thinking\n";
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/ShareScreenshotText").setValue(shareScreenshotText);
                }


                if (dataSnapshot.hasChild("ShareText")){
                    shareText = dataSnapshot.child("ShareText").getValue(String.class);
                }
                else
                {
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/ShareText").setValue("I would like to share this Magic Slate App with you. It is FUN. Just Try Once.\n\nGoogle Play Store Download Link:\nhttps://play.google.com/store/apps/details?id=azlo.solutions.MagicSlate");
                }

                // The latest version is saved rather than acted on here; onCreate has already
                // compared the previously saved value, so a new value affects the update check
                // from the next launch.
                if (dataSnapshot.hasChild("AppVersion")) {
                    latestAppVersion = dataSnapshot.child("AppVersion").getValue(Integer.class);
                    SharedPreferences.Editor editor = GamesSP.edit();
                    editor.putInt("LatestAppVersion", latestAppVersion);
                    editor.commit();
                }
                else
                {
                    // A missing AppVersion is seeded with the installed version code, which
                    // onCreate reads before calling this method.
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/AppVersion").setValue(currentVersionCode);
                }


                if (dataSnapshot.hasChild("NewVersionText")) {
                    gNewVersionText = dataSnapshot.child("NewVersionText").getValue(String.class);
                    SharedPreferences.Editor editor = GamesSP.edit();
                    editor.putString("NewVersionText", gNewVersionText);
                    editor.commit();
                }
                else
                {
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/NewVersionText").setValue("A new version of KidsApp is available.");
                }

                if (dataSnapshot.hasChild("BackgroundMusicCount")) {
                    bgmTrackCount = dataSnapshot.child("BackgroundMusicCount").getValue(Integer.class);
                    // Music starts only once the track count is known; when the key is missing
                    // nothing plays, even though 5 is written to the database.
                    PlayBackgroundMusic();
                }
                else
                {
                    mFirebaseInstance.getReference("01_MagicSlate/OtherInfo/BackgroundMusicCount").setValue(5);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // One counter per day: the path ends in the cleaned date followed by _(Usage), and
        // ShowInterstitialAd uses the same date prefix with _(Ads) to count shown ads.
        final String path = "01_MagicSlate/01_Usage/" + dateKey + "_(Usage)";
        database = mFirebaseInstance;

        DatabaseReference ref1 = database.getReference(path);
        ref1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Incremented whatever the stored value is, so the share button becomes available
                // as soon as this read returns.
                usageCount++;

                int count = 1;

                if (dataSnapshot.getValue() != null)
                {
                    count = 1 + dataSnapshot.getValue(Integer.class);
                }

                mFirebaseInstance.getReference(path).setValue(count);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        database = mFirebaseInstance;
        ref = database.getReference("01_MagicSlate/3_OtherAppsOnExit");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("App1Visible")) {
                    otherApp1Visible = dataSnapshot.child("App1Visible").getValue(Integer.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App1Visible").setValue(0);
                }

                if (dataSnapshot.hasChild("App1Img")) {
                    otherApp1Img = dataSnapshot.child("App1Img").getValue(String.class);
                } else {
                    // Missing promotion keys are written with the current local values, which are
                    // still the fields' initial values at this point.
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App1Img").setValue(otherApp1Img);
                }

                if (dataSnapshot.hasChild("App1Title")) {
                    otherApp1Title = dataSnapshot.child("App1Title").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App1Title").setValue(otherApp1Title);
                }

                if (dataSnapshot.hasChild("App1Details")) {
                    otherApp1Details = dataSnapshot.child("App1Details").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App1Details").setValue(otherApp1Details);
                }

                if (dataSnapshot.hasChild("App1PlayStoreId")) {
                    otherApp1StoreId = dataSnapshot.child("App1PlayStoreId").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App1PlayStoreId").setValue(otherApp1StoreId);
                }


                if (dataSnapshot.hasChild("App2Visible")) {
                    otherApp2Visible = dataSnapshot.child("App2Visible").getValue(Integer.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App2Visible").setValue(0);
                }

                if (dataSnapshot.hasChild("App2Img")) {
                    otherApp2Img = dataSnapshot.child("App2Img").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App2Img").setValue(otherApp2Img);
                }

                if (dataSnapshot.hasChild("App2Title")) {
                    otherApp2Title = dataSnapshot.child("App2Title").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App2Title").setValue(otherApp2Title);
                }

                if (dataSnapshot.hasChild("App2Details")) {
                    otherApp2Details = dataSnapshot.child("App2Details").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App2Details").setValue(otherApp2Details);
                }

                if (dataSnapshot.hasChild("App2PlayStoreId")) {
                    otherApp2StoreId = dataSnapshot.child("App2PlayStoreId").getValue(String.class);
                } else {
                    mFirebaseInstance.getReference("01_MagicSlate/3_OtherAppsOnExit/App2PlayStoreId").setValue(otherApp2StoreId);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Client id cached for this instance once GetClientId has read or created it.
     */
    public String gClientId = "";           // Unique App Id
    final String clientIdKey = "Client_Id"; // SharedPreference Key

    /**
     * Returns the cached id if there is one, else the id in preferences, else creates and stores a
     * new one from the current date, the device manufacturer and model, and a random digit from 1
     * to 8 (nextInt(8) returning 0 appends 1). Once stored, the same id comes back on every later
     * launch until the app's data is cleared.
     */
    public  String GetClientId()
    {

        if (gClientId.length() > 0)
        {
            return gClientId;
        }

        gClientId = GamesSP.getString(clientIdKey,"");

        if (gClientId.length() == 0)
        {
            Random rand = new Random();
            int value = rand.nextInt(8) + 1;

            String mNickName = Build.MANUFACTURER + "-" + Build.MODEL + Integer.toString(value);

            gClientId = getDayAndDate() + " - " + mNickName;

            SharedPreferences.Editor editor = GamesSP.edit();

            editor.putString(clientIdKey,gClientId);
            editor.commit();
        }

        return gClientId;
    }

    /**
     * Preferences holding the client id, music switch, ad tap counter, cancel count, and the
     * version data saved from the database; onCreate assigns it before any method that reads it.
     */
    public SharedPreferences GamesSP;       // App Shared Preferences

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // FLAG_SHOW_WHEN_LOCKED lets the slate appear above the lock screen, and IsAppLocked keeps
        // the okay button hidden there.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Sets up a full-screen window, preferences and Firebase handles, wires each toolbar button
     * and adds the drawing view. It then starts the remote reads, checks for an update using the
     * version saved on an earlier launch, and loads the first interstitial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Reset for each new activity instance, so the per-session ad cap and the first-exit ad
        // start over.
        adsShownCount = 0;

        // Must come before fetchRemoteSettings and any button handler, since GetClientId,
        // showUpdateDialog and ShowInterstitialAd all read it.
        GamesSP = getSharedPreferences("MagicSlate_V20",MODE_PRIVATE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        storageRef = FirebaseStorage.getInstance().getReference();

        settingButton = findViewById(R.id.ivSetting);
        drawingLayout = findViewById(R.id.rlMySlate);
        englishBkText = findViewById(R.id.tvbkEnglish);
        mathBkText = findViewById(R.id.tvbkMath);
        hindiBkText = findViewById(R.id.tvbkHindi);

        initColorList();

        deleteButton = findViewById(R.id.ivDelete);
        // Delete, undo, colour and settings taps also count toward the next interstitial through
        // ShowInterstitialAd(false); replay and okay taps do not.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerLine.clearAll();
                okayButton.setVisibility(View.GONE);
                ShowInterstitialAd(false);
            }
        });

        revertButton = findViewById(R.id.ivRevert);
        revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerLine.undoLast();
                ShowInterstitialAd(false);
            }
        });

        colorButton = findViewById(R.id.ivColor);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorsOptions();
                ShowInterstitialAd(false);
            }
        });

        // Created in code and added to the layout after the palette is ready; its constructor sets
        // up the first live path and paint.
        fingerLine = new FingerLine(this);
        drawingLayout.addView(fingerLine);

        replayButton = findViewById(R.id.ivReplay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerLine.replayStrokes();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreOptions();
                ShowInterstitialAd(false);
            }
        });

        okayButton = findViewById(R.id.ivOkay);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromoteCreativity();
            }
        });


        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is read before fetchRemoteSettings, so a missing AppVersion key is
            // seeded with a real value; if the lookup fails it stays 0 and the update check below
            // is skipped.
            currentVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        fetchRemoteSettings(); // Shared through Firebase

        latestAppVersion = GamesSP.getInt("LatestAppVersion", 0);

        // An update is flagged when both versions are known and differ; 0 on either side means
        // unknown.
        if (latestAppVersion != 0 && currentVersionCode != 0 && currentVersionCode != latestAppVersion) // Notify Update Needed
        {
            showUpdateDialog();
        }

        // The ad loads asynchronously, and ShowInterstitialAd shows nothing until isLoaded returns
        // true.
        LoadInterstitialAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused is set before pausing the player, so a track that finishes preparing afterwards
        // is not started by onPrepared.
        paused = true;

        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Resumes only if a player exists and music is still enabled; seekTo with the current
        // position keeps the place where playback paused.
        if (bgmPlayer != null && GamesSP.getBoolean("PlayBGM",true)) {
            bgmPlayer.start();
            bgmPlayer.seekTo(bgmPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bgmPlayer != null) {
            bgmPlayer.release();
        }
    }


    // Interstitial Ad
    public final String IntrstAds_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Preferences key for the count of ad-eligible taps, kept across launches.
     */
    public String TAG_GCounter = "CounterForGClicked";
    public InterstitialAd mInterstitialAd = null;
    /**
     * Interstitials shown by this activity instance, compared against adsMaxPerSession.
     */
    int adsShownCount = 0;

    /**
     * Creates a new InterstitialAd for the configured unit and starts loading it with the
     * child-directed flag set; ShowInterstitialAd calls it again right after each show, so another
     * ad loads.
     */
    public void LoadInterstitialAd()
    {
        // Initialize the Ads Service
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(IntrstAds_ID);

        AdRequest adRequest = new AdRequest.Builder().tagForChildDirectedTreatment(true).build();
        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * Either shows an ad or counts the tap. An optional call shows an ad only while this session
     * is under adsMaxPerSession and the stored tap count exceeds adsDisplayCounter; a mandatory
     * call skips both tests. With adsDisplayCounter 3, counts 0 to 3 are only incremented, so the
     * fifth counted tap shows the ad if it is loaded and the count resets to 0. If the ad is not
     * loaded, nothing is counted and the next tap tries again.
     */
    public void ShowInterstitialAd(boolean isMandatory)
    {
        if (mInterstitialAd == null)
        {
            return;
        }

        int counter = GamesSP.getInt(TAG_GCounter,0);

        // adsDisplayCounter 0 turns every ad off, mandatory ones included, because it is tested
        // before isMandatory.
        if (adsDisplayCounter > 0 && ((adsShownCount < adsMaxPerSession && counter > adsDisplayCounter) || isMandatory)) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                LoadInterstitialAd();
                adsShownCount++;
                SharedPreferences.Editor editor = GamesSP.edit();
                editor.putInt(TAG_GCounter, 0);
                editor.commit();


                // Each shown ad raises today's ads counter with the same read-then-write used for
                // the usage counter.
                final String path = "01_MagicSlate/01_Usage/" + dateKey + "_(Ads)";
                FirebaseDatabase database = mFirebaseInstance;

                DatabaseReference ref = database.getReference(path);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        int count = 1;

                        if (dataSnapshot.getValue() != null)
                        {
                            count = 1 + dataSnapshot.getValue(Integer.class);
                        }

                        mFirebaseInstance.getReference(path).setValue(count);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        } else {
            SharedPreferences.Editor editor = GamesSP.edit();
            editor.putInt(TAG_GCounter, counter + 1);
            editor.commit();
        }
    }
}
