/*
 * Loads one library JPEG as the DrawingView's background, lets the options menu change the view's
 * tool, colour, size and history, and writes the result back over the same file. The entry is
 * chosen by its position in the date-headed list from Toni.getIIsWithDate. Saving writes the JPEG,
 * then the thumbnail, then the library record, and clears the view's modified flag, which the back
 * key checks.
 */
package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.DrawingTool;
import com.Zenritro.Roscopei2000.Utils.Toni;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws on a library JPEG ("pos": its index in Toni.getIIsWithDate) and saves it back.
 */
public class DrawingActivity extends BaseActivity {

    private static final String TAG = DrawingActivity.class.getSimpleName();
    /**
     * Upper end of the size SeekBar; the size chosen there is raised to at least 1.
     */
    private static final int MAX_TOOL_SIZE = 50;
    DrawingView drawingView;
    ro2kimageinfo ii;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        // The index counts date headers too: in [day, A, B] pos 1 is A, so the caller must pass an
        // entry's index, since a header String fails the cast.
        ii = (ro2kimageinfo) Toni.getIIsWithDate(this).get(getIntent().getIntExtra("pos", 0));
        drawingView = findViewById(R.id.drawingView);
        drawingView.init(this);
        drawingView.setBackgroundBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + ii.fileURL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.tool_pen) {
            drawingView.setTool(DrawingTool.PEN);
        } else if (id == R.id.tool_eraser) {
            drawingView.setTool(DrawingTool.ERASER);
        } else if (id == R.id.tool_rect) {
            drawingView.setTool(DrawingTool.RECT);
        } else if (id == R.id.tool_circle) {
            drawingView.setTool(DrawingTool.CIRCLE);
        } else if (id == R.id.tool_arrow) {
            drawingView.setTool(DrawingTool.ARROW);
        } else if (id == R.id.tool_text) {
            // The tool switches to TEXT only after OK stores the typed text; Cancel keeps the
            // previous tool.
            final EditText text = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.tool_text).setView(text)
                    .setPositiveButton(R.string.ok, (d, w) -> {
                        drawingView.setDrawingText(text.getText().toString());
                        drawingView.setTool(DrawingTool.TEXT);
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (id == R.id.action_color) {
            final ColorPicker picker = new ColorPicker(this);
            // The picker starts at the view's current colour and keeps showing it as its old
            // colour; only OK applies the choice.
            picker.setColor(drawingView.getColor());
            picker.setOldCenterColor(drawingView.getColor());
            new AlertDialog.Builder(this).setTitle(R.string.action_color).setView(picker)
                    .setPositiveButton(R.string.ok, (d, w) -> drawingView.setColor(picker.getColor()))
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (id == R.id.action_size) {
            final SeekBar size = new SeekBar(this);
            size.setMax(MAX_TOOL_SIZE);
            size.setProgress(drawingView.getToolSize());
            // Progress 0 becomes 1 and any other value is kept, e.g. 12 stays 12, so the view
            // never gets size 0.
            new AlertDialog.Builder(this).setTitle(R.string.action_size).setView(size)
                    .setPositiveButton(R.string.ok, (d, w) -> drawingView.setToolSize(Math.max(1, size.getProgress())))
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (id == R.id.action_undo) {
            drawingView.goHistory(-1);
        } else if (id == R.id.action_redo) {
            drawingView.goHistory(1);
        } else if (id == R.id.action_save) {
            save();
        } else {
            // Ids not handled above go to the superclass, which then decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the drawing over the entry's JPEG and renews its thumbnail.
     */
    void save() {
        Bitmap bmp = drawingView.getCurrentBitmap();
        // The entry's own file is overwritten in place; on IOException the method returns early,
        // leaving the thumbnail, the record and the modified flag as they were.
        try (FileOutputStream out = new FileOutputStream(getFilesDir() + "/" + ii.fileURL)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Error saving " + ii.fileURL, e);
            return;
        }
        // A null bitmap makes genThumbnail decode the JPEG just written; replace then overwrites
        // the record with the same fileURL instead of adding a second one.
        Toni.genThumbnail(this, ii, null);
        Toni.saveII(this, ii, true);
        drawingView.setModified(false);
    }

    @Override
    public void onBackPressed() {
        // Without changes the screen leaves at once; otherwise Yes saves then finishes and No
        // finishes without saving.
        if (!drawingView.isModified()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.save_changes)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    save();
                    finish();
                })
                .setNegativeButton(R.string.no, (d, w) -> finish())
                .show();
    }
}
