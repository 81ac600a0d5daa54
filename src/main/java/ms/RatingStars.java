/*
 * A RatingBar that paints its own five stars instead of the stock drawables. Each star is a
 * ten-point path drawn in grey, then drawn again in yellow clipped to the part of the rating that
 * falls on that star, which gives partial stars.
 */
package ms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class RatingStars extends RatingBar {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star=new Path();
    public RatingStars(Context context, AttributeSet attributes){
        super(context,attributes);
    }
    @Override protected void onDraw(Canvas canvas){
        synchronized(this){
        // Each star cell is square, with size min(height, width/5), and the row of five is
        // centred; e.g. 200x30 gives size 30, startX 25, startY 0.
        float size=Math.min(getHeight(),getWidth()/5f), startX=(getWidth()-size*5f)/2f,
            startY=(getHeight()-size)/2f;
        for(int i=0; i<5; i++){
            int state=canvas.save(); canvas.translate(startX+i*size,startY); star.reset();
            for(int p=0; p<10; p++){
                // Points step 36 degrees from straight up, alternating the outer radius .47 and
                // the inner radius .21 of the cell, which gives a five-pointed star.
                double angle=p*Math.PI/5d-Math.PI/2d;
                float radius=size*(p%2==0?.47f:.21f), cx=size/2f, cy=size/2f;
                float x=cx+(float)Math.cos(angle)*radius, y=cy+(float)Math.sin(angle)*radius;
                if(p==0) star.moveTo(x,y); else star.lineTo(x,y);
            }
            star.close(); paint.setColor(0xFF97A2B4); canvas.drawPath(star,paint);
            // The yellow share of star i is rating minus i, limited to 0..1; e.g. rating 3.5
            // leaves star 3 half yellow and star 4 grey.
            float fill=Math.min(1f,Math.max(0f,getRating()-i));
            canvas.clipRect(0,0,size*fill,size); paint.setColor(0xFFFFCE48);
            // Restoring the save count undoes both the translation and the clip before the next
            // star.
            canvas.drawPath(star,paint); canvas.restoreToCount(state);
        }}
    }
}
