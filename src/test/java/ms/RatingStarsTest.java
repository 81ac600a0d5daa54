/*
 * Draws a RatingStars view rated 3.5 into a 500 by 100 bitmap and checks pixel colours along its
 * middle row: gold up to partway into the fourth star, grey after.
 */
package ms;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingStarsTest {
    @Test
    public void aRatingOfThreeAndAHalfHalfFillsTheFourthStar() {
        // A null attribute set builds the view with its defaults.
        RatingStars stars = new RatingStars(RuntimeEnvironment.getApplication(), null);
        stars.setRating(3.5f);
        // An explicit layout gives the view its size, since it has no parent to measure it.
        stars.layout(0, 0, 500, 100);
        Bitmap drawn = Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888);
        stars.draw(new Canvas(drawn));
        // The points at x 260 and 340 must be filled, while 360 and 450 must be the empty colour,
        // so the fill stops between 340 and 360.
        assertEquals(0xFFFFCE48, drawn.getPixel(260, 50));
        assertEquals(0xFFFFCE48, drawn.getPixel(340, 50));
        assertEquals(0xFF97A2B4, drawn.getPixel(360, 50));
        assertEquals(0xFF97A2B4, drawn.getPixel(450, 50));
    }
}
