/*
 * A finger-drawing surface that layers user strokes over a background image and keeps an undo/redo
 * history on disk. Touch events run onDown, onMove and onUp. While a gesture is in progress,
 * drawCurrentTool previews the shape on the screen canvas; on release it draws the same shape into
 * canvasBitmap through drawCanvas, and saveHistory writes canvasBitmap as a numbered PNG that
 * goHistory can reload. init must run before any setter or touch, since it supplies the Activity,
 * paint and path, and setBackgroundBitmap must run before the first onSizeChanged, which scales
 * that background. Tool size and color persist in the UserInfo shared preferences.
 */
package com.Zenritro.Roscopei2000.Components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.Zenritro.Roscopei2000.Utils.DrawingTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingView extends View {

    private static final String TAG = DrawingView.class.getSimpleName();
    /**
     * Set true after each committed stroke; only setModified(false) clears it.
     */
    public boolean modified = false;
    DrawingTool currentTool = DrawingTool.PEN;
    /**
     * Gesture start point; with currentX/currentY, the latest touch point, it gives shape corners
     * and arrow ends.
     */
    float downPosX = 0.0f;
    float downPosY = 0.0f;
    float currentX = 0.0f;
    float currentY = 0.0f;
    String currentText = "";
    int currentToolSize = 0;
    Activity currentActivity = null;
    int currentToolColor = 0;
    /**
     * Index of the last saved history PNG; -1 means nothing is saved yet, which makes onUp store
     * the blank sheet first.
     */
    int historyPos = -1;
    /**
     * True between touch down and up; onDraw shows the live preview only then.
     */
    boolean isMoving = false;
    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    /**
     * canvasBitmap holds only the user's strokes and is transparent elsewhere; backgroundBitmap is
     * the unscaled image and scaledBackgroundBitmap is its copy at view size.
     */
    private Bitmap canvasBitmap, backgroundBitmap, scaledBackgroundBitmap;
    private Canvas drawCanvas;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingText(String text) {
        currentText = text;
    }

    public void setTool(DrawingTool type) {
        currentTool = type;
    }

    /**
     * Updates the paint immediately and stores the color under ToolColor, where init reads it
     * back; commit writes synchronously.
     */
    public void setColor(int color) {
        currentToolColor = color;
        drawPaint.setColor(currentToolColor);

        SharedPreferences sharedPrefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        prefsEditor.putInt("ToolColor", currentToolColor);
        prefsEditor.commit();
    }

    public int getColor() {
        return currentToolColor;
    }

    /**
     * The width applies at once, but onDown resets the stroke width per gesture from
     * currentToolSize. It is stored under ToolSize for init.
     */
    public void setToolSize(int size) {
        currentToolSize = size;
        drawPaint.setStrokeWidth(currentToolSize);

        SharedPreferences sharedPrefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        prefsEditor.putInt("ToolSize", currentToolSize);
        prefsEditor.commit();

    }

    /**
     * Example: index 3 maps to history3.png in the app's private files directory.
     */
    private String getHistoryFile(int historyIdx) {
        return "history" + Integer.toString(historyIdx) + ".png";
    }

    private void saveHistory() {
        try {
            // Advance before writing so historyPos names the file just saved; the first call
            // writes history0.png.
            historyPos++;
            FileOutputStream fos = currentActivity.openFileOutput(getHistoryFile(historyPos), Context.MODE_PRIVATE);
            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();

            // Delete all next history images
            String futureHistoryFile = currentActivity.getFilesDir() + "/" + getHistoryFile(historyPos + 1);
            // Removing the file at historyPos+1 makes goHistory(+1) find nothing after a new
            // stroke, so redo stops at the newest drawing.
            File myFile = new File(futureHistoryFile);
            if (myFile.exists()) {
                myFile.delete();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception saving history: ", e);
        }
    }

    /**
     * Moves by deltaHistoryPos snapshots, for example -1 to undo and +1 to redo: with historyPos 3
     * and delta -1 it loads history2.png. A missing file leaves both the position and the drawing
     * unchanged.
     */
    public void goHistory(int deltaHistoryPos) {
        String historyFile = currentActivity.getFilesDir() + "/" + getHistoryFile(historyPos + deltaHistoryPos);
        File myFile = new File(historyFile);
        if (myFile.exists()) {
            historyPos += deltaHistoryPos;
            Bitmap img = BitmapFactory.decodeFile(historyFile);

            if (img != null) {
                if (img.getWidth() == canvasBitmap.getWidth() && img.getHeight() == canvasBitmap.getHeight()) {
                    // Copied as mutable ARGB_8888 because a Canvas can only draw into a mutable
                    // bitmap; a snapshot of another size is stretched to the current canvas size.
                    canvasBitmap = img.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    canvasBitmap = Bitmap.createScaledBitmap(img, canvasBitmap.getWidth(), canvasBitmap.getHeight(), false);
                }

                // drawCanvas must wrap the new bitmap, otherwise later strokes would land in the
                // discarded one.
                drawCanvas = new Canvas(canvasBitmap);
                invalidate();
            }
        }
    }

    public int getToolSize() {
        return currentToolSize;
    }

    /**
     * Draws the shaft from the down point to the current point, then two barbs at the current
     * point. The vector back toward the start is scaled to 5×tool size (size 10 gives 50 px) and
     * rotated by +draw_angle and -draw_angle.
     */
    public void drawArrow(Canvas canvas) {
        double length = currentToolSize * 5;
        double draw_angle = 0.7867064335197094;

        double vectX = downPosX - currentX;
        double vectY = downPosY - currentY;

        double vectLength = Math.sqrt(vectX * vectX + vectY * vectY);
        double vX = vectX * length / vectLength;
        double vY = vectY * length / vectLength;

        double sinA = Math.sin(draw_angle);
        double cosA = Math.cos(draw_angle);

        canvas.drawLine(downPosX, downPosY, currentX, currentY, drawPaint);
        canvas.drawLine((float) (currentX + vX * cosA - vY * sinA), (float) (currentY + vX * sinA + vY * cosA), currentX, currentY, drawPaint);
        canvas.drawLine((float) (currentX + vX * cosA + vY * sinA), (float) (currentY - vX * sinA + vY * cosA), currentX, currentY, drawPaint);
    }

    /**
     * Defaults are size 10 and white while the preferences hold nothing yet.
     */
    public void init(Activity activity) {
        currentActivity = activity;

        SharedPreferences sharedPrefs = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        currentToolSize = sharedPrefs.getInt("ToolSize", 10);
        currentToolColor = sharedPrefs.getInt("ToolColor", Color.WHITE);

        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(currentToolColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(currentToolSize);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }


    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Make background image scaled
        if (canvasBitmap == null) {
            // The first sizing starts an empty, transparent stroke layer; later resizes stretch
            // the existing strokes rather than clearing them.
            canvasBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } else {
            canvasBitmap = Bitmap.createScaledBitmap(canvasBitmap, newWidth, newHeight, false);
        }
        // Scaled from the original backgroundBitmap each time, so repeated resizes do not compound
        // scaling loss.
        scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, newWidth, newHeight, false);
        drawCanvas = new Canvas(canvasBitmap);
    }

    /**
     * Returns 1 without a background, so DrawingHostView still divides by a nonzero size.
     */
    public int getBgbWidth() {
        if (backgroundBitmap != null) {
            return backgroundBitmap.getWidth();
        } else {
            return 1;
        }
    }

    public int getBgbHeight() {
        if (backgroundBitmap != null) {
            return backgroundBitmap.getHeight();
        } else {
            return 1;
        }
    }

    /**
     * Left unscaled until the next onSizeChanged rescales it to the view.
     */
    public void setBackgroundBitmap(Bitmap bmp) {
        backgroundBitmap = bmp;
        scaledBackgroundBitmap = backgroundBitmap;
    }

    /**
     * Shared by the live preview (the screen canvas from onDraw) and the commit in onUp
     * (drawCanvas), so both render the same shape.
     */
    public void drawCurrentTool(Canvas toolCanvas) {
        switch (currentTool) {
            case PEN:
            case ERASER:
                toolCanvas.drawPath(drawPath, drawPaint);
                break;
            case RECT:
            case CIRCLE:
                float toolLeft = downPosX;
                float toolTop = downPosY;
                float toolRight = currentX;
                float toolBottom = currentY;

                // Normalises corners so the RectF is never inverted: down (100,50) and current
                // (40,80) give left 40, top 50, right 100, bottom 80.
                if (toolRight < toolLeft) {
                    toolLeft = toolRight;
                    toolRight = downPosX;
                }

                if (toolBottom < toolTop) {
                    toolTop = currentY;
                    toolBottom = downPosY;
                }

                if (currentTool == DrawingTool.RECT) {
                    toolCanvas.drawRect(new RectF(toolLeft, toolTop, toolRight, toolBottom), drawPaint);
                } else if (currentTool == DrawingTool.CIRCLE){
                    toolCanvas.drawOval(new RectF(toolLeft, toolTop, toolRight, toolBottom), drawPaint);
                }
                break;
            case ARROW:
                drawArrow(toolCanvas);
                break;
            case TEXT:
                drawMultiline(toolCanvas, currentText, currentX, currentY, drawPaint);
                break;
        }
    }

    /**
     * A single line is centred on inX, while several lines are left-aligned from inX. Each next
     * baseline moves down by the font's ascent plus descent.
     */
    public void drawMultiline(final Canvas canvas, final String text, final float inX, final float inY, Paint paint) {
        float x = inX;
        float y = inY;

        String lines[] = text.split("\n");

        if(lines.length > 1) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }

        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += -paint.ascent() + paint.descent();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background first, then strokes on top; the preview is drawn last so it shows above both.
        canvas.drawBitmap(scaledBackgroundBitmap, 0, 0, canvasPaint);
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);

        if (isMoving) {
            drawCurrentTool(canvas);
        }
    }

    /**
     * Paint state is reset on every touch down, since the tool may have changed since the last
     * gesture.
     */
    private void onDown(float x, float y) {
        currentX = x;
        currentY = y;
        if (currentTool == DrawingTool.TEXT) {
            // Text uses 4×size for glyph height and size/5 (integer division) for stroke width:
            // size 10 gives 40 and 2.
            drawPaint.setTextSize(currentToolSize*4);
            drawPaint.setStrokeWidth(currentToolSize/5);
            drawPaint.setStyle(Paint.Style.FILL);

        } else {
            drawPaint.setStrokeWidth(currentToolSize);
            drawPaint.setStyle(Paint.Style.STROKE);

        }

        if (currentTool == DrawingTool.ARROW) {
            drawPaint.setStrokeJoin(Paint.Join.ROUND);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            drawPaint.setStrokeJoin(Paint.Join.MITER);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (currentTool == DrawingTool.ERASER) {
            // CLEAR turns the touched pixels of canvasBitmap transparent, letting the background
            // show through.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            drawPaint.setXfermode(null);
        }

        // Only the freehand tools build a path; shapes, arrows and text use the down and current
        // points.
        if (currentTool == DrawingTool.ERASER || currentTool == DrawingTool.PEN) {
            drawPath.moveTo(currentX, currentY);
        }

        downPosX = x;
        downPosY = y;
        isMoving = true;
    }

    /**
     * Updates the current point on each move; pen and eraser also extend the path.
     */
    private void onMove(float x, float y) {
        currentX = x;
        currentY = y;

        switch (currentTool) {
            case PEN:
            case ERASER:
                drawPath.lineTo(x, y);
                break;
            default:
                break;
        }
    }

    private void onUp(float x, float y) {
        if (historyPos == -1) { // For the first time -> save empty sheet to history.
            saveHistory();
        }

        // Actually draw into the base image
        drawCurrentTool(drawCanvas);
        // Clearing the path keeps the next stroke from redrawing this one. On the first stroke,
        // history0.png is blank, history1.png holds the stroke, and historyPos ends at 1.
        drawPath.reset();
        isMoving = false;
        saveHistory();
        setModified();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int act = event.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                onDown(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                onUp(touchX, touchY);
                break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }

        // Redraw so onDraw shows the updated preview or the committed stroke.
        invalidate();
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Flattens the scaled background and the strokes into a new bitmap at canvas size; erased
     * areas show the background.
     */
    public Bitmap getCurrentBitmap() {
        Bitmap result = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Paint paint = new Paint();
        resultCanvas.drawBitmap(scaledBackgroundBitmap, 0, 0, paint);
        resultCanvas.drawBitmap(canvasBitmap, 0, 0, paint);

        return result;
    }

    private void setModified() {
        this.setModified(true);
    }

    /**
     * Lets callers clear the flag, which each committed stroke sets again.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

}
