/*
 * Records path operations as a list of action objects and replays them into one cached Path, which
 * getPath() returns. Each add method appends an action and then appends only that action to the
 * cache. set(), removeLast() and a restore from a Bundle rebuild the cache from the whole list.
 * toBundle() flattens the fill type and every action into a string list under "PtD", and the
 * Bundle constructor parses it back with syncing frozen, so the cache is built once.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import jalsaro.pixellab.commonFuncs;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomPath {
	/**
	 * Receives the action count from reset(), which reports 0, and from syncPath, which reports
	 * only while the list holds 0, 1 or 2 actions.
	 */
	OnPathChange listener;
	public static interface OnPathChange{
		public void countChanged(int count);
	}

	/**
	 * Must match actions. Anything that edits the list directly has to be followed by
	 * syncPath(false) to rebuild it.
	 */
	Path cache=new Path();
	// Path action definations
	abstract class PathAction{
		/**
		 * Each action appends its type tag and then its fields to a flat list; applyArrayData must
		 * read back the same number of entries in the same order.
		 */
		abstract void addToArrayList(ArrayList<String> list);
		abstract PathAction copy();
	}
	/**
	 * A move when isMoveTo is true, otherwise a straight segment. It is stored as four entries:
	 * tag, flag, x, y.
	 */
	class ActionLineTo extends PathAction{
		public float x,y;
		public boolean isMoveTo;
		public  ActionLineTo(float x,float y,boolean isMoveTo){
			this.x=x;
			this.y=y;
			this.isMoveTo=isMoveTo;
		}
		PathAction copy(){
			return new ActionLineTo(x, y, isMoveTo);
		}
		void addToArrayList(ArrayList<String> list){
			list.addAll(Arrays.asList(ACTION_TYPE_LINETO,
			commonFuncs.boolToString(isMoveTo),
			String.valueOf(x),
			String.valueOf(y)));
		}
	}
	/**
	 * Quadratic segment with control point (x1,y1) and end point (x2,y2). It is stored as six
	 * entries: tag, first flag, then the four coordinates.
	 */
	class ActionQuadTo extends PathAction{
		public float x1,y1,x2,y2;
		public boolean first; //marks the first quad of a stroke
		public ActionQuadTo(float x1,float y1,float x2,float y2,boolean firstlastPointDefined){
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.first=firstlastPointDefined;
		}
		PathAction copy(){
			return new ActionQuadTo(x1, y1, x2, y2,first);
		}
		void addToArrayList(ArrayList<String> list){
			list.addAll(Arrays.asList(ACTION_TYPE_QUADTO,
			commonFuncs.boolToString(first),
			String.valueOf(x1),
			String.valueOf(y1),
			String.valueOf(x2),
			String.valueOf(y2)));	
		}
	}
	/**
	 * Circles are always added with defaultDirection, so no direction is serialized for them.
	 */
	class ActionCircle extends PathAction{
		public float x,y,rad;
		public ActionCircle(float x,float y,float rad){
			this.x=x;
			this.y=y;
			this.rad=rad;
		}

		PathAction copy(){
			return new ActionCircle(x, y, rad);
		}
		void addToArrayList(ArrayList<String> list){
			list.addAll(Arrays.asList(ACTION_TYPE_CIRCLE,
			String.valueOf(x),
			String.valueOf(y),
			String.valueOf(rad)));
		}
	}
	class ActionRect extends PathAction{
		public float left,top,right,bottom;
		public Path.Direction direction;
		public ActionRect(float left,float top,float right,float bottom,Path.Direction direction){
			this.left=left;
			this.top=top;
			this.right=right;
			this.bottom=bottom;
			this.direction=direction;
		}
		PathAction copy(){
			return new ActionRect(left, top, right, bottom, direction);
		}

		void addToArrayList(ArrayList<String> list){
			// The direction goes right after the tag, before the four edges, and applyArrayData
			// reads it from i+1.
			list.addAll(Arrays.asList(ACTION_TYPE_RECT,
			commonFuncs.directionToString(direction),
			String.valueOf(left),
			String.valueOf(top),
			String.valueOf(right),
			String.valueOf(bottom)));
		}
	}
	class ActionOval extends PathAction{
		public RectF rectF;

		public ActionOval(RectF rectf){
			this.rectF=rectf;
		}

		PathAction copy(){
			// Builds a fresh RectF, so a copied action never shares its rectangle with the source.
			return new ActionOval(new RectF(rectF.left,rectF.top,rectF.right,rectF.bottom));
		}
		void addToArrayList(ArrayList<String> list){
			list.addAll(Arrays.asList(ACTION_TYPE_OVAL,
			String.valueOf(rectF.left),
			String.valueOf(rectF.top),
			String.valueOf(rectF.right),
			String.valueOf(rectF.bottom)));
		}
	}
	private static final String ACTION_TYPE_LINETO="l";
	private static final String ACTION_TYPE_CIRCLE="c";
	private static final String ACTION_TYPE_QUADTO="q";
	private static final String ACTION_TYPE_RECT="r";
	private static final String ACTION_TYPE_OVAL="o";

	// Common function such as fill type Etc
	private static final String ACTION_TYPE_FILL_TYPE="f";


	public ArrayList<PathAction> actions=new ArrayList<>();
	int fillType=0;
	Path.Direction defaultDirection= Path.Direction.CW;
	/**
	 * While true, syncPath returns at once; freezeSync and unfreezeSync bracket bulk loading.
	 */
	boolean syncFrozen=false;
	
	public CustomPath(){
		super();
	}
	//Bundle constructor
	public CustomPath(Bundle bundle){
		super();
		if(bundle==null)return;
		freezeSync();
		ArrayList<String> data=bundle.getStringArrayList("PtD");
		if(data!=null){
			try{
				applyArrayData(data);
			}catch(Exception e){
				// A parse failure keeps the actions read before the bad entry, and unfreezeSync
				// still builds the cache from them.
				e.printStackTrace();
			}
		}
		unfreezeSync();
	}
	void freezeSync(){
		syncFrozen=true;
	}
	void unfreezeSync(){
		syncFrozen=false;
		syncPath(false);
	}
	public void setOnPathChangeListener(OnPathChange l){
		listener=l;
	}

	public void reset(){
		cache.reset();
		actions.clear();
		if(listener!=null)listener.countChanged(0);
	}
	//call this whenever action list is changed.
	private void syncPath(boolean appendLast){
		if(syncFrozen)return;
		if(listener!=null && actions.size()<3)listener.countChanged(actions.size());
		// A full rebuild clears the cache first. Appending keeps the existing contours and adds
		// only the newest action, which matches the list only when that action is the sole change
		// since the last sync.
		if(!appendLast)cache.reset();
		cache.setFillType(fillType==1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
		if(appendLast){
			if(!actions.isEmpty()){
				addActionToPath(actions.get(actions.size()-1));
			}
		}
		else{
			for(PathAction a:actions){
				addActionToPath(a);
			}
		}
	}
	private void addActionToPath(PathAction a){
		if(a instanceof ActionLineTo){
			ActionLineTo act=(ActionLineTo)a;
			if(act.isMoveTo){
				cache.moveTo(act.x,act.y);
			}else{
				cache.lineTo(act.x,act.y);
			}
		}
		else if(a instanceof ActionQuadTo){
			ActionQuadTo act=(ActionQuadTo) a;
			cache.quadTo(act.x1,act.y1,act.x2,act.y2);
		}
		else if(a instanceof ActionCircle){
			ActionCircle act=(ActionCircle) a;
			cache.addCircle(act.x,act.y,act.rad,defaultDirection);
		}
		else if(a instanceof ActionRect){
			ActionRect act=(ActionRect)a;
			cache.addRect(act.left,act.top,act.right,act.bottom,act.direction);
		}else if(a instanceof ActionOval){
			ActionOval act=(ActionOval)a;
			cache.addOval(act.rectF,defaultDirection);
		}
	}
	/**
	 * firstCall true records a moveTo, which starts a new contour.
	 */
	public void lineTo(float x,float y,boolean firstCall){
		actions.add(new ActionLineTo(x,y,firstCall));
		syncPath(true);
	}
	public void quadTo(float x1,float y1,float x2,float y2,boolean firstCall){
		actions.add(new ActionQuadTo(x1,y1,x2,y2,firstCall));
		syncPath(true);
	}
	public boolean isEmpty(){
		return actions.isEmpty();
	}
	public void addRect(RectF rect){
		addRect(rect.left,rect.top,rect.right,rect.bottom);
	}
	public void addRect(float left,float top,float right,float bottom){
		addRect(left,top,right,bottom,defaultDirection);
	}
	public void addRect(float left,float top,float right,float bottom,Path.Direction dir){
		actions.add(new ActionRect(left,top,right,bottom,dir));
		syncPath(true);
	}
	public void addCircle(float x,float y,float rad){
		actions.add(new ActionCircle(x,y,rad));
		syncPath(true);
	}
	public void addOval(RectF rectf){
		actions.add(new ActionOval(rectf));
		syncPath(true);
	}
	//return cached path
	public Path getPath(){
		return cache;
	}
	
	public void set(CustomPath p){
		fillType=p.fillType;
		actions=p.copyActions();
		syncPath(false);
	}
	private void setFillType(int f){
		fillType=f;
		// Only switches the cache to even-odd; syncPath sets the cache's fill type from the field
		// on every sync.
		if(fillType==1)cache.setFillType(Path.FillType.EVEN_ODD);
	}
	
	/**
	 * The end point of the last line or quad. Returns (0,0) when the list is empty or ends with a
	 * circle, rect or oval.
	 */
	public PointF getLastPoint(){
		PointF p=new PointF();
		if(actions.size()>0){
			if(actions.get(actions.size()-1) instanceof ActionLineTo){
				ActionLineTo act=(ActionLineTo)actions.get(actions.size()-1);
				p.set(act.x,act.y);
			}else if(actions.get(actions.size()-1) instanceof ActionQuadTo){
				ActionQuadTo act=(ActionQuadTo)actions.get(actions.size()-1);
				p.set(act.x2,act.y2);
			}
		}
		return p;
	}
	public void removeLast(){
		//if there is nothing to be removed
		if(actions.size()<1)return;
		//quads that are not the first of their stroke are removed along with the rest of it
		PathAction current=actions.get(actions.size()-1);
		// Example: for [move, quad(first), quad, quad], recursion pops the two later quads, then
		// removes the first quad and rebuilds, leaving [move]. One undo therefore drops a whole
		// smoothed stroke.
		if(current instanceof ActionQuadTo && !((ActionQuadTo)current).first){
			//if other than first then remove and try again
			actions.remove(actions.size()-1);
			removeLast();
			return;
		}
		
		//else remove and re sync path
		actions.remove(actions.size()-1);
		syncPath(false);
	}
	public CustomPath getInverted(RectF rect,int pad){
		//invert the current path
		CustomPath tmp=new CustomPath();
		//even-odd fill so the outer rect inverts the path
		tmp.setFillType(1);
		tmp.actions=copyActions();
		tmp.syncPath(false);
		
		// Example: rect (0,0,100,100) with pad 5 adds (−5,−5,105,105). Under even-odd fill, points
		// inside the copied shapes are enclosed twice and stay empty, while the padded rectangle
		// around them is filled.
		tmp.addRect(rect.left-pad,rect.top-pad,rect.right+pad,rect.bottom+pad,Path.Direction.CCW);
		return tmp;
		
	}

	private ArrayList<PathAction> copyActions(){
		ArrayList<PathAction> new_list=new ArrayList<PathAction>(actions.size());
		for(PathAction a:actions){
			new_list.add(a.copy());
		}
		return new_list;
	}
	public Bundle toBundle(){
		Bundle bd=new Bundle(actions.size());
		ArrayList<String> data=new ArrayList<String>();
		// Example: one circle at (10,20) with radius 5 and winding fill gives
		// ["f","0","c","10.0","20.0","5.0"].
		data.addAll(Arrays.asList(ACTION_TYPE_FILL_TYPE,String.valueOf(fillType)));
		for(PathAction a:actions){
			a.addToArrayList(data);
		}
		bd.putStringArrayList("PtD",data);
		return bd;
	}

	private void applyArrayData(ArrayList<String> data){
		int i=0;
		while(i<data.size()){
			String type=data.get(i);
			switch(type){
				case ACTION_TYPE_LINETO:
					// Line and quad records keep their flag at i+1, before the coordinates,
					// matching addToArrayList.
					actions.add(new ActionLineTo(
					Float.parseFloat(data.get(i+2)),
					Float.parseFloat(data.get(i+3)),
					commonFuncs.stringToBool(data.get(i+1))));
					i+=4;
					break;
				case ACTION_TYPE_CIRCLE:
					actions.add(new ActionCircle(
					Float.parseFloat(data.get(i+1)),
					Float.parseFloat(data.get(i+2)),
					Float.parseFloat(data.get(i+3))));
					i+=4;
					break;
				case ACTION_TYPE_QUADTO:
					actions.add(new ActionQuadTo(
					Float.parseFloat(data.get(i+2)),
					Float.parseFloat(data.get(i+3)),
					Float.parseFloat(data.get(i+4)),
					Float.parseFloat(data.get(i+5)),
					commonFuncs.stringToBool(data.get(i+1))));
					i+=6;
					break;
				case ACTION_TYPE_FILL_TYPE:
					setFillType(Integer.parseInt(data.get(i+1)));
					i+=2;
					break;
				case ACTION_TYPE_RECT:
					actions.add(new ActionRect(
					Float.parseFloat(data.get(i+2)),
					Float.parseFloat(data.get(i+3)),
					Float.parseFloat(data.get(i+4)),
					Float.parseFloat(data.get(i+5)),
					commonFuncs.stringToDirection(data.get(i+1))));
					
					i+=6;
					break;
				case ACTION_TYPE_OVAL:
					actions.add(new ActionOval(
					new RectF(
					Float.parseFloat(data.get(i+1)),
					Float.parseFloat(data.get(i+2)),
					Float.parseFloat(data.get(i+3)),
					Float.parseFloat(data.get(i+4)))));
					
					i+=5;
					break;
				default:
					//skip unknown entries
					i++;
					break;
			}
		}
		
	}
}
