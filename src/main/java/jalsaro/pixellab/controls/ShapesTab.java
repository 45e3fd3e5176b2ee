/*
 * Shape-editing controls tab: onCreateView inflates the layout and routes clicks on each option_ui
 * in the two shape panels to MainActivity.doActionFor, tagged as a shape action. togglePanels,
 * called from outside once the view exists, picks which panel shows and which edit buttons fit the
 * current shape type.
 */
package jalsaro.pixellab.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.controls.widgets.option_ui;
import jalsaro.pixellab.undo.History;

public class ShapesTab extends Fragment {
	/**
	 * Root view from onCreateView; while it is still null, togglePanels does nothing.
	 */
	View v;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_shapes_tab, container, false);
		ViewGroup unselected = v.findViewById(R.id.shape_unselected);
		ViewGroup selected = v.findViewById(R.id.shape_selected);
		addClickListenersTo(unselected);
		addClickListenersTo(selected);
		return v;
	}
	/**
	 * Scans only direct children of G, so an option_ui nested deeper inside another group gets no
	 * listener.
	 */
	void addClickListenersTo(ViewGroup G){
		for(int i=0;i<G.getChildCount();i++)
			if(G.getChildAt(i) instanceof option_ui){
				// Final so the anonymous listener can read c.actionDo when the click happens.
				final option_ui c=(option_ui) G.getChildAt(i);
				c.setActionEvent(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)getActivity()).doActionFor(c.actionDo, History.ComponentType.shape);
					}
				});
			}
	}
	/**
	 * addMode true shows the selected panel and hides the unselected one. For example, addMode
	 * true with SHAPE_TYPE_ARROW shows only the arrow editor and hides the reselect, bezier and
	 * shape editors.
	 */
	public void togglePanels(boolean addMode,int shapeType){
		if(v!=null){
			View unselected = v.findViewById(R.id.shape_unselected);
			View selected = v.findViewById(R.id.shape_selected);

			/*** Asset and Uri Selection stuff ***/
			v.findViewById(R.id.ui_shape_reselect).setVisibility(shapeType==ShapeComponent.SHAPE_TYPE_GALLERY||shapeType==ShapeComponent.SHAPE_TYPE_STICKER?View.VISIBLE:View.GONE);


			v.findViewById(R.id.ui_shape_edit_bezier).setVisibility(shapeType==ShapeComponent.SHAPE_TYPE_BEZIER?View.VISIBLE:View.GONE);
			v.findViewById(R.id.ui_shape_edit_shape).setVisibility(shapeType==ShapeComponent.SHAPE_TYPE_SHAPE?View.VISIBLE:View.GONE);
			v.findViewById(R.id.ui_shape_edit_arrow).setVisibility(shapeType==ShapeComponent.SHAPE_TYPE_ARROW?View.VISIBLE:View.GONE);
			unselected.setVisibility(addMode?View.GONE:View.VISIBLE);
			selected.setVisibility(addMode?View.VISIBLE:View.GONE);
		}
	}
}
