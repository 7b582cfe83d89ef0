/*
 * Shows the app's settings screen, where four switches mirror stored preferences through
 * SettingsUtil, two rows open the tab-customizing and theme screens, and three more rows launch
 * feedback mail, share and store-rating intents. onCreate binds the views, loads the switch states
 * and only then attaches the listeners that write changes back. It also registers a receiver that
 * finishes the screen on an app-wide exit broadcast, and onDestroy unregisters it. onStart
 * repaints the root layout from the theme stored in StorageUtil: a database image, a solid color,
 * a bundled drawable or a two-color gradient. Leaving by back or by the up arrow shows a restart
 * hint.
 */
package com.lorberen.musicplayer.activity;

import android.content.ActivityNotFoundException;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.customizetabs.CustomizeTabsActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.theme.ThemeActivity;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate on the application context; setInitialSettings and every switch listener
     * read or write the preferences through it.
     */
    private SettingsUtil settingsUtil;
    /**
     * Bound in onCreate and toggled either directly by the user or indirectly when its surrounding
     * row is tapped in onClick; the same holds for the three grid switches below.
     */
    private Switch switchRotateDiskSettings;
    private Switch switchAlbumGridSettings;
    private Switch switchArtistGridSettings;
    private Switch switchGenreGridSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check; older devices
        // keep an opaque status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ActionBar actionBar = getSupportActionBar();

        // The title and up arrow are set only when the toolbar actually became the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Settings");
        }

        settingsUtil = new SettingsUtil(getApplicationContext());

        ScrollView scrollViewSettings = findViewById(R.id.scrollViewSettings);
        Drawable bgScrollView = scrollViewSettings.getBackground();
        // Alpha 30 of 255 leaves this background about 12% opaque, so the themed background set on
        // the root layout in setActivityTheme mostly shows through; the toolbar container below
        // gets the same treatment.
        if (bgScrollView != null) bgScrollView.setAlpha(30);

        LinearLayout lnToolbarContainerSettings = findViewById(R.id.lnToolbarContainerSettings);
        Drawable toolbarContainerBG = lnToolbarContainerSettings.getBackground();
        if (toolbarContainerBG != null) toolbarContainerBG.setAlpha(30);

        // Every clickable row is routed to the single onClick below, which dispatches on the view
        // id.
        findViewById(R.id.lnSettingsCustomizeTabs).setOnClickListener(this);
        findViewById(R.id.lnSettingsTheme).setOnClickListener(this);
        findViewById(R.id.relRotateDiskSettings).setOnClickListener(this);
        findViewById(R.id.relAlbumGridSettings).setOnClickListener(this);
        findViewById(R.id.relArtistGridSettings).setOnClickListener(this);
        findViewById(R.id.relGenreGridSettings).setOnClickListener(this);
        findViewById(R.id.lnSettingsFeedback).setOnClickListener(this);
        findViewById(R.id.lnSettingsShare).setOnClickListener(this);
        findViewById(R.id.relRateAppSettings).setOnClickListener(this);

        switchRotateDiskSettings = findViewById(R.id.switchRotateDiskSettings);
        switchAlbumGridSettings = findViewById(R.id.switchAlbumGridSettings);
        switchArtistGridSettings = findViewById(R.id.switchArtistGridSettings);
        switchGenreGridSettings = findViewById(R.id.switchGenreGridSettings);

        // Loading the states before the listeners are attached means these setChecked calls do not
        // fire listeners that would write the same values straight back.
        setInitialSettings();

        // Each listener persists its switch at once; a toggle caused by tapping the row in onClick
        // also passes through here and is saved the same way.
        switchRotateDiskSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsUtil.setRotateDisk(isChecked);
            }
        });

        switchAlbumGridSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsUtil.setAlbumGrid(isChecked);
            }
        });

        switchArtistGridSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsUtil.setArtistGrid(isChecked);
            }
        });

        switchGenreGridSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsUtil.setGenreGrid(isChecked);
            }
        });

        // Paired with the unregister call in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerExitBroadcastReceiver();
    }

    /**
     * Copies the four stored booleans into the switches; it is called once from onCreate while no
     * listeners are attached yet.
     */
    private void setInitialSettings() {
        switchRotateDiskSettings.setChecked(settingsUtil.isRotateDisk());
        switchAlbumGridSettings.setChecked(settingsUtil.isAlbumGrid());
        switchArtistGridSettings.setChecked(settingsUtil.isArtistGrid());
        switchGenreGridSettings.setChecked(settingsUtil.isGenreGrid());
    }

    /**
     * The up arrow reuses onBackPressed, so it finishes the screen and shows the same restart hint
     * as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        // Taps on the four switch rows invert the switch's current state, which triggers that
        // switch's listener and saves the new value; the remaining rows start other screens or
        // external intents.
        switch (v.getId()) {
            case R.id.lnSettingsCustomizeTabs:
                final Intent intentCustomizeTabs = new Intent(SettingsActivity.this, CustomizeTabsActivity.class);
                startActivity(intentCustomizeTabs);
                break;
            case R.id.lnSettingsTheme:
                final Intent intentTheme = new Intent(SettingsActivity.this, ThemeActivity.class);
                startActivity(intentTheme);
                break;
            case R.id.relRotateDiskSettings:
                Toast.makeText(SettingsActivity.this, "rel rotate disk", Toast.LENGTH_SHORT).show();
                this.switchRotateDiskSettings.setChecked(!switchRotateDiskSettings.isChecked());
                break;
            case R.id.relAlbumGridSettings:
                this.switchAlbumGridSettings.setChecked(!switchAlbumGridSettings.isChecked());
                break;
            case R.id.relArtistGridSettings:
                this.switchArtistGridSettings.setChecked(!switchArtistGridSettings.isChecked());
                break;
            case R.id.relGenreGridSettings:
                this.switchGenreGridSettings.setChecked(!switchGenreGridSettings.isChecked());
                break;
            case R.id.lnSettingsFeedback:
                sendFeedback();
                break;
            case R.id.lnSettingsShare:
                shareApp();
                break;
            case R.id.relRateAppSettings:
                navigateToRateApp();
                break;
        }
    }

    /**
     * Tries the store app's market URI first; if no activity can handle it,
     * ActivityNotFoundException switches to the store's web page for the same package name, which
     * a browser can open.
     */
    private void navigateToRateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(rateIntent);
        }
    }

    /**
     * Builds a mailto SENDTO intent with recipient, subject and opening text already filled in,
     * then wraps it in a chooser so the user picks the mail app.
     */
    private void sendFeedback() {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@player-support.example", null));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@player-support.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback :: Music Knight");
        i.putExtra(Intent.EXTRA_TEXT, "My Concern Regarding the following,\n\n");
        startActivity(Intent.createChooser(i, "Send feedback"));
    }

    /**
     * Finishes through the default back handling, then warns that changed settings may only take
     * effect after a restart.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Toast.makeText(this, "you may need to restart the app", Toast.LENGTH_LONG).show();
    }

    /*
     * setting theme
     * */
    @Override
    protected void onStart() {
        // The theme is applied here rather than in onCreate so it is applied again whenever the
        // screen becomes visible, for example after returning from the theme screen.
        super.onStart();
        setActivityTheme();
    }

    /**
     * Picks the root background from the stored theme number: 1 decodes the image saved in the
     * database, 2 uses a fixed color resource, 6 uses a bundled drawable, and any other value
     * builds a gradient from two stored color strings and a stored style number.
     */
    private void setActivityTheme() {
        int selectedTheme = new StorageUtil(getApplicationContext()).getSelectedTheme();
        LinearLayout linearLayoutSettings = findViewById(R.id.ln_layout_root_settings_activity);
        StorageUtil storageUtil = new StorageUtil(getApplicationContext());

        switch (selectedTheme) {
            case 1:
                // Any failure while loading or decoding the image is printed, and the layout keeps
                // its current background.
                try {
                    Bitmap bitmap = getCustomImage();
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    linearLayoutSettings.setBackground(bitmapDrawable);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 2:
                linearLayoutSettings.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    linearLayoutSettings.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException e) {
                    // If the drawable is missing, theme 0 is stored and the method runs again;
                    // once the store returns 0, the call falls into the gradient branch and does
                    // not recurse further.
                    storageUtil.setSelectedTheme(0);
                    setActivityTheme();
                    e.printStackTrace();
                }
                break;
            default:
                // Both stored strings must be in a form Color.parseColor accepts, such as #RRGGBB
                // or #AARRGGBB, otherwise it throws IllegalArgumentException.
                int[] colors = {Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};
                GradientDrawable.Orientation orientation = getGradientOrientation(storageUtil.getGradientStyle());
                GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
                // A zero radius keeps square corners, so the gradient fills the layout edge to
                // edge.
                gradientDrawable.setCornerRadius(0f);
                linearLayoutSettings.setBackground(gradientDrawable);
                break;
        }
    }

    /**
     * Maps style numbers 0 to 4, 6 and 7 to fixed orientations; 5 and any unlisted value keep the
     * default, so style 5 and style 9 both give TR_BL (top-right to bottom-left).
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
     * Queries every row of custom_theme but uses only the first row's image column. Returns null
     * when the query throws, the table is empty or the column is null, and BitmapFactory also
     * returns null for bytes it cannot decode.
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
            // The cursor is closed whether or not a row was found; the database object is not
            // closed here.
            customThemeCursor.close();
        }

        if (imageInByte != null) {
            return BitmapFactory.decodeByteArray(imageInByte,0, imageInByte.length);
        } else {
            return null;
        }
    }

    /**
     * Shares a plain-text recommendation with a store link built from a fixed package name through
     * a chooser; any exception is printed and nothing else happens.
     */
    private void shareApp() {
        try {
            String appName = "Music Knight";
            String packageName = "com.lorberen.musicplayer";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            String shareMessage = "\nLet me recommend you this MP3 player\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + packageName;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Share app"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * broadcastReceiver
     * */
    //to receive broadcast for the purpose of closing the activity
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        // Finishes this activity only for the exit action that the filter in
        // registerExitBroadcastReceiver subscribes to; any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(action)) {
                SettingsActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here mirrors registration in onCreate, so the receiver is not left
        // attached to a destroyed activity.
        unregisterExitBroadcastReceiver();
    }

    /**
     * registers the broadcastReceiver that closes this activity on app exit
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            // If registration throws IllegalArgumentException, the error is printed and this
            // screen then does not close on the exit broadcast.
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
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as when registration failed; that case is printed and ignored.
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
