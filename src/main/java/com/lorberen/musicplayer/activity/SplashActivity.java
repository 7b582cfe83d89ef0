/*
 * Launch screen that gets read access to external storage before moving on to MainActivity.
 * onCreate opens the writable database and calls checkNeededPermission. A grant can come at once,
 * from the system dialog in onRequestPermissionsResult, or from the app settings page in
 * onActivityResult; each records it in StorageUtil and calls navigateToMainActivity. That method
 * compares the installed version code with the one saved in SettingsUtil. When the installed code
 * is newer, it prunes lyrics rows for missing files and saves the code, then starts MainActivity
 * after a short delay. Refusal paths show a toast or open settings and never start MainActivity.
 */
package com.lorberen.musicplayer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Opened in onCreate before checkNeededPermission runs, so clearInvalidSongsCache can rely on
     * it being set.
     */
    private SQLiteDatabase database;
    private StorageUtil storageUtil;
    /**
     * Delay in milliseconds before MainActivity is started.
     */
    private static final int SPLASH_TIME_OUT = 1500;
    /**
     * Used as the request code for both the permission request and the settings activity, so both
     * result callbacks check for it.
     */
    private static final int P_READ_EXTERNAL_STORAGE = 2000;
    private final String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // FLAG_LAYOUT_NO_LIMITS lets the splash layout extend past the screen edges, behind the
        // system bars.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        storageUtil = new StorageUtil(getApplicationContext());
        Context context = getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        checkNeededPermission();
    }

    /**
     * Already granted means go straight on. If the user refused before and Android asks for a
     * rationale, the explanation dialog comes first. Otherwise the system request is made
     * directly.
     */
    private void checkNeededPermission() {
        if (ContextCompat.checkSelfPermission(this, readPermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, readPermission)) {
                permissionExplanation();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{readPermission}, P_READ_EXTERNAL_STORAGE);
            }
        } else {
            storageUtil.setPermissionGranted(true);
            navigateToMainActivity();
        }
    }

    private void navigateToMainActivity() {
        try {
            // For example, with saved code 5 and installed code 6, the cleanup runs once and 6 is
            // saved, so the next launch takes the usual branch. If the package lookup throws, the
            // cleanup is skipped but navigation below still happens.
            int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (code > new SettingsUtil(getApplicationContext()).getAppVersion()) {
                clearInvalidSongsCache();
                new SettingsUtil(getApplicationContext()).setAppVersion(code);
                Log.d(TAG, "navigateToMainActivity: updated");
            } else {
                Log.d(TAG, "navigateToMainActivity: usual");
            }
            Log.d(TAG, "navigateToMainActivity: code: " + code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A Handler built without a Looper uses the current thread's looper, here the main thread.
        // Finishing the splash keeps Back from returning to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Reads every song_data path in lyrics_table. If the query throws, the cursor stays null and
     * nothing is deleted.
     */
    private void clearInvalidSongsCache() {
        Cursor cursor = null;
        try {
            cursor = database.query("lyrics_table", new String[]{"song_data"},
                    null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String songData = cursor.getString(cursor.getColumnIndex("song_data"));
                File file = new File(songData);
                // Rows whose song file no longer exists on disk are deleted. The delete matches
                // the same path string exactly.
                if (!file.exists()) {
                    try {
                        database.delete("lyrics_table", "song_data = ?", new String[]{songData});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Shown only after an earlier refusal. Allow repeats the system request with the same request
     * code, and Deny records the refusal and stays on this screen.
     */
    private void permissionExplanation() {
        new AlertDialog.Builder(this)
                .setTitle("Permission required!")
                .setMessage("  to read all the music files from device to play")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{readPermission}, P_READ_EXTERNAL_STORAGE);
                    }
                }).setNegativeButton("Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                storageUtil.setPermissionGranted(false);
                Toast.makeText(SplashActivity.this, "permission denied", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    /**
     * Reached when the permission was denied and Android no longer offers a rationale, so another
     * request would show no dialog. The app details page is opened instead, and its return lands
     * in onActivityResult.
     */
    private void manualPermission() {
        Toast.makeText(this, "Please allow permission manually to use this app", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, P_READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app details settings: the permission may have been granted there by hand.
        if (requestCode == P_READ_EXTERNAL_STORAGE
                && ContextCompat.checkSelfPermission(this, readPermission) == PackageManager.PERMISSION_GRANTED) {
            storageUtil.setPermissionGranted(true);
            navigateToMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android delivers when the request is interrupted, is
        // ignored.
        if (requestCode == P_READ_EXTERNAL_STORAGE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storageUtil.setPermissionGranted(true);
                navigateToMainActivity();
            } else {
                // No rationale after a denial means the user chose not to be asked again, so the
                // only route left is the settings page.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    manualPermission();
                }
                else {
                    storageUtil.setPermissionGranted(false);
                    Toast.makeText(this, "Allow permissions for better experience", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
