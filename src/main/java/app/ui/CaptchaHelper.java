/*
 * Builds a check dialog that draws a random five-character code into a 300x100 bitmap with noise
 * lines and tilted characters, and shows it above a text field. The code is held in a one-element
 * array so the click listener can replace it. A trimmed answer that matches regardless of case
 * dismisses the dialog and passes the code to the listener. A wrong answer draws a new code and
 * picture, clears the field and shows an error, and Cancel closes the dialog without calling the
 * listener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellenia.dating.BaseActivity;
import com.mellenia.dating.R;

import java.util.Random;

/**
 * The check the server asks for before it takes more messages: the user types the code drawn in
 * a noisy picture. Only a correct answer reaches the listener, with the code as the token; a
 * wrong one draws a new code.
 */
public class CaptchaHelper {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Shared by code generation and drawing.
     */
    private static final Random random = new Random();

    public interface Listener {
        void onSolved(Object token);
    }

    private static String newCode() {
        final StringBuilder code = new StringBuilder();
        // Each of the five positions is picked uniformly from the 32 characters.
        for (int i = 0; i < 5; i++) code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return code.toString();
    }

    private static Bitmap draw(String code) {
        final Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        for (int i = 0; i < 8; i++) {
            // Channels stay below 200, so the lines show on the white background.
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(300), random.nextInt(100), random.nextInt(300), random.nextInt(100), paint);
        }
        paint.setTextSize(48);
        for (int i = 0; i < code.length(); i++) {
            // Channels stay below 120, so characters are darker than most noise lines.
            paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            canvas.save();
            // Tilts each character by -20 to +19 degrees around a point in its own 55-pixel cell;
            // the fourth character (i = 3) pivots at x = 195.
            canvas.rotate(random.nextInt(40) - 20, 30 + i * 55, 60);
            // The baseline varies from 65 to 79 pixels.
            canvas.drawText(String.valueOf(code.charAt(i)), 15 + i * 55, 65 + random.nextInt(15), paint);
            // Undoes this character's rotation before the next one is drawn.
            canvas.restore();
        }
        return bitmap;
    }

    public static void show(final BaseActivity activity, final Listener listener) {
        // An array, so the anonymous listener can swap the code while the variable stays final.
        final String[] code = {newCode()};
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final ImageView picture = new ImageView(activity);
        picture.setImageBitmap(draw(code[0]));
        final EditText answer = new EditText(activity);
        answer.setSingleLine(true);
        answer.setHint(R.string.captcha_hint);
        content.addView(picture);
        content.addView(answer);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.captcha_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here, not through the builder, so a wrong answer keeps the dialog open.
                final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String typed = answer.getText().toString().trim();
                        if (typed.equalsIgnoreCase(code[0])) {
                            // Dismissed before the callback runs, so the listener works with the
                            // dialog already closed.
                            dialog.dismiss();
                            listener.onSolved(code[0]);
                        } else {
                            code[0] = newCode();
                            picture.setImageBitmap(draw(code[0]));
                            answer.setText("");
                            answer.setError(activity.getString(R.string.captcha_wrong));
                        }
                    }
                });
            }
        });
        // Showing the dialog fires onShow, the point where getButton returns the positive button.
        dialog.show();
    }
}
