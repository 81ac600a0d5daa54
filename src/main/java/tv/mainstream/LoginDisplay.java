package tv.mainstream;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cynorix.ms.R;

/** Shows the sign-in logo and keeps it fitted inside its view. */
public final class LoginDisplay implements View.OnLayoutChangeListener {
    /** True on TV devices: TV UI mode, leanback, television or Fire TV feature. */
    public static boolean television(Context context) {
        PackageManager pm = context.getPackageManager();
        return (context.getResources().getConfiguration().uiMode
                   & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            || pm.hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static void apply(Activity activity) {
        View view = activity.findViewById(R.id.iv_logo);
        if (!(view instanceof ImageView)) return;
        ImageView logo = (ImageView) view;

        // Decode without density scaling; fit() scales the image on every layout pass.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(
            activity.getResources(), R.drawable.logo_white_long, options);
        // A missing or undecodable resource leaves the layout's own image.
        if (bitmap == null) return;
        // No density, so the drawable's intrinsic size is the bitmap's pixel size.
        bitmap.setDensity(0);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        drawable.setFilterBitmap(true);
        logo.setImageDrawable(drawable);
        // MATRIX lets fit() set the scale and position directly.
        logo.setScaleType(ImageView.ScaleType.MATRIX);
        // Refits whenever the view's bounds change.
        logo.addOnLayoutChangeListener(new LoginDisplay());
        fit(logo);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        fit((ImageView) view);
    }

    private static void fit(ImageView logo) {
        if (logo.getDrawable() == null) return;
        // The box inside the padding. Before the first layout it is zero, and fit() waits for
        // onLayoutChange.
        int width = logo.getWidth() - logo.getPaddingLeft() - logo.getPaddingRight();
        int height = logo.getHeight() - logo.getPaddingTop() - logo.getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        float intrinsicWidth = logo.getDrawable().getIntrinsicWidth();
        float intrinsicHeight = logo.getDrawable().getIntrinsicHeight();
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return;
        // Keep the aspect ratio, never upscale, and cap the width at 220dp; centre the result.
        float cap = 220f * logo.getResources().getDisplayMetrics().density;
        // For example, an 800x200 image in a 600x300 box at density 2 has a cap of 440. The scale
        // is min(1, 1.5, 0.55) = 0.55, giving 440x110 offset by (80, 95).
        float scale = Math.min(1f, Math.min(height / intrinsicHeight,
            Math.min(width, cap) / intrinsicWidth));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(
            Math.round((width - intrinsicWidth * scale) / 2f),
            Math.round((height - intrinsicHeight * scale) / 2f));
        logo.setImageMatrix(matrix);
    }
}
