/*
 * Records touch strokes as Paths on a white view. Clear empties them. Done renders the view into a
 * bitmap of its size and writes it as a PNG. It then returns the file's Uri with read permission
 * and RESULT_OK. An empty drawing, an unmeasured view or a failed write shows a snackbar and keeps
 * the screen open without a result.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.view.ViewFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A finger drawing for the chat. Done saves it as a PNG in the app's files directory and returns
 * its content Uri as the result data with RESULT_OK.
 */
public class DrawPictureActivity extends BaseActivity {

    private DrawView drawView;

    public static void startForResult(Fragment f, int requestCode) {
        f.startActivityForResult(new Intent(f.getActivity(), DrawPictureActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.draw_picture_activity);
        drawView = new DrawView(this);
        ((ViewGroup) ViewFinder.find(this, R.id.canvas_container)).addView(drawView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewFinder.find(this, R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.clear();
            }
        });
        ViewFinder.find(this, R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishDrawing();
            }
        });
    }

    private void finishDrawing() {
        // A width of 0 means the view has not been laid out, and Bitmap.createBitmap throws for a
        // zero width or height.
        if (drawView.isEmpty() || drawView.getWidth() == 0) {
            MediaUtils.showSnackbar(this, R.string.draw_something);
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        // draw runs onDraw, so the white background is part of the saved picture, not
        // transparency.
        drawView.draw(new Canvas(bitmap));
        // The name is fixed, so each drawing overwrites the previous one.
        final File file = App.getInstance().getFileInFilesDir("drawing_last.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(App.TAG, e.getMessage(), e);
            MediaUtils.showSnackbar(this, R.string.cant_send_photo);
            // Returning here sets no result, so the caller gets nothing until a later save
            // succeeds.
            return;
        }
        final Intent data = new Intent();
        data.setData(App.getInstance().getFileUri(file));
        // Lets the app receiving the result read the file through its Uri.
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Keeps the strokes as paths and draws them on white.
     */
    private static class DrawView extends View {
        /**
         * One Path per touch, from down to the end of the gesture. Strokes stay until clear.
         */
        private final List<Path> strokes = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The stroke being drawn. It is null between touches, so a move after the gesture ends
         * adds nothing.
         */
        private Path current;

        DrawView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 8 dp in pixels: on a screen with density 2 this is 16 px.
            paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        }

        boolean isEmpty() {
            return strokes.isEmpty();
        }

        void clear() {
            strokes.clear();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            for (Path path : strokes) canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The Path is added to strokes at once and extended in place, so it shows
                    // while the finger moves.
                    current = new Path();
                    current.moveTo(x, y);
                    // A tap alone leaves a dot.
                    current.lineTo(x + 0.1f, y);
                    strokes.add(current);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (current != null) current.lineTo(x, y);
                    break;
                // Any other action, including up and cancel, ends the stroke.
                default:
                    current = null;
                    break;
            }
            invalidate();
            // Returning true keeps the move and up events of the gesture coming to this view.
            return true;
        }
    }
}
