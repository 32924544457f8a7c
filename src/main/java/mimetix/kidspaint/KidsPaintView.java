/*
 * Draws finger strokes as a list of Path-based lines over a background that can be a plain color,
 * a gradient or a scaled picture. onTouchEvent starts a new line on a single-finger down, extends
 * the newest line on each move, and adds a straight segment between the first two fingers when
 * more than one is down; onDraw strokes each line in its own color and width. Undo drops the
 * newest line and the clear methods empty the list. Color cycling recolors all lines in onDraw and
 * reschedules itself until it is turned off. Sizes come from the screen dimensions that KidsPaint
 * stores statically.
 */
package mimetix.kidspaint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class KidsPaintView extends View {

	/**
	 * Strokes in drawing order; the last entry is the one that moves extend and that undo removes.
	 */
	ArrayList<Line> lines = new ArrayList<Line>(999);
	Paint dotPaint = new Paint();
	Paint linePaint = new Paint();
	/**
	 * Last touch position; Line.add combines it with the new point to bound the area to redraw.
	 */
	int px;
	int py;
	Random rnd = new Random();
	/**
	 * Read once when the class is first used, so they keep the screen size that KidsPaint had
	 * measured by then.
	 */
	static int WIDTH = KidsPaint.width;
	static int HEIGHT = KidsPaint.height;

	int size, bsize;
	boolean draw;

	int color = getColor();
	int absize = 0;

	boolean colorCycle = false;

	@SuppressLint("NewApi")
	public KidsPaintView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Removes any inflated background, so the view has none until clearScreen sets a color.
		setBackgroundDrawable(null) ;
		
		// Shorter screen side divided by 160 for thick or 240 for thin lines; a 1080x1920 screen
		// gives 6 or 4, so new sizes fall in 6–11 or 4–7 and strokes are 12–22 or 8–14 px wide.
		bsize = ((KidsPaint.width < KidsPaint.height) ? KidsPaint.width : KidsPaint.height) / (Preference.isThickLine(context) ? 160 : 240) ;

		// setup dot paint
	    dotPaint.setAntiAlias(true);
	    dotPaint.setStyle(Style.FILL);
	    
		//setup line paint
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public void setSize(boolean thickline)
	{
		// Existing lines keep their sizes; only strokes started after this use the new base.
		bsize = ((KidsPaint.width < KidsPaint.height) ? KidsPaint.width : KidsPaint.height) / (thickline ? 160 : 240) ;
	}

	public void colorCycle()
	{
		colorCycle = true;
		invalidate() ;
	}

	public void stopColorCycle()
	{
		colorCycle = false;
		invalidate() ;
	}

	public void undo()
	{
		int size = lines.size() ;
		if (size > 0)
			lines.remove(size - 1) ;
		invalidate() ;
	}
	
	/**
	 * Changes only the background color and keeps the strokes, unlike clearScreen.
	 */
	public void setColor(int color)
	{
		setBackgroundColor(color);
		colorCycle = false ;
		invalidate() ;
	}
	
	public void clear()
	{
		colorCycle = false ;
		lines.clear() ;
		invalidate() ;
	}

	public void clearScreen(int color)
	{
		colorCycle = false ;
		setBackgroundColor(color);
		lines.clear() ;
		invalidate() ;
	}

	public void setPicture(Bitmap pic)
	{
		int width = pic.getWidth();
		int height = pic.getHeight();

		// The larger ratio makes the picture cover the whole screen; a 1000x1000 photo on a
		// 1080x1920 screen scales by 1.92 to 1920x1920 and overflows the sides, which the centered
		// gravity crops evenly.
		float scaleFactor = Math.max( ((float)WIDTH / width), ((float)HEIGHT / height) ) ;

		width = Math.round(width * scaleFactor);
		height = Math.round(height * scaleFactor);

		Bitmap scaled = Bitmap.createScaledBitmap(pic, width, height, false);
		BitmapDrawable bd = new BitmapDrawable(getResources(), scaled);
		bd.setGravity(Gravity.CENTER);
		setBackgroundDrawable(bd) ;
		
		// The source bitmap is recycled unless it is the background itself, so callers must not use
		// it afterwards.
		if (scaled != pic)
			pic.recycle();
		lines.clear() ;
		colorCycle = false ;
		invalidate() ;
	}
	
	public void setRadialGradient(int color1, int color2)
	{
		int[] colors = {color1, color2} ;
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		// The radius is the full screen width.
		gd.setGradientRadius(WIDTH);
		gd.setBounds(0,0,WIDTH,HEIGHT) ;
		setBackgroundDrawable(gd) ;
	}

	public void setVerticalGradient(int color1, int color2)
	{
		int[] colors = {color1, color2} ;
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setBounds(0,0,WIDTH,HEIGHT) ;
		setBackgroundDrawable(gd) ;
	}

	public void setHorizontalGradient(int color1, int color2)
	{
		int[] colors = {color1, color2} ;
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gd.setBounds(0,0,WIDTH,HEIGHT) ;
		setBackgroundDrawable(gd) ;
	}

	public void addLine(int x, int y)
	{
		int size = lines.size() ;

		// Does nothing when there is no line yet, for example a move that arrives before any down.
		if (size > 0) {
			Line line = lines.get(size - 1) ;
			line.add(x, y) ;
		}
	}

	/**
	 * One channel is always 255 and the other two are random, so every stroke color is bright;
	 * case 1 with r=40 and g=200 gives rgb(40, 255, 200).
	 */
	public int getColor()
	{
		int color = 0 ;
		int r = rnd.nextInt(256) ;
		int g = rnd.nextInt(256) ;
			switch (rnd.nextInt(3)) {
			case 0:
				color = Color.rgb(255, r, g);
				break;
			case 1:
				color = Color.rgb(r, 255, g);
				break;
			case 2:
				color = Color.rgb(r, g, 255);
				break;
			}
		return color;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Any touch hides the ad and restarts its 3-second timer.
		KidsPaint.hideAd();
        
        // A touch during color cycling only stops the cycle and draws nothing.
        if (colorCycle)
        	colorCycle = false;
        else {
			int x = (int) me.getX();
			int y = (int) me.getY() - absize;
			
			// With two or more pointers, a straight line joins the first two, added only if the
			// second pointer has positive coordinates; draw is reset so later single-finger moves
			// do not extend it, and any exception here is swallowed.
			if (me.getPointerCount() > 1) {
				int x1 = 0, y1 = 0 ;
				try {
					x1 = (int) me.getX(1);
					y1 = (int) me.getY(1) - absize;
					if (x1 > 0 && y1 > 0) {				
						lines.add(new Line(x, y, x1, y1, (rnd.nextInt(bsize) + bsize), getColor()));
					}
					draw = false;
				} catch (Exception e) { }
			} else {
				switch(me.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					size = rnd.nextInt(bsize) + bsize;
					lines.add(new Line(x, y, rnd.nextInt(bsize) + bsize, getColor()));
					draw = true;
					px = x;
					py = y;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					draw = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves extend a stroke only if it began with a down in this view.
					if (draw) addLine(x, y);
					px = x;
					py = y;
					break;
				default:
					break;
				}
			}
        }
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (Line line : lines)
        {
        	linePaint.setColor(line.color);
        	// size acts as a half-width, so the stroke is twice as wide.
        	linePaint.setStrokeWidth(line.size * 2);
            canvas.drawPath(line, linePaint);
        }
        
        // While cycling, every line gets a new color, and the view redraws 500 ms later.
        // Colors change about twice a second until colorCycle is cleared.
        if (colorCycle)
        {
        	for (int i = 0; i < lines.size(); i++)
        	{
        		Line line = lines.get(i) ;
				line.color = getColor();
				lines.set(i, line) ;
        	}
			postInvalidateDelayed(500);
        }
	}

	/**
	 * Path plus its color and half-width; each constructor and add request a redraw of only the
	 * rectangle around the new part, padded by size.
	 */
	private final class Line extends Path {

		int color;
		int size;
		
    	public Line(int x, int y, int size, int color){
    		super();
    		moveTo(x, y);
    		// A one-pixel segment so that a tap still draws a visible round dot with the round
    		// cap.
    		rLineTo(0, 1);
    		this.size = size;
    		this.color = color;
    		invalidate(x - size, y - size, x + size, y + size);
    	}
		
    	public Line(int x1, int y1, int x2, int y2, int size, int color){
    		super();
    		moveTo(x1, y1);
    		lineTo(x2, y2);
    		this.size = size;
    		this.color = color;
    		invalidate(Math.min(x1, x2) - size, Math.min(y1, y2) - size, Math.max(x1, x2) + size, Math.max(y1, y2) + size);
    	}

		public void add(int x, int y) {
			lineTo(x, y);
			// Bounds the segment from the previous touch point to the new one; onTouchEvent
			// updates px and py only after this call.
			invalidate(Math.min(px, x) - size, Math.min(py, y) - size, Math.max(px, x) + size, Math.max(py, y) + size);
		}
    }
}
