/*
 * Themes tab: built-in presets under the assets "presets" folder load as thumbnails off the main
 * thread and are added to the row on the main thread. A thumbnail tap loads that preset through
 * the attached MainActivity. The browse-projects button and its separator show only when external
 * storage holds a usable saved project. onAttach/onDetach set and clear callback, and
 * onDestroyView drops the view.
 */
package jalsaro.pixellab.controls;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.widgets.option_ui;
import jalsaro.pixellab.controls.widgets.preset_ui;

import com.arasthel.asyncjob.AsyncJob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemesTab extends Fragment {
	/**
	 * Null when the host activity is not a MainActivity, and again after detach.
	 */
	private MainActivity callback;
	private LinearLayout.LayoutParams layoutParams;
	View v;

	/**
	 * Converts density-independent pixels using the current display metrics, e.g. 5dp at density
	 * 2.0 gives 10 pixels.
	 */
	int dpToPixels(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	boolean cancelled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cancelled = false;
		v = inflater.inflate(R.layout.fragment_themes_tab, container, false);
		final option_ui browseButton = (option_ui) v.findViewById(R.id.browse_projects);
		browseButton.setActionEvent(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).doActionFor(browseButton.actionDo);
			}
		});
		LinearLayout assetLayout = v.findViewById(R.id.assetPresets);
		// One params object with 5dp margins on every side, shared by every preset thumbnail.
		this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = dpToPixels(5);
		layoutParams.leftMargin = dpToPixels(5);
		layoutParams.topMargin = dpToPixels(5);
		layoutParams.bottomMargin = dpToPixels(5);
		updateAssetPresets(assetLayout, layoutParams);
		updateCustomProjectsVisibility();
		return v;
	}

	private void updateAssetPresets(final LinearLayout holder, final LinearLayout.LayoutParams layoutParams) {
		// Cleared first so a repeated call does not stack duplicate thumbnails.
		holder.removeAllViews();
		final AssetManager assets = v.getContext().getAssets();
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
			@Override
			public void doOnBackground() {
				try {
					for (final String preset : assets.list("presets")) {
						final preset_ui aPreset = new preset_ui(v.getContext());
						final Bitmap thumb;
						// Try-with-resources closes the stream; a preset whose thumb file cannot
						// be opened is skipped.
						try (InputStream in = assets.open("presets/" + preset + "/thumb")) {
							thumb = BitmapFactory.decodeStream(in);
						} catch (IOException e) {
							continue;
						}
						// Views may only be added on the main thread, so each decoded thumbnail is
						// posted separately and appears as soon as it is ready.
						AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
							@Override
							public void doInUIThread() {
								aPreset.setContent(thumb, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The asset path is rebuilt from the folder name captured
										// for this thumbnail.
										callback.loadPresetFromAsset("presets/"+ preset);
									}
								});
								holder.addView(aPreset, layoutParams);
							}
						});
					}
				} catch (Exception e) {
				}
			}
		});

	}

	private List<File> getDirLists(File root) {
		ArrayList<File> list = new ArrayList<File>();
		File[] children = root.listFiles();
		if (children != null)
			for (File file : children)
				if (file.isDirectory())
					list.add(file);
		return list;
	}

	private boolean getDirIsEmpty(File root) {
		File[] children = root.listFiles();
		if (children != null && children.length > 0)
			for (File file : children)
				if (file.isDirectory())
					return false;
		return true;
	}

	/**
	 * True when the folder is missing or unreadable (listFiles gives null); false at the first
	 * subfolder that has data.plab and no "deleted" marker.
	 */
	private boolean getPresetsIsEmpty(File root) {
		File[] children = root.listFiles();
		if (children != null && children.length > 0)
			for (File child : children)
				if (child.isDirectory())
					if (!new File(child, "deleted").exists())
						if (new File(child, "data.plab").exists())
							return false;
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing v lets the view hierarchy go and makes later togglePanels-style calls see no
		// view.
		v = null;
		cancelled = true;
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super.onAttach so callback is ready during the rest of attachment.
		this.callback = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		this.callback = null;
		super.onDetach();
	}

	/**
	 * If v is null the exception is caught and printed, leaving visibility unchanged.
	 */
	public void updateCustomProjectsVisibility() {
		// Saved projects live in pixelLab/presets under the external storage root.
		File directory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/presets");
		try {
			if (getPresetsIsEmpty(directory)) {
				v.findViewById(R.id.browse_projects).setVisibility(View.GONE);
				v.findViewById(R.id.presets_separator).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.browse_projects).setVisibility(View.VISIBLE);
				v.findViewById(R.id.presets_separator).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
