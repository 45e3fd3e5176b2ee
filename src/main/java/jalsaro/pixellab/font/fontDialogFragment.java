/*
 * Shows a full-screen dialog where the user previews text in a textSelector and picks fonts from a
 * three-tab pager. Before the dialog is shown, the caller must pass the text and current font
 * spans through setInitParams, and may register a fontDialogInterface, because onActivityCreated
 * reads them to fill the preview and build the pager. Each font page writes its choice straight
 * into the shared textSelector. OK hands that selector's font ids to the listener and then closes
 * the dialog, while Cancel only closes it.
 */
package jalsaro.pixellab.font;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import jalsaro.pixellab.GoogleTabStrip.SlidingTabLayout;
import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.functions.spansIntervals;
import jalsaro.pixellab.controls.widgets.textSelector;

public class fontDialogFragment extends DialogFragment
{
    private spansIntervals previewFonts;
    private String         previewText;
    private SlidingTabLayout titleStrip;
    private ViewPager        viewPager;
    /**
     * Optional; when it is null, OK just closes the dialog.
     */
    fontDialogInterface okListener = null;
    private View view;

    public void setInitParams(String text, spansIntervals fonts)
    {
        previewText = text;
        previewFonts = fonts;
    }


    /**
     * Sizes the window to fill the screen in both directions and sets the fullscreen flag again;
     * any exception raised here is caught and ignored.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives the textSelector's font ids when OK is pressed.
     */
    public interface fontDialogInterface { void onOkButton(spansIntervals fonts); }

    public void setInterface(fontDialogInterface listener) {okListener = listener;}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept in a field because getResultingFonts and onActivityCreated
        // look up the preview and the pager in it later.
        view = inflater.inflate(R.layout.font_dialog, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((textSelector) view.findViewById(R.id.textFont)).setParentTouchInterceptor(view.findViewById(R.id.textFontScroll));
        final Button okButton = view.findViewById(R.id.font_dialog_ok);
        final Button cancelButton = view.findViewById(R.id.font_dialog_cancel);

        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (okListener != null)
                    okListener.onOkButton(getResultingFonts());
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Reads the font ids from the preview textSelector, so it needs the view that onCreateView
     * inflated.
     */
    private spansIntervals getResultingFonts() {return ((textSelector) view.findViewById(R.id.textFont)).getFontsIds();}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        if(previewFonts == null || previewText == null) dismiss();
        viewPager =  view.findViewById(R.id.fonts_pager);
        titleStrip = view.findViewById(R.id.fonts_titleStrip);
        ((textSelector) view.findViewById(R.id.textFont)).setFonts(previewFonts);
        ((textSelector) view.findViewById(R.id.textFont)).updateText(previewText);
        // The child fragment manager is used because the pages live inside this dialog fragment.
        // The same textSelector goes to every page, and the application context serves only for
        // the tab titles.
        viewPager.setAdapter(new FontDialogPagerAdapter(getChildFragmentManager(),getActivity().getApplicationContext(),((textSelector) view.findViewById(R.id.textFont))));
        titleStrip.setDistributeEvenly(true);
        // The strip is bound after the adapter is set so it can read the three page titles, with
        // each tab taking equal width.
        titleStrip.setViewPager(viewPager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }
}
