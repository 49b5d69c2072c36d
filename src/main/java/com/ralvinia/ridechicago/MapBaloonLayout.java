/*
 * Lays out its children like a LinearLayout but first paints a speech-balloon background beneath
 * them, in translucent white (alpha 230).
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MapBaloonLayout extends LinearLayout {

    public MapBaloonLayout(Context context) {
        super(context);
    }

    public MapBaloonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint myPaint = new Paint();
        myPaint.setARGB(0, 0, 0, 0);
        RectF rect = new RectF();       
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rect, 5, 5, myPaint); 
        
        RectF rect1 = new RectF();       
        rect1.set(0, 0, getMeasuredWidth(), (getMeasuredHeight()/3)*2);
        myPaint.setARGB(230, 255, 255, 255);
        canvas.drawRoundRect(rect1, 10, 10, myPaint);
        
        Path path = new Path();         
        path.moveTo((getMeasuredWidth()/8)*5, (getMeasuredHeight()/3)*2);
        path.lineTo(getMeasuredWidth()/2, getMeasuredHeight());
        path.lineTo((getMeasuredWidth()/4)*3, (getMeasuredHeight()/3)*2);
        
        canvas.drawPath(path, myPaint);
        
        // Called last, so the children are drawn over the balloon.
        super.dispatchDraw(canvas);
    }
}
