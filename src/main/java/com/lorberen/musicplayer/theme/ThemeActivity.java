/*
 * Lets the user choose the background of the app's screens from a two-colour gradient, a photo
 * picked from the gallery, a plain colour or a bundled drawable, and previews the choice on this
 * screen's root layout. The choice is kept as an integer through StorageUtil (1 custom photo, 2
 * plain colour, 6 bundled drawable, other values the gradient). A picked photo is scaled by
 * Picasso to the root layout's size, stored as a PNG blob in the custom_theme table, and decoded
 * back from there for both the tile thumbnail and the background. Checkmark images mark the
 * current choice: handlers hide them all, show one, then setActivityTheme repaints from the stored
 * value. The screen also finishes itself when the exit broadcast arrives.
 */
package com.lorberen.musicplayer.theme;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;

/**
 * Handles taps on all theme tiles and buttons itself, which is why onClick dispatches by view id.
 */
public class ThemeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ThemeActivity";
    /**
     * Request code passed to startActivityForResult for the gallery pick and matched again in
     * onActivityResult.
     */
    private static final int I_LOAD_IMAGE = 500;
    /**
     * Action the exit receiver listens for; a broadcast with exactly this action finishes the
     * activity.
     */
    private static final String BROADCAST_EXIT_APP = "com.lorberen.musicplayer.service.BROADCAST_EXIT_APP";
    /**
     * Created lazily on the first photo pick by initializeLoadDialog and reused after that; both
     * Target callbacks dismiss it.
     */
    private Dialog loadDialog;
    /**
     * Set true only by setCustomThemeImage when a stored blob decodes, and false by
     * removeCustomThemeImage; decides which of add and delete is shown and whether tapping the
     * custom tile can select it.
     */
    private boolean custom_image_available = false;
    private ImageView imgAddThemeCustom;
    private ImageView imgDeleteThemeCustom;
    private RelativeLayout relLayoutRootTheme;
    private ImageView imgSelectedThemeColor;
    private ImageView imgSelectedThemeCustom;
    private ImageView imgSelectedTheme6;
    private ImageView imgSelectedThemeDefault;
    private StorageUtil mStorageUtil;
    /**
     * Kept in a field so it stays reachable for the whole load, since Picasso holds a Target only
     * weakly.
     */
    private final Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "onBitmapLoaded: ");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            ContentValues values = new ContentValues();
            values.put("image", byteArray);
            SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
            try {
                if (db.insert("custom_theme", null, values) == 1) {
                    Log.d(TAG, "onBitmapLoaded: image saved");
                    // Theme 1 is the custom-photo choice that displaySelectedTheme and
                    // setActivityTheme both read back.
                    mStorageUtil.setSelectedTheme(1);
                    imgSelectedThemeCustom.setVisibility(View.VISIBLE);
                    // Reads the row back from the table instead of reusing the bitmap, so the
                    // thumbnail shows what was stored and custom_image_available and the
                    // add/delete buttons are updated in the same step.
                    setCustomThemeImage();
                    relLayoutRootTheme.setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    Log.e(TAG, "onBitmapLoaded: failed to save");
                }
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // Undoes the FLAG_NOT_TOUCHABLE that onActivityResult set before the load, so the
                // screen takes touches again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.d(TAG, "onBitmapFailed: " + "Exception: " + e);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "onPrepareLoad: ");
        }
    };
    /**
     * Custom tile; shows the stored thumbnail and is cleared with setImageResource(0) when the
     * photo is deleted.
     */
    private ImageView imgThemeCustom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set only when an action bar exists.
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Select Theme");
        }
        mStorageUtil = new StorageUtil(getApplicationContext());
        imgThemeCustom = findViewById(R.id.imgThemeCustom);
        relLayoutRootTheme = findViewById(R.id.ln_layout_root_theme_activity);
        imgSelectedThemeColor = findViewById(R.id.imgSelectedThemeColor);
        imgSelectedThemeCustom = findViewById(R.id.imgSelectedThemeCustom);
        ImageView imgThemeDefault = findViewById(R.id.imgThemeDefault);
        imgSelectedThemeDefault = findViewById(R.id.imgSelectedThemeDefault);
        ImageView imgTheme6 = findViewById(R.id.imgTheme6);
        imgSelectedTheme6 = findViewById(R.id.imgSelectedTheme6);
        ImageView imgMultiColorPalette = findViewById(R.id.imgMultiColorPalette);
        imgMultiColorPalette.setOnClickListener(this);
        imgDeleteThemeCustom = findViewById(R.id.imgDeleteThemeCustom);
        imgAddThemeCustom = findViewById(R.id.imgAddThemeCustom);

        imgThemeCustom.setOnClickListener(this);
        imgThemeDefault.setOnClickListener(this);
        imgTheme6.setOnClickListener(this);
        imgDeleteThemeCustom.setOnClickListener(this);
        imgAddThemeCustom.setOnClickListener(this);

        // Reads the stored photo first so custom_image_available is correct before the add/delete
        // buttons are chosen.
        setCustomThemeImage();
        setAddDeleteCustomThemeButtons();
        // Paired with the unregister call in onDestroy.
        registerExitBroadcastReceiver();

        LinearLayout lnToolbarThemeActivity = findViewById(R.id.lnToolbarThemeActivity);
        Drawable toolbarBackgroundDrawable = lnToolbarThemeActivity.getBackground();
        if (toolbarBackgroundDrawable != null) {
            // Alpha 30 out of 255 leaves the toolbar background mostly transparent so the theme
            // background shows through; the scroll view below gets the same treatment.
            toolbarBackgroundDrawable.setAlpha(30);
        }

        ScrollView scrollView = findViewById(R.id.scrollViewTheme);
        Drawable scrollViewBackgroundDrawable = scrollView.getBackground();
        if (scrollViewBackgroundDrawable != null) {
            scrollViewBackgroundDrawable.setAlpha(30);
        }
    }

    /**
     * Shows exactly one of the two buttons: delete when a photo is stored, add otherwise.
     */
    private void setAddDeleteCustomThemeButtons() {
        if (custom_image_available) {
            imgDeleteThemeCustom.setVisibility(View.VISIBLE);
            imgAddThemeCustom.setVisibility(View.GONE);
        } else {
            imgDeleteThemeCustom.setVisibility(View.GONE);
            imgAddThemeCustom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the stored theme to its checkmark: 0 the colour tile, 1 custom, 2 default colour, and
     * every other value, 6 included, the bundled image tile. It only ever shows one view, so
     * callers hide all four first.
     */
    private void displaySelectedTheme() {
        switch (mStorageUtil.getSelectedTheme()) {
            case 0:
                imgSelectedThemeColor.setVisibility(View.VISIBLE);
                break;
            case 1:
                imgSelectedThemeCustom.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgSelectedThemeDefault.setVisibility(View.VISIBLE);
                break;
            default:
                imgSelectedTheme6.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: ");
        if (view.getId() == R.id.imgAddThemeCustom || view.getId() == R.id.imgMultiColorPalette) {
            //do not invisible
        } else {
            if (view.getId() == R.id.imgThemeCustom) {
                if (custom_image_available) {
                    invisibleSelectedThemeCheckImages();
                }
            } else {
                invisibleSelectedThemeCheckImages();
            }

        }
        switch (view.getId()) {
            // The checkmarks were already hidden above; removeCustomThemeImage hides them again
            // and marks the default colour.
            case R.id.imgDeleteThemeCustom:
                removeCustomThemeImage();
                break;
            case R.id.imgAddThemeCustom:
                loadCustomImage();
                break;
            case R.id.imgThemeCustom:
                if (custom_image_available) {
                    imgSelectedThemeCustom.setVisibility(View.VISIBLE);
                    mStorageUtil.setSelectedTheme(1);
                } else {
                    Toast.makeText(this, "please select an image", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgThemeDefault:
                imgSelectedThemeDefault.setVisibility(View.VISIBLE);
                mStorageUtil.setSelectedTheme(2);
                break;
            case R.id.imgMultiColorPalette:
                Intent intent = new Intent(this, ColorPaletteActivity.class);
                startActivity(intent);
                break;
            // Of the six views registered with this listener, only imgTheme6 reaches this branch,
            // which stores theme 6.
            default:
                imgSelectedTheme6.setVisibility(View.VISIBLE);
                mStorageUtil.setSelectedTheme(6);

        }
        // Runs for every tap; after the palette tap it repaints before the other screen appears,
        // and onStart repaints again when the user returns.
        setActivityTheme();
    }

    /**
     * Deletes every row of custom_theme, since there is no where clause, then falls back to theme
     * 2 and clears the tile. If the delete throws, custom_image_available stays as it was.
     */
    private void removeCustomThemeImage() {
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        try {
            db.delete("custom_theme", null, null);
            custom_image_available = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        invisibleSelectedThemeCheckImages();
        imgSelectedThemeDefault.setVisibility(View.VISIBLE);
        mStorageUtil.setSelectedTheme(2);
        imgThemeCustom.setImageResource(0);
        setAddDeleteCustomThemeButtons();
    }

    private void loadCustomImage() {
        Log.d(TAG, "loadCustomImage: ");
        // Opens a picker over external images; the chosen uri comes back in onActivityResult under
        // I_LOAD_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, I_LOAD_IMAGE);
    }

    /**
     * Hides all four checkmarks; callers then show at most one.
     */
    private void invisibleSelectedThemeCheckImages() {
        imgSelectedThemeColor.setVisibility(View.GONE);
        imgSelectedThemeCustom.setVisibility(View.GONE);
        imgSelectedThemeDefault.setVisibility(View.GONE);
        imgSelectedTheme6.setVisibility(View.GONE);
    }

    /**
     * A title-less, centred, wrap-content dialog that dims what is behind it by half and has a
     * transparent window, so only its layout is visible. Back can cancel it, but a touch outside
     * cannot.
     */
    private void initializeLoadDialog() {
        loadDialog = new Dialog(this);
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.dialog_loading_layout);

        Window window = loadDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);
            window.setAttributes(params);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadDialog.setCancelable(true);
        loadDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");
        if (requestCode == I_LOAD_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {


                Uri path = data.getData();
                if (path != null) {
                    invisibleSelectedThemeCheckImages();
                    // The picked image is cropped and resized to the root layout's measured size
                    // so it fills the background exactly; both are 0 until the layout has been
                    // measured, and then the pick is skipped.
                    int targetWidth = relLayoutRootTheme.getMeasuredWidth();
                    int targetHeight = relLayoutRootTheme.getMeasuredHeight();

                    if (targetWidth > 0 && targetHeight > 0) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        if (loadDialog == null) {
                            initializeLoadDialog();
                        }
                        if (loadDialog != null) {
                            loadDialog.show();
                        }
                        try {
                            Picasso.get().load(path).centerCrop().resize(targetWidth, targetHeight).into(mTarget);
                        } catch (OutOfMemoryError err) {
                            Toast.makeText(this, "out of memory", Toast.LENGTH_SHORT).show();
                            err.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the first row of custom_theme, decodes its image blob and shows it on the custom tile,
     * setting custom_image_available only when decoding gives a bitmap. With an empty table, bytes
     * stays null and neither the tile nor the flag changes. The add/delete buttons are refreshed
     * on every path, including both exception handlers.
     */
    private void setCustomThemeImage() {
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Bitmap mthumbnail = null;
        try {
            Cursor cursor = db.query("custom_theme", null, null, null, null, null, null);
            try {
                byte[] bytes = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("image");

                        bytes = cursor.getBlob(index);

                    }
                    // The cursor is closed before decoding on the normal path; the inner handler
                    // closes it when an exception came earlier.
                    cursor.close();
                }

                if (bytes != null) {
                    mthumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

                if (mthumbnail != null) {
                    imgThemeCustom.setImageBitmap(mthumbnail);
                    custom_image_available = true;
                }
                setAddDeleteCustomThemeButtons();

            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                setAddDeleteCustomThemeButtons();
            }

        } catch (Exception e) {
            e.printStackTrace();
            setAddDeleteCustomThemeButtons();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        invisibleSelectedThemeCheckImages();
        displaySelectedTheme();
        setActivityTheme();
    }

    /**
     * Java still tests cases 1, 2 and 6 before default even though default is written first, so
     * default covers 0 and any other value. The gradient's two colour strings go through
     * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
     */
    private void setActivityTheme() {
        switch (mStorageUtil.getSelectedTheme()) {
            default:
                int[] colors = new int[]{Color.parseColor(mStorageUtil.getColor1()), Color.parseColor(mStorageUtil.getColor2())};
                GradientDrawable gd = new GradientDrawable(getGradientOrientation(mStorageUtil.getGradientStyle()),
                        colors);
                gd.setCornerRadius(0f);
                relLayoutRootTheme.setBackground(gd);
                break;
            case 1:
                try {
                    // The photo is decoded fresh from the table on each call, not taken from the
                    // tile.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), getCustomImage());
                    relLayoutRootTheme.setBackground(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                relLayoutRootTheme.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    relLayoutRootTheme.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException e) {
                    Toast.makeText(this, "Image is not available", Toast.LENGTH_SHORT).show();
                    if (mStorageUtil != null) {
                        mStorageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    } else {
                        mStorageUtil = new StorageUtil(getApplicationContext());
                        mStorageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    }
                    e.printStackTrace();
                }
        }
    }

    /**
     * Maps the stored gradient style 0 to 7 to an orientation; for example 2 gives TOP_BOTTOM, so
     * the first colour is at the top. Any other value gives TR_BL, the same as 5.
     */
    private GradientDrawable.Orientation getGradientOrientation(int gradientOrientation) {
        switch (gradientOrientation) {
            case 0:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 1:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 2:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 3:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 4:
                return GradientDrawable.Orientation.BL_TR;
            case 5:
                return GradientDrawable.Orientation.TR_BL;
            case 6:
                return GradientDrawable.Orientation.BR_TL;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
        }
        return GradientDrawable.Orientation.TR_BL;
    }

    /**
     * Same read as setCustomThemeImage but returns the bitmap; it is null when the query throws,
     * the table is empty or the blob does not decode. Only the first row is used.
     */
    private Bitmap getCustomImage() {
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        Cursor cursor = null;
        Bitmap mthumbnail = null;
        try {
            cursor = db.query("custom_theme", null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("image");

                bytes = cursor.getBlob(index);

            }
            cursor.close();
        }

        if (bytes != null) {
            mthumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        return mthumbnail;
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        super.onDestroy();
        unregisterExitBroadcastReceiver();
    }

    /**
     * IllegalArgumentException is unchecked and caught here, so callers need not handle it despite
     * the throws clause.
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter exitAppIntentFilter = new IntentFilter(BROADCAST_EXIT_APP);
            registerReceiver(exitAppBroadcastReceiver, exitAppIntentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * An intent with no action is ignored; only an exact match of BROADCAST_EXIT_APP finishes the
     * activity, and other actions fall through the switch.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case BROADCAST_EXIT_APP:
                    finish();
                    break;
            }
        }
    };
}
