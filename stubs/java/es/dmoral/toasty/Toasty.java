// Stand-in for the Toasty library (es.dmoral.toasty), which no reachable registry serves:
// plain Toasts whose text view gets one background colour per kind and the configured text size.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Builds plain Toasts whose view is a white-text TextView on a rounded background, one colour per
 * kind. Unlike Toasty, no icon is shown, and Config only carries the text size, which apply()
 * stores for every later toast.
 */
public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static int textSize = 16; // sp

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFD32F2F);
    }

    public static Toast error(Context context, @StringRes int message, int duration) {
        return error(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF1976D2);
    }

    public static Toast info(Context context, @StringRes int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF388E3C);
    }

    public static Toast success(Context context, @StringRes int message, int duration) {
        return success(context, context.getString(message), duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFF57C00);
    }

    public static Toast warning(Context context, @StringRes int message, int duration) {
        return warning(context, context.getString(message), duration);
    }

    private static Toast make(Context context, CharSequence message, int duration, int color) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setTextSize(textSize);
        view.setPadding(40, 20, 40, 20);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(40);
        view.setBackground(background);
        toast.setView(view);
        return toast;
    }

    public static class Config {
        private int textSize = Toasty.textSize;

        public static Config getInstance() {
            return new Config();
        }

        public Config setTextSize(int sizeInSp) {
            textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.textSize = textSize;
        }
    }
}
