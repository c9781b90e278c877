/*
 * Drives the drawing screen through Robolectric and checks its undo history, its tool settings,
 * saving and back handling. Each test stores a JPEG entry through the shared test base. It then
 * opens the drawing activity on that entry, either by list position or from the preview's edit
 * action, and draws with stroke. Finally it reads the view's fields, the app's files and its
 * shared preferences. Position 1 is the first entry because the library list starts with a date
 * header.
 */
package com.Zenritro.Roscopei2000.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.Zenritro.Roscopei2000.AppTest;
import com.Zenritro.Roscopei2000.DrawingActivity;
import com.Zenritro.Roscopei2000.PreviewActivity;
import com.Zenritro.Roscopei2000.R;
import com.Zenritro.Roscopei2000.Utils.DrawingTool;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawingTest extends AppTest {
    DrawingActivity drawing;
    DrawingView view;

    /**
     * Builds the activity through its whole start-up with the given intent and keeps its drawing
     * view, so tests must call this before stroke.
     */
    void open(Intent intent) {
        drawing = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        view = drawing.findViewById(R.id.drawingView);
    }

    /**
     * One drag from (10,10) to (60,40), with event times of 0, 10 and 20 ms. The test expects each
     * such drag to add exactly one history step, whatever tool is active.
     */
    void stroke() {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    @Test
    public void everyToolMakesAStepThatUndoAndRedoMoveBetween() throws Exception {
        saveJpeg(app, "a.jpg");
        open(new Intent().putExtra("pos", 1));
        // The order must match DrawingTool.values(), since the loop checks the active tool by
        // index i.
        int[] tools = {R.id.tool_pen, R.id.tool_eraser, R.id.tool_rect, R.id.tool_circle, R.id.tool_arrow, R.id.tool_text};
        for (int i = 0; i < tools.length; i++) {
            shadowOf(drawing).clickMenuItem(tools[i]);
            // The text tool first asks for its text in a dialog, and the entered text must reach
            // the view before the stroke.
            if (tools[i] == R.id.tool_text) {
                ((EditText) shadowOf(dialog()).getView()).setText("crack");
                click(DialogInterface.BUTTON_POSITIVE);
                assertEquals("crack", view.currentText);
            }
            assertEquals(DrawingTool.values()[i], view.currentTool);
            // The bitmap's shadow description is compared before and after the stroke, so a tool
            // that draws nothing fails here.
            String before = shadowOf(view.getCurrentBitmap()).getDescription();
            stroke();
            assertFalse(before.equals(shadowOf(view.getCurrentBitmap()).getDescription()));
            // After the i-th stroke the history stands at i + 1 and its snapshot file is
            // history(i+1).png. For example, the sixth tool, text, gives history6.png.
            assertEquals(i + 1, view.historyPos);
            assertTrue(new File(app.getFilesDir(), "history" + (i + 1) + ".png").exists());
        }
        assertTrue(view.isModified());
        // Each step's file is closed once written
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertFalse(open.getCanonicalPath().contains("/history"));
        }

        // Six steps were made, so two undos move the position from 6 to 4 and one redo brings it
        // back to 5.
        shadowOf(drawing).clickMenuItem(R.id.action_undo);
        shadowOf(drawing).clickMenuItem(R.id.action_undo);
        assertEquals(4, view.historyPos);
        shadowOf(drawing).clickMenuItem(R.id.action_redo);
        assertEquals(5, view.historyPos);
    }

    @Test
    public void colourAndSizeReachPaintAndSettings() throws Exception {
        saveJpeg(app, "a.jpg");
        open(new Intent().putExtra("pos", 1));
        // The colour dialog's view is a ColorPicker set to 0xFFFF0000, which is opaque red. The
        // size dialog's SeekBar is then set to 20.
        shadowOf(drawing).clickMenuItem(R.id.action_color);
        ((ColorPicker) shadowOf(dialog()).getView()).setColor(0xFFFF0000);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(drawing).clickMenuItem(R.id.action_size);
        ((SeekBar) shadowOf(dialog()).getView()).setProgress(20);
        click(DialogInterface.BUTTON_POSITIVE);

        // Both values must hold on the view after a stroke. They must also be written under
        // ToolColor and ToolSize in the UserInfo preferences, where the read default of 0 marks a
        // missing key.
        stroke();
        assertEquals(0xFFFF0000, view.getColor());
        assertEquals(20, view.getToolSize());
        assertEquals(0xFFFF0000, app.getSharedPreferences("UserInfo", 0).getInt("ToolColor", 0));
        assertEquals(20, app.getSharedPreferences("UserInfo", 0).getInt("ToolSize", 0));
    }

    @Test
    public void saveRewritesEntryAndPreviewComesBackToIt() throws Exception {
        // The 5 ms pause gives the two entries different creation times. As a result newer.jpg
        // sorts first and older.jpg sits at position 2, after the date header.
        saveJpeg(app, "older.jpg");
        Thread.sleep(5);
        saveJpeg(app, "newer.jpg");
        File older = new File(app.getFilesDir(), "older.jpg");
        byte[] original = Files.readAllBytes(older.toPath());
        // The edit action's started intent is passed straight to open, so the drawing activity
        // receives whatever position the preview sent.
        var preview = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("url", "older.jpg")).setup();
        shadowOf(preview.get()).clickMenuItem(R.id.action_edit);
        open(shadowOf(preview.get()).getNextStartedActivity());
        // Pausing the preview matches its state while the drawing screen is in front.
        preview.pause();
        stroke();
        shadowOf(drawing).clickMenuItem(R.id.action_save);
        // Saving clears the modified flag and writes the drawing over the bytes of older.jpg
        // itself.
        assertFalse(view.isModified());
        assertFalse(Arrays.equals(original, Files.readAllBytes(older.toPath())));

        // After the rewrite the entry must keep its place, so editing again still sends position
        // 2.
        preview.resume();
        shadowOf(preview.get()).clickMenuItem(R.id.action_edit);
        assertEquals(2, shadowOf(preview.get()).getNextStartedActivity().getIntExtra("pos", -1));
        preview.pause().stop().destroy();
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() throws Exception {
        saveJpeg(app, "a.jpg");
        open(new Intent().putExtra("pos", 1));
        stroke();
        // With an unsaved stroke, back shows the save_changes dialog. Its negative button lets the
        // activity finish.
        drawing.onBackPressed();
        assertEquals(app.getString(R.string.save_changes), shadowOf(dialog()).getTitle().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(drawing.isFinishing());
    }
}
