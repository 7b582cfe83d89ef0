/*
 * Lets the user choose a sleep delay in minutes, from fixed radio options or a time picker dialog,
 * and hands it back to the caller as an activity result. Clicks set the sleepTime field. The
 * picker's onTimeSet converts hours and minutes into minutes and shows them in a label.
 * onBackPressed, also reached from the up arrow, puts the value under SLEEP_TIME in a result
 * intent with RESULT_OK before finishing. The value survives recreation through the saved instance
 * state, and like the settings screen it repaints its root from the stored theme in onStart and
 * closes on the app-wide exit broadcast.
 */
package com.lorberen.musicplayer.activity;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

public class SleepActivity extends AppCompatActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Key shared by the saved-state bundle and the result intent extra; both hold the delay in
     * minutes.
     */
    public static final String SLEEP_TIME = "com.lorberen.musicplayer.activity.SLEEP_TIME";
    private TextView txManualTime;
    /**
     * Delay in minutes; 0 is what the cancel option sets and what is returned until another choice
     * is made.
     */
    private int sleepTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Sleep Timer");
        }

        txManualTime = findViewById(R.id.txManualTimeSleep);
        txManualTime.setOnClickListener(this);
        findViewById(R.id.rbCancelSleep).setOnClickListener(this);
        findViewById(R.id.rb10Minutes).setOnClickListener(this);
        findViewById(R.id.rb20Minutes).setOnClickListener(this);
        findViewById(R.id.rb30Minutes).setOnClickListener(this);
        findViewById(R.id.rb45Minutes).setOnClickListener(this);
        findViewById(R.id.rb1hour).setOnClickListener(this);
        findViewById(R.id.rbManualTime).setOnClickListener(this);

        final LinearLayout lnToolbarContainerSleep = findViewById(R.id.lnToolbarContainerSleep);
        Drawable toolbarContainerBG = lnToolbarContainerSleep.getBackground();
        // Alpha 30 of 255 keeps the toolbar container and the radio group backgrounds faint over
        // the themed root layout.
        if (toolbarContainerBG != null) toolbarContainerBG.setAlpha(30);

        RadioGroup radioGroup = findViewById(R.id.radioGroupSleep);
        Drawable radioGroupBG = radioGroup.getBackground();
        if (radioGroupBG != null) radioGroupBG.setAlpha(30);

        registerExitBroadcastReceiver();
        // A recreated screen (rotation) keeps the delay chosen before.
        if (savedInstanceState != null) {
            sleepTime = savedInstanceState.getInt(SLEEP_TIME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SLEEP_TIME, sleepTime);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed, so the chosen delay is returned the same way as
        // with the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {

        final RadioGroup radioGroup = findViewById(R.id.radioGroupSleep);
        // Every click hides the manual-time label first; it becomes visible again only when
        // onTimeSet runs.
        txManualTime.setVisibility(View.INVISIBLE);

        // Fixed options set the minutes directly, so the one-hour option gives 60. The manual
        // option and a tap on its label both open the picker, and the label tap also re-selects
        // the manual radio button.
        switch (v.getId()) {
            case R.id.rbCancelSleep:
                sleepTime = 0;
                break;
            case R.id.rb10Minutes:
                sleepTime = 10;
                break;
            case R.id.rb20Minutes:
                sleepTime = 20;
                break;
            case R.id.rb30Minutes:
                sleepTime = 30;
                break;
            case R.id.rb45Minutes:
                sleepTime = 45;
                break;
            case R.id.rb1hour:
                sleepTime = 60;
                break;
            case R.id.rbManualTime:
                getManualTime();
                break;
            case R.id.txManualTimeSleep:
                getManualTime();
                radioGroup.check(R.id.rbManualTime);
                break;
        }
    }

    private void getManualTime() {
        // Resetting to 0 before showing the dialog means that if it is dismissed without a time
        // being set, 0 is returned rather than an earlier choice.
        sleepTime = 0;
        // The fragment gets its listener by casting the hosting activity, which is this class
        // through onTimeSet.
        DialogFragment timePickerFragment = new SleepTimePickerFragment();
        timePickerFragment.show(getSupportFragmentManager(), "Sleep time");
    }

    @Override
    public void onBackPressed() {
        // The intent only carries the delay as result data through setResult; it is never started.
        Intent intent = new Intent(SleepActivity.this, MainActivity.class);
        intent.putExtra(SLEEP_TIME, sleepTime);
        // The result has to be set before finish for the caller to receive it.
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /*
     * setting theme
     * */
    @Override
    protected void onStart() {
        super.onStart();
        // Applies the stored theme again each time the screen becomes visible.
        setActivityTheme();
    }

    /**
     * Same selection as in the settings screen: theme 1 is the database image, 2 a fixed color, 6
     * a bundled drawable, and any other value a gradient from two stored colors.
     */
    private void setActivityTheme() {
        int selectedTheme = new StorageUtil(getApplicationContext()).getSelectedTheme();
        LinearLayout linearLayoutSleep = findViewById(R.id.ln_layout_root_sleep_activity);
        StorageUtil storageUtil = new StorageUtil(getApplicationContext());

        switch (selectedTheme) {
            case 1:
                try {
                    Bitmap bitmap = getCustomImage();
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    linearLayoutSleep.setBackground(bitmapDrawable);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 2:
                linearLayoutSleep.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    linearLayoutSleep.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException e) {
                    // On a missing drawable, theme 0 is stored and the method retries, which then
                    // lands in the gradient branch.
                    storageUtil.setSelectedTheme(0);
                    setActivityTheme();
                    e.printStackTrace();
                }
                break;
            default:
                int[] colors = {Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};
                GradientDrawable.Orientation orientation = getGradientOrientation(storageUtil.getGradientStyle());
                GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
                gradientDrawable.setCornerRadius(0f);
                linearLayoutSleep.setBackground(gradientDrawable);
                break;
        }
    }

    /**
     * Style 5 or any unlisted number falls back to TR_BL.
     */
    private GradientDrawable.Orientation getGradientOrientation(int styleGradient) {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TR_BL;
        switch (styleGradient) {
            case 0:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case 1:
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 2:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 3:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 4:
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 6:
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case 7:
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
        }
        return orientation;
    }

    /**
     * Only the first row's image column is used; returns null when the query fails, no row exists
     * or the column is null.
     */
    private Bitmap getCustomImage() {
        final SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor customThemeCursor;
        byte[] imageInByte = null;

        try {
            customThemeCursor = db.query("custom_theme", null, null, null, null, null, null);
        } catch (Exception e) {
            customThemeCursor = null;
            e.printStackTrace();
        }

        if (customThemeCursor != null) {
            if (customThemeCursor.moveToFirst()) {
                imageInByte = customThemeCursor.getBlob(customThemeCursor.getColumnIndex("image"));
            }
            customThemeCursor.close();
        }

        if (imageInByte != null) {
            return BitmapFactory.decodeByteArray(imageInByte,0, imageInByte.length);
        } else {
            return null;
        }
    }

    /*
     * broadcastReceiver
     * */
    //to receive broadcast for the purpose of closing the activity
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(action)) {
                SleepActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any IllegalArgumentException from unregistering is printed and ignored.
        unregisterExitBroadcastReceiver();
    }

    /**
     * registers the broadcastReceiver that closes this activity on app exit
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisters the broadcastReceiver
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the picked clock time as a duration: 1:30 gives 90 minutes and the label "Sleep in 1
     * hour, 30 minutes", and 2:01 gives 121 with "Sleep in 2 hours, 1 minute". The 24-hour picker
     * caps it at 23:59, which is 1439 minutes.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        sleepTime = (hourOfDay * 60) + minute;
        StringBuilder sb = new StringBuilder();
        sb.append("Sleep in ");
        sb.append(hourOfDay).append(hourOfDay > 1 ? " hours, " : " hour, ");
        sb.append(minute).append(minute > 1 ? " minutes" : " minute");
        txManualTime.setText(sb.toString());
        txManualTime.setVisibility(View.VISIBLE);
    }
}
