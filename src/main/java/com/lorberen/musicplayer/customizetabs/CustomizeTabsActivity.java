/*
 * Lets the user reorder, hide and show the home screen tabs and pick which tab opens first.
 * onCreate loads the rows of tab_layout_table into tabOrderList, and the RecyclerView adapter
 * shares that same list. Drags swap entries in the list, and checkbox changes replace an entry
 * with a copy that has the new visibility. The spinner writes the chosen home tab to SettingsUtil
 * on each selection. onStop writes each entry's list index as sort_order, with its visibility,
 * back to the table and keeps the home tab visible. onStart repaints the background from the saved
 * theme, and an exit broadcast finishes the activity.
 */
package com.lorberen.musicplayer.customizetabs;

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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CustomizeTabsActivity extends AppCompatActivity {

    /**
     * Finishes this activity when the app-wide exit broadcast arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(action)) {
                CustomizeTabsActivity.this.finish();
            }
        }
    };


    /**
     * Indexed by a row's _id in getTabOrderList, so the order here must match the table ids: a row
     * with _id 2 gets ic_tab_songs. An _id outside 0 to 9 has no icon here.
     */
    private final int img_ids[] = {
            R.drawable.ic_tab_folder,
            R.drawable.ic_tab_playlist,
            R.drawable.ic_tab_songs,
            R.drawable.ic_tab_album,
            R.drawable.ic_tab_artist,
            R.drawable.ic_tab_genre,
            R.drawable.ic_tab_mini_tracks,
            R.drawable.ic_tab_recent_play,
            R.drawable.ic_tab_most_play,
            R.drawable.ic_tab_recent_add
    };
    private static final String TAG = "CustomizeTabsActivity";
    private ArrayList<CustomizeTabsObject> tabOrderList;
    private CustomizeTabsAdapter mTabOrderAdapter;

    private Spinner spinnerCustomizeTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Customize Tabs");
        }

        // Must exist before getTabOrderList fills it and before the adapter is built, because the
        // adapter and the drag callback work on this same instance.
        tabOrderList = new ArrayList<>();

        getTabOrderList();

        mTabOrderAdapter = new CustomizeTabsAdapter(tabOrderList);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewTabOrder);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mTabOrderAdapter);
        // Caches as many row views as there are tabs, so every row is kept rather than rebound
        // while scrolling.
        recyclerView.setItemViewCacheSize(tabOrderList.size());

        Drawable toolbarBackground = findViewById(R.id.lnToolbarContainerCustomizeTabs).getBackground();

        if (toolbarBackground != null) {
            // Alpha runs from 0 to 255, so 30 leaves the panel mostly see-through over the themed
            // root background.
            toolbarBackground.setAlpha(30);
        }

        Drawable tabSelectionBackground = findViewById(R.id.lnTabSelectionCustomTabs).getBackground();

        if (tabSelectionBackground != null) {
            tabSelectionBackground.setAlpha(30);
        }
        //set background transparent
        Drawable recyclerBackground = recyclerView.getBackground();

        if (recyclerBackground != null) {
            recyclerBackground.setAlpha(30);
        }

        ArrayList<String> spinnerList = new ArrayList<>();
        Collections.addAll(spinnerList, getResources().getStringArray(R.array.tab_title_list));
        spinnerCustomizeTabs = findViewById(R.id.spinnerCustomizeTabs);

        SpinnerAdapterCustomizeTabs spinnerAdapterCustomizeTabs = new SpinnerAdapterCustomizeTabs(this, spinnerList);
        spinnerAdapterCustomizeTabs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustomizeTabs.setAdapter(spinnerAdapterCustomizeTabs);

        final SettingsUtil settingsUtil = new SettingsUtil(getApplicationContext());
        int tabId = settingsUtil.getHomeTabId();

        // A stored -1 leaves the spinner on its first entry. Any other value is used directly as a
        // position in tab_title_list.
        if (tabId != -1) {//-1 for "default"
            spinnerCustomizeTabs.setSelection(tabId);
        }

        spinnerCustomizeTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorDesign));
                // The position is stored as the home tab id, so the ids follow the order of
                // tab_title_list.
                settingsUtil.setHomeTabId(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only up and down drags are enabled; a swipe flag of 0 means rows can't be swiped away.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) { // without swipe direction as we are not swipe
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int pos_target = target.getAdapterPosition();
                // The backing list is changed together with the adapter notice, so the list order
                // matches the screen when saveTabSortOrder runs.
                Collections.swap(tabOrderList, fromPosition, pos_target);
                mTabOrderAdapter.notifyItemMoved(fromPosition, pos_target);
                return false;
            }


            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        };

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        mTabOrderAdapter.setTabSelectedListener(new TabSelectedListener() {
            @Override
            public void checkBoxOnCheckedChangeListener(boolean isChecked, int position) {
                // Replaces the entry with a copy that has the new visibility, 1 when checked and 0
                // when not. The other fields, including the loaded sort_order, are kept.
                CustomizeTabsObject obj = tabOrderList.get(position);
                CustomizeTabsObject customizeTabsObject;
                if (isChecked) {
                    customizeTabsObject = new CustomizeTabsObject(obj.getTab_id(), obj.getImg_id(), obj.getSort_order(), obj.getTab_title(), 1);
                    tabOrderList.set(position, customizeTabsObject);
                } else {
                    customizeTabsObject = new CustomizeTabsObject(obj.getTab_id(), obj.getImg_id(), obj.getSort_order(), obj.getTab_title(), 0);
                    tabOrderList.set(position, customizeTabsObject);
                }
            }
        });

        registerExitBroadcastReceiver();
    }

    /**
     * Loads the rows of tab_layout_table ordered by sort_order into {@link #tabOrderList}.
     * The _id column of a row is used as index into the tab icon list.
     * <p>
     * Please refer {@link CustomizeTabsObject} for understanding table columns
     */
    private void getTabOrderList() {

        // If the query throws, c stays null and the list stays empty, so the screen shows no tabs
        // and onStop saves nothing.
        SQLiteDatabase mDb = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor c = null;
        try {
            c = mDb.query("tab_layout_table", null, null, null, null, null,
                    "sort_order");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null) {//contains custom tabs ids in ascending order of sort_order columns
            while (c.moveToNext()) {
                int tab_id = c.getInt(c.getColumnIndex("_id"));
                int sort_order = c.getInt(c.getColumnIndex("sort_order"));
                String tab_title = c.getString(c.getColumnIndex("tab_title"));
                int visibility = c.getInt(c.getColumnIndex("visibility"));

                // A row's _id has to be a valid index into img_ids.
                int image_id = img_ids[tab_id];

                tabOrderList.add(new CustomizeTabsObject(tab_id, image_id, sort_order, tab_title, visibility));
            }
            // The cursor is closed only after every row has been copied into tabOrderList.
            c.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setActivityTheme();
    }

    private void setActivityTheme() {
        // Read on every onStart, so a theme chosen elsewhere shows up when the user returns to
        // this screen.
        int theme = new StorageUtil(getApplicationContext()).getSelectedTheme();
        LinearLayout linearLayout = findViewById(R.id.ln_layout_root_tab_order_activity);

        StorageUtil storageUtil = new StorageUtil(getApplicationContext());
        // Theme 2 is a solid color, 1 is the user's image from custom_theme, and 6 is a bundled
        // drawable. Every other value builds a two-color gradient.
        switch (theme) {

            case 2:
                linearLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;

            case 1:
                try {
                    // getCustomImage may return null. The background then draws nothing.
                    Drawable drawableCustomTheme = new BitmapDrawable(getResources(), getCustomImage());
                    linearLayout.setBackground(drawableCustomTheme);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 6:
                try {
                    linearLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException e) {
                    //drawable not found, so setting it back to theme 0
                    storageUtil.setSelectedTheme(0);
                    // Theme 0 falls through to the default gradient branch, so this second call
                    // doesn't come back here.
                    setActivityTheme();
                    e.printStackTrace();
                }
                break;

            default:
                // Color.parseColor throws IllegalArgumentException for a string it can't parse,
                // and this branch doesn't catch it.
                int[] colors = {Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};
                GradientDrawable gd = new GradientDrawable(getGradientOrientation(storageUtil.getGradientStyle()), colors);
                gd.setCornerRadius(0f);
                linearLayout.setBackground(gd);
                break;
        }
    }

    /**
     * Maps the stored gradient style to a direction. Styles 0 to 4, 6 and 7 have their own case,
     * while 5 and any other value fall to TR_BL. For example, style 2 gives TOP_BOTTOM and style 5
     * gives TR_BL.
     */
    private GradientDrawable.Orientation getGradientOrientation(int style) {
        switch (style) {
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
            case 6:
                return GradientDrawable.Orientation.BR_TL;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
            default:
                return GradientDrawable.Orientation.TR_BL;

        }
    }

    /**
     * Reads the image blob of the first custom_theme row. Returns null when the query fails, when
     * the table has no rows, when the blob is null, or when BitmapFactory can't decode the bytes.
     */
    private Bitmap getCustomImage() {
        byte[] image = null;
        Bitmap bitmap = null;
        SQLiteDatabase mDb = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor c = null;

        try {

            c = mDb.query("custom_theme", null, null, null, null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null) {

            if (c.moveToFirst()) {
                image = c.getBlob(c.getColumnIndex("image"));
            }
            c.close();

        }

        if (image != null) {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        return bitmap;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed finishes the activity and shows the restart toast.
        onBackPressed();
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Toast.makeText(this, "you may need to restart the app", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop stores the order and visibility each time the screen leaves view, not
        // only when it is closed.
        saveTabSortOrder();

    }

    private void saveTabSortOrder() {
        Log.d(TAG, "saveTabSortOrder: ");
        // Read before the loop so it can be compared with each tab's title. The spinner's titles
        // come from tab_title_list and are matched to tab_title by string equality.
        String tab = spinnerCustomizeTabs.getSelectedItem().toString();
        if (tabOrderList != null && tabOrderList.size() > 0) {

            SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();

            for (int i = 0; i < tabOrderList.size(); i++) {
                CustomizeTabsObject obj = tabOrderList.get(i);
                //check again for home tab not to hide
                if (obj.getTab_title().equals(tab)) {
                    // Changes the object in the list as well, so the checkbox shows this tab as
                    // visible if the screen is shown again.
                    obj.setVisibility(1);
                }

                ContentValues values = new ContentValues();
                // The list index becomes the new sort_order, so the order on screen after dragging
                // is the order saved. For example, the third row gets 2.
                values.put("sort_order", i);
                values.put("visibility", obj.getVisibility());

                try {
                    // Each row is matched by its _id. A failing update is logged and the loop goes
                    // on with the next tab.
                    db.update("tab_layout_table", values, "_id=" + obj.getTab_id(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterExitBroadcastReceiver();
    }


    /*registers the BroadcastReceiver that finishes this activity on the exit app broadcast*/
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, intentFilter);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered. It
     * is caught here, so onDestroy can't fail on it.
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
