/*
 * Base view for components that take custom touch events and report handle rotation and resize
 * through listeners, which clearListeners drops; snapAngle pulls angles onto right angles.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.view.View;

public abstract class AbstractComponent extends View {
	
	protected OnHandleRotate rotationListener;
	protected OnHandleResize resizeListener;
	
	
	public AbstractComponent(Context context) {
		super(context);
	}
	
	public void setRotationListener(OnHandleRotate listener){
		this.rotationListener = listener;
	}
	
	public void setResizeListener(OnHandleResize listener){
		resizeListener = listener;
	}
	
	public void clearListeners(){
		resizeListener = null;
		rotationListener = null;
	}


	public static interface OnHandleResize{
		void resized();
	}
	public static interface OnHandleRotate{
		void rotated(int angle);
	}
	
	/* Interface */
	public abstract boolean OnCustomTouchEvent(CustomMotionEvent e);
	
	// --- Snapping ---
	static final int[] snapNear={0,90, 180, -180, -90};
	/**
	 * Returns the first target within 3 degrees: 88 gives 90, 184 gives 180, 86 stays 86.
	 */
	protected int snapAngle(int angle){
		for(int i: snapNear){
			if(Math.abs(angle-i)<=3)return i;
		}
		return angle;
	}
}
