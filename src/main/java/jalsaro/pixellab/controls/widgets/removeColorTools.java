/*
 * Provides a toolbar for editing a list of ColorTolerance entries one at a time, tracking which
 * entry is current through currIndex. The list itself is never stored here: callers pass it into
 * setCurrIndex and the modify methods, which read or write the entry at currIndex. The add,
 * remove, next, previous and pick buttons do no work themselves and only forward to the registered
 * listener. Tapping the embedded colour button opens a picker, and a colour change the button
 * reports is forwarded through changedColor.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.colorPickerDialog;

import java.util.ArrayList;

public class removeColorTools extends LinearLayout {

    /**
     * Callbacks for the toolbar's buttons; the owner must act on them, for example by moving the
     * index and calling setCurrIndex.
     */
    public interface OnRemoveColorToolsAction {

        void changedColor(int newColor);
        void requestAdd();
        void requestRemove();
        void requestNext();
        void requestPrev();

        void pickColor();
    }

    /**
     * Stays null until setListener is called, and every button handler checks for null, so taps
     * before that are ignored.
     */
    private OnRemoveColorToolsAction listener = null;
    int currIndex = 0;
    colorButton currColor;

    public int getCurrIndex() {
        return currIndex;
    }

    /**
     * Shows the position as 1-based, so index 0 is displayed as 1. The colour is only updated when
     * the index is below content.size(), so an index past the end changes the number but leaves
     * the previous colour showing.
     */
    public void setCurrIndex( ArrayList<ShapeComponent.ColorTolerance> content,
                             int currIndex) {
        this.currIndex = currIndex;
        if(currColor!= null) {
            currColor.setNumberToView(currIndex + 1);
        }

        if(currIndex<content.size())
        {
            this.setCurrColor(content.get(currIndex).c);
        }
    }

    public void setListener( OnRemoveColorToolsAction new_listener) {
        this.listener = new_listener;
    }

    /**
     * Only passes a colour to the button when it differs from the one already shown.
     */
    public void setCurrColor(int c){
        if(currColor.getDisplayColor() != c){
            currColor.setDisplayColor(c);
        }
    }

    /**
     * Writes into field c of the current entry, mutating the caller's list directly; an index
     * outside 0 to size-1 leaves the list untouched.
     */
    public void modifyCurrentColor(ArrayList<ShapeComponent.ColorTolerance> content,
                                   int c)
    {
        if(currIndex>=0 && currIndex<content.size()){
            content.get(currIndex).c = c;
        }
    }

    /**
     * Same bounds rule as modifyCurrentColor, but writes into field t of the entry.
     */
    public void modifyCurrentTolerance(ArrayList<ShapeComponent.ColorTolerance> content,
                                   int c)
    {
        if(currIndex>=0 && currIndex<content.size()){
            content.get(currIndex).t = c;
        }
    }

    public removeColorTools(Context ctx, int initialColor)
    {
        super(ctx);
        inflate(getContext(), R.layout.remove_color_tools, this);

        // Starts numbered 1 to match the initial currIndex of 0.
        this.currColor = new colorButton(getContext(), 1, initialColor,
                null, false);
        this.currColor.toggleNumberView(true);
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        ViewGroup x =findViewById(R.id.remCol_cHolder) ;
        x.addView(this.currColor, lp );

        // Forwards the button's reported colour changes to the listener, if one is set.
        this.currColor.setOnColorNotifyChange(new colorButton.colorChangeNotify() {
            @Override
            public void colorDisplayChanged(int newCol) {
                    if(listener != null)
                    {
                        listener.changedColor(newCol);
                    }
            }
        });
        this.currColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker at the colour already shown; the chosen colour is written back
                // to the button rather than sent straight to the listener.
                colorPickerDialog cpd = new colorPickerDialog(view.getContext(),
                        currColor.getDisplayColor(),
                        new colorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                                currColor.setDisplayColor(selectedColor);
                            }
                        });
                cpd.show();
            }
        });

        findViewById(R.id.remCol_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.pickColor();
                }
            }
        });

        findViewById(R.id.remCol_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.requestAdd();
                }
            }
        });

        findViewById(R.id.remCol_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.requestRemove();
                }
            }
        });

        findViewById(R.id.remCol_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.requestNext();
                }
            }
        });

        findViewById(R.id.remCol_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.requestPrev();
                }
            }
        });

    }
}
