/*
 * Tests the theme screen reached from Settings. The cases are picking a bundled or the default
 * theme, adding and deleting a gallery image as the custom theme, saving a two-colour gradient in
 * ColorPaletteActivity, and a picker result that arrives before layout. open clicks a view, checks
 * that the started intent names the expected activity, and builds that activity from the same
 * intent. Choices are read back from StorageUtil and the custom_theme table of DBHelper. Screens
 * started afterwards show whether a choice carries over to them.
 */
package com.lorberen.musicplayer.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    /**
     * Built per test, after Robolectric has created the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StorageUtil storage = new StorageUtil(app);
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // As on a phone, a spinner reports its selection after layout, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestHost.install();
        // Every test opens the theme screen from this SettingsActivity.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so that later tests start without the setting.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void defaultAndBundledThemesAreStoredShownAndUsedByMain() {
        ThemeActivity theme = open(settings, R.id.lnSettingsTheme, ThemeActivity.class);
        View root = theme.findViewById(R.id.ln_layout_root_theme_activity);

        theme.findViewById(R.id.imgTheme6).performClick();
        // Tapping a bundled theme stores its number, here 6, and moves the tick to it.
        assertEquals(6, storage.getSelectedTheme());
        assertEquals(View.VISIBLE, theme.findViewById(R.id.imgSelectedTheme6).getVisibility());
        int bg6 = Color.parseColor("#4a148c");
        // A bundled theme is drawn as a GradientDrawable, whose colour is checked.
        assertEquals(bg6, ((GradientDrawable) root.getBackground()).getColor().getDefaultColor());

        // No custom image yet: Custom only asks for one, and theme 6 stays.
        theme.findViewById(R.id.imgThemeCustom).performClick();
        assertEquals("please select an image", ShadowToast.getTextOfLatestToast());
        assertEquals(6, storage.getSelectedTheme());

        theme.findViewById(R.id.imgThemeDefault).performClick();
        // Default is stored as 2, and the background becomes a plain ColorDrawable.
        assertEquals(2, storage.getSelectedTheme());
        assertEquals(View.GONE, theme.findViewById(R.id.imgSelectedTheme6).getVisibility());
        assertEquals(View.VISIBLE, theme.findViewById(R.id.imgSelectedThemeDefault).getVisibility());
        int dark2 = app.getColor(R.color.colorPrimaryDark2);
        assertEquals(dark2, ((ColorDrawable) root.getBackground()).getColor());

        // A MainActivity started after the choice shows the same colour.
        View mainRoot = TestHost.startMain().get().findViewById(R.id.ln_layout_root_main_activity);
        assertEquals(dark2, ((ColorDrawable) mainRoot.getBackground()).getColor());
    }

    @Test
    public void galleryImageIsStoredAndAppliedAndDeletingItReturnsToDefault() throws Exception {
        ThemeActivity theme = open(settings, R.id.lnSettingsTheme, ThemeActivity.class);
        theme.findViewById(R.id.imgAddThemeCustom).performClick();
        // The add button starts a pick for a result; peek leaves the request in place for
        // receiveResult.
        Intent pick = shadowOf(theme).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 40 by 60 red PNG in the cache dir, so there is an image that can be decoded.
        File image = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick as if the gallery had returned this file's URI.
        shadowOf(theme).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The image loads through Picasso, so this waits until the stored theme has switched to 1.
        TestHost.awaitPicasso(() -> storage.getSelectedTheme() == 1);
        assertEquals(1, storage.getSelectedTheme());
        // The custom image is kept as exactly one row in custom_theme.
        assertEquals(1, DatabaseUtils.queryNumEntries(DBHelper.getInstance(app).getReadableDatabase(), "custom_theme"));
        View root = theme.findViewById(R.id.ln_layout_root_theme_activity);
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, theme.findViewById(R.id.imgSelectedThemeCustom).getVisibility());
        assertEquals(View.VISIBLE, theme.findViewById(R.id.imgDeleteThemeCustom).getVisibility());

        // The stored theme is the Default the tick shows, also on the next visit.
        theme.findViewById(R.id.imgDeleteThemeCustom).performClick();
        // Deleting empties the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(DBHelper.getInstance(app).getReadableDatabase(), "custom_theme"));
        assertEquals(2, storage.getSelectedTheme());
        assertEquals(app.getColor(R.color.colorPrimaryDark2), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(View.VISIBLE, theme.findViewById(R.id.imgAddThemeCustom).getVisibility());
        // A freshly built screen reads the stored choice, so only the Default tick shows.
        ThemeActivity again = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.imgSelectedThemeDefault).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.imgSelectedTheme6).getVisibility());
    }

    @Test
    public void paletteColoursAndDirectionAreSavedAsTheGradientTheme() {
        // Starting from Default means the 0 asserted below shows the switch to the gradient theme.
        storage.setSelectedTheme(2);
        ThemeActivity theme = open(settings, R.id.lnSettingsTheme, ThemeActivity.class);
        ColorPaletteActivity palette = open(theme, R.id.imgMultiColorPalette, ColorPaletteActivity.class);

        // Slot 1 takes swatch 3 of row 2, and slot 2 takes swatch 5 of row 3.
        pickSwatch(palette, R.id.imgColor1ColorPalette, 2, R.id.imgColor3ColorObject); // "#006652"
        pickSwatch(palette, R.id.imgColor2ColorPalette, 3, R.id.imgColor5ColorObject); // "#33cc33"
        ((Spinner) palette.findViewById(R.id.spinnerGradientColorPalette)).setSelection(2); // Top to Bottom
        // With the property set in setUp, the spinner delivers selection 2 only after layout,
        // which idle lets happen.
        TestHost.idle();
        // Saving stores the colours, the direction and theme 0, shows Succeed and finishes the
        // palette screen.
        shadowOf(palette).clickMenuItem(R.id.menu_item_save_color_palette);

        assertEquals("Succeed", ShadowToast.getTextOfLatestToast());
        assertTrue(palette.isFinishing());
        assertEquals(0, storage.getSelectedTheme());
        assertEquals("#006652", storage.getColor1());
        assertEquals("#33cc33", storage.getColor2());
        assertEquals(2, storage.getGradientStyle());

        // Settings shows it when it starts again.
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GradientDrawable bg = (GradientDrawable) next.findViewById(R.id.ln_layout_root_settings_activity)
                .getBackground();
        // The colours come in slot order, and gradient style 2 gives TOP_BOTTOM.
        assertArrayEquals(new int[]{Color.parseColor("#006652"), Color.parseColor("#33cc33")}, bg.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, bg.getOrientation());
    }

    /** The picker's result reaches a recreated screen before its first layout: nothing is loaded. */
    @Test
    public void aPickArrivingBeforeLayoutLeavesTheScreenUsable() {
        ThemeActivity theme = open(settings, R.id.lnSettingsTheme, ThemeActivity.class);
        theme.findViewById(R.id.imgAddThemeCustom).performClick();
        Intent pick = shadowOf(theme).peekNextStartedActivityForResult().intent;
        // create and start only, so this screen has been neither resumed nor laid out when the
        // result comes.
        ThemeActivity recreated = Robolectric.buildActivity(ThemeActivity.class).create().start().get();
        // The result answers the first screen's request but is handed to the new one, with a
        // content URI instead of a file URI.
        shadowOf(recreated).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The window must not keep FLAG_NOT_TOUCHABLE, which would block every touch on the
        // screen.
        assertEquals(0, recreated.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** Opens the palette dialog from a colour slot and taps one swatch of a row. */
    private static void pickSwatch(ColorPaletteActivity palette, int slotId, int row, int swatchId) {
        palette.findViewById(slotId).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewColorPalette);
        // The dialog's list has no size here, and RecyclerView binds no row holders until it is
        // measured and laid out; without this, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(swatchId).performClick();
        // Tapping a swatch closes the dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    private static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        // Takes the intent the click started and checks its target before building anything.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the same intent so its extras reach the new activity; setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
