/*
 * Overlay view for picking a color from inside a shape's rectangle. enable() copies the rectangle,
 * puts the pick point at its center and samples the shape there. Touches are clamped into the
 * rectangle, resampled through getPixelColor and redrawn. onDraw tints the outside area and draws
 * a ring handle plus a disc filled with the sampled color. Shape rotations stay suspended from
 * enable() until disable().
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerTool extends View {
	Point pickedColorCoordinates=new Point(0,0);
	RectF shapeArea;
	/**
	 * Pixel sizes are converted from dp once, at construction: a 10 dp handle ring, a 25 dp
	 * preview disc and a 10 dp gap between them.
	 */
	int handleRad= dpToPixels(10),previewRad=dpToPixels(25),margin=dpToPixels(10);
	int currPickedColor=Color.WHITE;
	ShapeComponent shapeReference;
	Paint drawingPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	

	public ColorPickerTool(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE,null);
	}

	public void enable(RectF shapeArea, ShapeComponent shapeRef) {
		// A private copy, so later changes to the caller's RectF do not move the pick area.
		this.shapeArea=new RectF();
		this.shapeArea.set(shapeArea);
		shapeReference=shapeRef;
		pickedColorCoordinates.set((int) shapeArea.centerX(),(int) shapeArea.centerY());
		currPickedColor=getPixelColor(pickedColorCoordinates.x,pickedColorCoordinates.y);
		
		setVisibility(View.VISIBLE);
		if(shapeReference!=null){
			shapeReference.tempDisableRotations(true,true,true);
		}
	}

	public void disable(){
		shapeArea=null;
		setVisibility(View.GONE);
		if(shapeReference!=null){
			shapeReference.restoreRotations();
		}
		shapeReference=null;
	}
	
	/**
	 * Shifts view coordinates into the shape's own space by subtracting the area's top-left
	 * corner. For example, with left 50 and top 80, a touch at (70,100) asks the shape for
	 * (20,20). Returns 0 while the picker is not enabled.
	 */
	int getPixelColor(int x,int y){
		if(shapeReference!=null && shapeArea!=null){
			return shapeReference.getColorAt(x-(int) shapeArea.left,y-(int) shapeArea.top);
		}
		return 0;
	}
	public int getPickedColor(){
		return currPickedColor;
	}
	@Override
	protected void	onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.save();
		//draw white translucent shadow outside the shape area
		Paint p=new Paint();
		p.setColor(Color.WHITE);
		p.setAlpha(100);
		// DIFFERENCE leaves only the region outside shapeArea drawable, so the translucent
		// full-view rectangle tints just the surroundings; the restore below lifts that clip for
		// the handle.
		canvas.clipRect(shapeArea,Region.Op.DIFFERENCE);
		canvas.drawRect(0,0,getWidth(),getHeight(),p);
		canvas.restore();
		//draw the overlay
		drawingPaint.setDither(true);

		if(shapeReference!=null){
			//draw the selected pixel point
			drawingPaint.setColor(Color.argb(150,0,0,0));
			canvas.drawPoint(pickedColorCoordinates.x,pickedColorCoordinates.y,drawingPaint);
			//draw the outer ring
			drawingPaint.setStyle(Paint.Style.STROKE);
			// The dark 3 dp ring and the white 2 dp ring share one radius, so the dark stroke
			// shows as a thin border around the white one.
			drawingPaint.setStrokeWidth(dpToPixels(3));
			canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,drawingPaint);
			//draw inner circle
			drawingPaint.setColor(Color.argb(150,255,255,255));
			drawingPaint.setStrokeWidth(dpToPixels(2));
			canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,drawingPaint);
			//draw inside circle
			drawingPaint.setStyle(Paint.Style.FILL);
			drawingPaint.setColor(Color.argb(100,255,255,255));
			canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,drawingPaint);

			//draw color preview

			if(!drawToBottom()){
				//draw up

				//draw outer circle
				drawingPaint.setColor(Color.argb(100,0,0,0));
				drawingPaint.setStyle(Paint.Style.STROKE);
				drawingPaint.setStrokeWidth(dpToPixels(5));
				// The preview center sits handleRad + margin + previewRad above the pick point,
				// which leaves exactly one margin between the handle's top and the preview's
				// bottom.
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y-handleRad-margin-previewRad,previewRad,drawingPaint);
				//white ring
				drawingPaint.setColor(Color.argb(150,255,255,255));
				drawingPaint.setStrokeWidth(dpToPixels(2));
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y-handleRad-margin-previewRad,previewRad,drawingPaint);
				//fill the circle
				drawingPaint.setStyle(Paint.Style.FILL);
				drawingPaint.setColor(currPickedColor);
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y-handleRad-margin-previewRad,previewRad,drawingPaint);
			}else{
				//draw below
				//draw outer circle
				drawingPaint.setStyle(Paint.Style.STROKE);
				drawingPaint.setColor(Color.argb(100,0,0,0));
				drawingPaint.setStrokeWidth(dpToPixels(5));
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y+handleRad+margin+previewRad,previewRad,drawingPaint);
				//white ring
				drawingPaint.setColor(Color.argb(150,255,255,255));
				drawingPaint.setStrokeWidth(dpToPixels(2));
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y+handleRad+margin+previewRad,previewRad,drawingPaint);
				//fill the circle
				drawingPaint.setStyle(Paint.Style.FILL);
				drawingPaint.setColor(currPickedColor);
				canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y+handleRad+margin+previewRad,previewRad,drawingPaint);
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		//fit the clicked area to the shape area
		Point p=clipPointToShapeArea(event.getX(),event.getY());
		// Only DOWN and MOVE change the sample; every other action is still consumed by returning
		// true.
		switch(event.getAction()){
			case MotionEvent.ACTION_MOVE:
				pickedColorCoordinates.set(p.x,p.y);
				currPickedColor=getPixelColor(p.x,p.y);
				invalidate();

				break;
			case MotionEvent.ACTION_DOWN:
				pickedColorCoordinates.set(p.x,p.y);
				currPickedColor=getPixelColor(p.x,p.y);
				invalidate();

				break;
		}
		return true;
	}
	/**
	 * True when a preview drawn above would cross the top of the view. At density 2 (handle 20,
	 * margin 20, preview 50 px), a pick at y = 100 gives 100 − 20 − 20 − 100 = −40, so the preview
	 * goes below.
	 */
	boolean drawToBottom(){
		return (pickedColorCoordinates.y - handleRad - margin-previewRad*2 <0);
	}

	//fit clicked area to the shape area
	Point clipPointToShapeArea(float x,float y){
		if(shapeArea==null)return new Point(0,0);
		// Both edges are inclusive: with left 50 and width 100, x = 200 becomes 150 and x = 10
		// becomes 50.
		int px=(int) Math.max(shapeArea.left,Math.min(shapeArea.left+shapeArea.width(),x));
		int py=(int) Math.max(shapeArea.top,Math.min(shapeArea.top+shapeArea.height(),y));
		return new Point(px,py);
	}

	int dpToPixels(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

}
