/*
 * Text controls tab, built like the shapes tab: option_ui children of both text panels forward
 * their actionDo to MainActivity.doActionFor as text actions. The first panel state comes from the
 * activity's current text id. getTextStylesButtonRegion reports where the styles button sits in
 * window coordinates.
 */
package jalsaro.pixellab.controls;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.widgets.option_ui;
import jalsaro.pixellab.undo.History;

public class TextTab extends Fragment {
	View v;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	/**
	 * Needs onCreateView to have run, since v is used without a null check; returns null only when
	 * the layout lacks the styles button.
	 */
	public Rect getTextStylesButtonRegion(){
		View b=v.findViewById(R.id.ui_text_styles);
		if(b!=null){
			int[] location=new int[]{0,0};
			// Example: a 120x48 button at window position (30,500) yields Rect(30,500,150,548).
			b.getLocationInWindow(location);
			Rect R=new Rect(0,0,b.getWidth(),b.getHeight());
			R.offset(location[0],location[1]);
			return R;
		}else
			return null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_text_tab, container, false);
		ViewGroup unselected = v.findViewById(R.id.text_unselected);
		ViewGroup selected = v.findViewById(R.id.text_selected);
		addClickListenersTo(unselected);
		addClickListenersTo(selected);
		// Any curr_id other than -1 opens the selected panel straight away, so a freshly created
		// tab matches the activity's current state.
		togglePanels(((MainActivity)getActivity()).textContain.curr_id!=-1);
		return v;
	}
	void addClickListenersTo(ViewGroup G){
		for(int i=0;i<G.getChildCount();i++)
		if(G.getChildAt(i) instanceof option_ui){
			final option_ui c=(option_ui) G.getChildAt(i);
			c.setActionEvent(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).doActionFor(c.actionDo, History.ComponentType.text);
				}
			});
		}
	}
	/**
	 * Does nothing before the view exists; addMode true shows the selected panel and hides the
	 * unselected one.
	 */
	public void togglePanels(boolean addMode){
		if(v!=null){
			ViewGroup unselected = v.findViewById(R.id.text_unselected);
			ViewGroup selected = v.findViewById(R.id.text_selected);
			unselected.setVisibility(addMode?View.GONE:View.VISIBLE);
			selected.setVisibility(addMode?View.VISIBLE:View.GONE);
		}
	}
}
