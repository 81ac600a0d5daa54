/*
 * Replaces the image in the toolbar's FrameLayout parent with a PNG from the app assets. It does
 * nothing unless that parent is a FrameLayout whose first child is an ImageView.
 */
package tv.mainstream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynorix.ms.R;

import java.io.IOException;
import java.io.InputStream;

/** Places the supplied live-browser artwork behind the inherited toolbar. */
public final class LiveBackdrop {
    public static void apply(Activity activity) {
        View toolbar = activity.findViewById(R.id.appbar_toolbar);
        ViewParent parent = toolbar == null ? null : toolbar.getParent();
        if (!(parent instanceof FrameLayout)) return;
        View first = ((FrameLayout) parent).getChildAt(0);
        // A FrameLayout draws its first child beneath the others, so that child is used as the
        // backdrop.
        if (!(first instanceof ImageView)) return;
        ImageView target = (ImageView) first;
        try {
            InputStream in = activity.getAssets().open("live_browser_background.png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // A stream that fails to decode leaves the existing image in place, and a missing
            // asset is ignored through the catch below.
            if (bitmap != null) target.setImageBitmap(bitmap);
        } catch (IOException ignored) {}
    }
}
