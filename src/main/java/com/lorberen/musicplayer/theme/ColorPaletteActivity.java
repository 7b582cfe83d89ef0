/*
 * Lets the user build a two-color gradient theme. Each of two swatches opens a full-screen dialog
 * listing 26 five-color palette rows, and picking a color there sets that swatch and redraws the
 * preview. A spinner picks the gradient direction: its position is mapped to a GradientDrawable
 * orientation and also written to StorageUtil as a temporary style, which the spinner adapter
 * highlights. colorSelection is written to StorageUtil on each swatch click and tells the palette
 * adapter which stored color to mark. Nothing is kept until setColorTheme writes the style and
 * both colors, either from the save menu item or from the prompt shown on back after a change.
 */
package com.lorberen.musicplayer.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;

import static android.graphics.drawable.GradientDrawable.Orientation.BL_TR;
import static android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;
import static android.graphics.drawable.GradientDrawable.Orientation.BR_TL;
import static android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT;
import static android.graphics.drawable.GradientDrawable.Orientation.RIGHT_LEFT;
import static android.graphics.drawable.GradientDrawable.Orientation.TL_BR;
import static android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM;
import static android.graphics.drawable.GradientDrawable.Orientation.TR_BL;

public class ColorPaletteActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Which swatch the palette dialog edits: 1 for the first, 2 for the second. It is set in
     * onClick before the dialog opens.
     */
    private int colorSelection = 1;

    /**
     * Set by setGradient once the initial spinner callback has passed; onBackPressed asks to save
     * only when it is true.
     */
    private boolean changedColor = false;

    private ArrayList<ColorObject> colorList;

    private ColorPaletteAdapter colorAdapter;
    private Dialog paletteDialog;

    private StorageUtil storageUtil;

    /**
     * Spinner position 0 to 7 that setGradientStyle maps to an orientation; starts as the stored
     * style.
     */
    private int gradientStyle;
    /**
     * Current picks as color strings, parsed with Color.parseColor wherever they are drawn; they
     * reach StorageUtil only through setColorTheme.
     */
    private String mColor1;
    private String mColor2;

    private ImageView imgThemePreviewColorPalette;
    private Orientation gradientOrientation;

    /**
     * True until the first onItemSelected finishes, so the redraw for the spinner's initial
     * selection does not count as a change.
     */
    private boolean gradientFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_palette);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On API 19 and later the status bar is made translucent so the layout can draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Select Color");
        }

        // Seeds the editable state from stored values; Color.parseColor below throws if a stored
        // color string cannot be parsed.
        storageUtil = new StorageUtil(getApplicationContext());

        gradientStyle = storageUtil.getGradientStyle();
        mColor1 = storageUtil.getColor1();
        mColor2 = storageUtil.getColor2();

        imgThemePreviewColorPalette = findViewById(R.id.imgThemePreviewColorPalette);

        // Same as case 6 of setGradientStyle; only a fallback until the spinner reports its
        // selection and setGradientStyle replaces it.
        gradientOrientation = BR_TL;

        final ImageView imgColor1ColorPalette = findViewById(R.id.imgColor1ColorPalette);
        imgColor1ColorPalette.setOnClickListener(this);
        imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));

        final ImageView imgColor2ColorPalette = findViewById(R.id.imgColor2ColorPalette);
        imgColor2ColorPalette.setOnClickListener(this);
        imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));

        colorList = new ArrayList<>();
        getColorList();

        // The dialog must exist before its RecyclerView is looked up; in onCreate the field is
        // always still null here.
        if (paletteDialog == null) {
            initializeSortDialog();
        }
        // The list lives inside the dialog's content, not the activity layout, so it is found
        // through paletteDialog.
        RecyclerView recyclerView = paletteDialog.findViewById(R.id.recyclerViewColorPalette);
        colorAdapter = new ColorPaletteAdapter(this, colorList);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(colorAdapter);
        // A cache of 30 is larger than the 26 palette rows, so every row's views can stay cached.
        recyclerView.setItemViewCacheSize(30);

        ArrayList<String> gradientStyles = new ArrayList<>();
        // The order of this string array defines the spinner positions, which setGradientStyle
        // reads directly as case numbers, so reordering it changes which orientation each label
        // selects.
        Collections.addAll(gradientStyles, getResources().getStringArray(R.array.gradient_styles));

        Spinner spinnerGradientColorPalette = findViewById(R.id.spinnerGradientColorPalette);
        SpinnerAdapterGradientStyle adapterGradientStyle = new SpinnerAdapterGradientStyle(this, gradientStyles);
        adapterGradientStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGradientColorPalette.setAdapter(adapterGradientStyle);
        spinnerGradientColorPalette.setOnItemSelectedListener(this);
        // The spinner reports this selection through onItemSelected once it is laid out, and that
        // callback draws the first preview with the stored style.
        spinnerGradientColorPalette.setSelection(gradientStyle);

        // Each callback copies the clicked swatch (color1 to color5 of the row at position) into
        // mColor1 when colorSelection is 1, and into mColor2 otherwise. It then repaints that
        // swatch, closes the dialog and redraws the preview. For example, with colorSelection 2,
        // color3ObjectClick(1) sets mColor2 to "#996600". Holders take the listener when they are
        // created, so it must be set before the dialog is first shown and lays out its rows.
        colorAdapter.setColorObjectClickListener(new ColorObjectClickListener() {

            @Override
            public void color1ObjectClick(int position) {
                if (colorSelection == 1) {
                    mColor1 = colorList.get(position).getColor1();
                    imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));
                } else {
                    mColor2 = colorList.get(position).getColor1();
                    imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));
                }

                paletteDialog.dismiss();
                setGradient();
            }

            @Override
            public void color2ObjectClick(int position) {
                if (colorSelection == 1) {
                    mColor1 = colorList.get(position).getColor2();
                    imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));
                } else {
                    mColor2 = colorList.get(position).getColor2();
                    imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));
                }

                paletteDialog.dismiss();
                setGradient();
            }

            @Override
            public void color3ObjectClick(int position) {
                if (colorSelection == 1) {
                    mColor1 = colorList.get(position).getColor3();
                    imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));
                } else {
                    mColor2 = colorList.get(position).getColor3();
                    imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));
                }

                paletteDialog.dismiss();
                setGradient();
            }

            @Override
            public void color4ObjectClick(int position) {
                if (colorSelection == 1) {
                    mColor1 = colorList.get(position).getColor4();
                    imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));
                } else {
                    mColor2 = colorList.get(position).getColor4();
                    imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));
                }

                paletteDialog.dismiss();
                setGradient();
            }

            @Override
            public void color5ObjectClick(int position) {
                if (colorSelection == 1) {
                    mColor1 = colorList.get(position).getColor5();
                    imgColor1ColorPalette.setBackgroundColor(Color.parseColor(mColor1));
                } else {
                    mColor2 = colorList.get(position).getColor5();
                    imgColor2ColorPalette.setBackgroundColor(Color.parseColor(mColor2));
                }

                paletteDialog.dismiss();
                setGradient();
            }

        });
    }

    /**
     * Fills colorList with 26 fixed rows of five color strings; a row's index here is the position
     * passed to the click callbacks.
     */
    private void getColorList() {
        colorList.add(new ColorObject("#1a1a00", "#336600", "#333300", "#666633", "#999966"));
        colorList.add(new ColorObject("#996633", "#663300", "#996600", "#000000", "#cc9900"));
        colorList.add(new ColorObject("#cccc00", "#99cc00", "#006652", "#669900", "#009900"));
        colorList.add(new ColorObject("#009933", "#006600", "#339933", "#00cc00", "#33cc33"));
        colorList.add(new ColorObject("#99ff33", "#ccff33", "#ffff00", "#ff9900", "#66ff33"));
        colorList.add(new ColorObject("#cc3300", "#993300", "#cc6600", "#ffcc00", "#ffff66"));
        colorList.add(new ColorObject("#ccff66", "#99ff66", "#66ff66", "#00ff00", "#00cc66"));
        colorList.add(new ColorObject("#339966", "#669999", "#00cc99", "#00ff99", "#66ff99"));
        colorList.add(new ColorObject("#99ff99", "#ccff99", "#ffff99", "#ffcc66", "#ff9933"));
        colorList.add(new ColorObject("#ff3300", "#990000", "#800000", "#ff0000", "#ff6600"));
        colorList.add(new ColorObject("#ff9966", "#ffcc99", "#ffffcc", "#ccffcc", "#99ffcc"));
        colorList.add(new ColorObject("#66ffcc", "#00ffcc", "#009999", "#006666", "#003366"));
        colorList.add(new ColorObject("#006699", "#33cccc", "#00ffff", "#4DFFDB", "#ccffff"));
        colorList.add(new ColorObject("#C124B0", "#ffcccc", "#ff9999", "#ff6666", "#ff5050"));
        colorList.add(new ColorObject("#cc0000", "#993333", "#990033", "#cc0066", "#ff0066"));
        colorList.add(new ColorObject("#ff6699", "#ff99cc", "#ffccff", "#ccccff", "#66ccff"));
        colorList.add(new ColorObject("#33ccff", "#00ccff", "#0099cc", "#336699", "#3366cc"));
        colorList.add(new ColorObject("#0066cc", "#0099ff", "#3399ff", "#99ccff", "#cc99ff"));
        colorList.add(new ColorObject("#ff99ff", "#ff66cc", "#ff3399", "#cc6699", "#660033"));
        colorList.add(new ColorObject("#993366", "#cc3399", "#ff33cc", "#ff66ff", "#cc66ff"));
        colorList.add(new ColorObject("#9999ff", "#6699ff", "#0066ff", "#0033cc", "#003399"));
        colorList.add(new ColorObject("#000099", "#0000ff", "#3366ff", "#6666ff", "#9966ff"));
        colorList.add(new ColorObject("#cc33ff", "#ff00ff", "#cc0099", "#990099", "#993399"));
        colorList.add(new ColorObject("#cc00cc", "#cc00ff", "#9933ff", "#6600ff", "#3333cc"));
        colorList.add(new ColorObject("#3333ff", "#0000cc", "#000066", "#333399", "#666699"));
        colorList.add(new ColorObject("#6600cc", "#9900ff", "#9900cc", "#660066", "#212121"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed so that unsaved changes prompt there
        // too.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Runs for the initial spinner selection and for each later pick. It sets the closed spinner's
     * label (child 0) to white, overriding the highlight color initView gives the temporary style.
     * It then records the position as the temporary style the spinner adapter highlights, and
     * redraws. gradientFirst is cleared only after that redraw, so only later picks set
     * changedColor.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

        gradientStyle = position;
        storageUtil.setGradientStyleTemp(position);
        setGradientStyle();
        if (gradientFirst) {
            gradientFirst = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Maps the position to an orientation; for example, 4 gives BL_TR, which runs from bottom-left
     * to top-right. Any value outside 0 to 7 keeps the previous orientation. The preview is
     * redrawn in every case.
     */
    private void setGradientStyle() {
        switch (gradientStyle) {
            case 0:
                gradientOrientation = LEFT_RIGHT;
                break;

            case 1:
                gradientOrientation = RIGHT_LEFT;
                break;

            case 2:
                gradientOrientation = TOP_BOTTOM;
                break;

            case 3:
                gradientOrientation = BOTTOM_TOP;
                break;

            case 4:
                gradientOrientation = BL_TR;
                break;

            case 5:
                gradientOrientation = TR_BL;
                break;

            case 6:
                gradientOrientation = BR_TL;
                break;

            case 7:
                gradientOrientation = TL_BR;
                break;
        }
        setGradient();
    }

    /**
     * Rebuilds the preview as a two-stop gradient from mColor1 to mColor2 along
     * gradientOrientation; with LEFT_RIGHT, mColor1 sits at the left edge and mColor2 at the
     * right. Every call after the first spinner callback marks the state as changed, including a
     * pick of the same color.
     */
    private void setGradient() {
        if (!gradientFirst) {
            changedColor = true;
        }

        int[] colors = {Color.parseColor(mColor1), Color.parseColor(mColor2)};
        GradientDrawable gradientDrawable = new GradientDrawable(
                gradientOrientation,
                colors);
        gradientDrawable.setCornerRadius(0f);

        imgThemePreviewColorPalette.setBackground(gradientDrawable);
    }

    /**
     * Any view other than the first swatch selects slot 2. The slot is stored before the rows
     * rebind, so onBindViewHolder reads the new slot when placing selection marks; only then does
     * the dialog open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgColor1ColorPalette) {
            colorSelection = 1;
        } else {
            colorSelection = 2;
        }
        storageUtil.setClickedColorSelection(colorSelection);
        colorAdapter.notifyDataSetChanged();
        paletteDialog.show();
    }

    /**
     * Full-screen dialog with a transparent window and no dimming, so only its own layout covers
     * the activity. The back key closes it; a touch outside does not.
     */
    private void initializeSortDialog() {
        paletteDialog = new Dialog(this);
        paletteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        paletteDialog.setContentView(R.layout.color_palette_layout);

        Window window = paletteDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0;
            window.setAttributes(params);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        paletteDialog.setCancelable(true);
        paletteDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_color_palette, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; others, such as home, pass on to the superclass.
        if (item.getItemId() == R.id.menu_item_save_color_palette) {
            setColorTheme();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Commits the edit: stores 0 as the selected theme, writes the style to both the saved and the
     * temporary fields, stores both colors, then closes the activity.
     */
    private void setColorTheme() {
        storageUtil.setSelectedTheme(0);

        storageUtil.setGradientStyle(gradientStyle);
        storageUtil.setGradientStyleTemp(gradientStyle);
        storageUtil.setColor1(mColor1);
        storageUtil.setColor2(mColor2);

        Toast.makeText(this, "Succeed", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * With unsaved changes it asks first: Yes saves and closes, and Cancel closes without saving.
     * Dismissing the prompt any other way keeps the activity open. Without changes, the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (changedColor) {
            new AlertDialog.Builder(this)
                    .setTitle("Set Theme!")
                    .setMessage("Do you want to set as theme?")

                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setColorTheme();
                            finish();
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }

    }

}
