/*
 * Builds the Bezier editing tool panel. It inflates a layout, adds the mode, fill and stroke
 * controls, and passes user actions to an OnBezierToolsAction listener instead of editing shapes
 * itself. The host calls updateFor with the selected curve to load its colors, opacities, width,
 * cap, scale and rotation into the controls. It calls updateActionsVisibility and setMode to keep
 * the buttons and the mode selector in step. Rotate and scale swap the main controls for a
 * secondary panel holding one slider; OK or Cancel swaps back, restores the scroll position saved
 * on entry and calls commitTransform. In mask mode the fill and stroke sections are never built,
 * and the selector offers only two modes.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.BezierPanel;
import jalsaro.pixellab.ShapeObject.FillInfo;
import jalsaro.pixellab.ShapeObject.customBezier;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.functions.uniformScale;

import java.util.ArrayList;

public class BezierTools extends LinearLayout implements View.OnClickListener {
    /**
     * Every call site checks this for null, so a panel built with a null listener still moves its
     * own controls but reports nothing.
     */
    OnBezierToolsAction listener = null;
    /**
     * Section containers from the layout; updateFor refreshes a section's controls only while that
     * container is VISIBLE.
     */
    View fillOptions;
    View strokeOptions;

    //scroll position save parameters
    int oldScroll = 0;

    /* components to ui */
    //beziermode
    SegmentedSelector bezierMode;
    //fill Color
    unifiedColor_selector fill_color_selector;
    /**
     * The fill and stroke sliders and selectors are created only outside mask mode, which is why
     * updateFor null-checks each one.
     */
    slider_ui fill_opacity;
    //strokeColor.
    unifiedColor_selector stroke_color_selector;
    slider_ui stroke_opacity;
    slider_ui stroke_width;
    /**
     * Created lazily on the first rotate or scale click, so both stay null until then and
     * updateFor skips them.
     */
    slider_ui rotSlider;
    slider_ui scaleSlider;

    /**
     * Loaded from the curve's cap in updateFor; a user pick is sent through setStrokeCap.
     */
    SegmentedSelector capSelector;
    /**
     * Shows the one-based number of the selected curve, set in updateFor.
     */
    colorButton currBezier;

    /**
     * The rotate and scale clicks hide the first group and show the second; OK and Cancel do the
     * reverse.
     */
    ViewGroup primaryOptions;
    ViewGroup secondaryOptions;

    LinearLayout rotateOptions;
    LinearLayout scaleOptions;

    /**
     * Each ImageButton that is a direct child of this group is wired to onClick by
     * addButtonsListeners.
     */
    ViewGroup navigationOptions;
    View removePButton;
    View divideButton;



    View scaleButton;
    View rotButton;

    View closePathButton;
    View openPathButton;

    /**
     * Set once in the constructor, before any controls are built, because it decides which
     * selector items and sections get created.
     */
    boolean maskMode;

    /**
     * Loads the curve at index into the controls; an index outside 0..size-1, including any index
     * on an empty list, leaves everything unchanged. Slider callbacks forward to the listener only
     * when fromUser is true.
     */
    public void updateFor(int index, ArrayList<customBezier> bezierList) {
        if (index >= 0 && index <= bezierList.size() - 1) {
            customBezier b = bezierList.get(index);
            this.currBezier.setNumberToView(index + 1);



            // Open is offered for a closed contour and close for an open one, and only when it has
            // more than one action and the panel is outside mask mode.
            this.openPathButton.setVisibility(b.actions.count() > 1 && b.closedContour && !this.maskMode ? VISIBLE : GONE);
            this.closePathButton.setVisibility(b.actions.count() > 1 && !b.closedContour && !this.maskMode ? VISIBLE : GONE);

            // Fill controls apply only to closed contours; the visibility set here is what the
            // check just below reads.
            this.fillOptions.setVisibility(b.closedContour ? VISIBLE : GONE);
            FillInfo info = b.getFillOptions();
            if (this.fillOptions.getVisibility() == VISIBLE) {
                if (this.fill_color_selector != null) {
                    this.fill_color_selector.setParamsQuietly(info.getFill_type(), info.getFill_color(), info.getFill_gradient());
                }

                if (this.fill_opacity != null) {
                    // Alpha 0..255 becomes a truncated percent: a fillAlpha of 128 gives 128 / 255
                    // * 100 = 50.19, shown as 50.
                    this.fill_opacity.setBarValue((int) ((float) b.fillAlpha / 255.0F * 100.0F));
                }
            }

            if (this.strokeOptions.getVisibility() == VISIBLE) {
                if (this.stroke_color_selector != null) {
                    this.stroke_color_selector.setParamsQuietly(info.getStroke_type(), info.getStroke_color(), info.getStroke_gradient());
                }

                if (this.stroke_opacity != null) {
                    this.stroke_opacity.setBarValue((int) ((float) b.strokeAlpha / 255.0F * 100.0F));
                }

                if (this.stroke_width != null) {
                    this.stroke_width.setBarValue(b.getFillOptions().getStroke_width());
                }

                if (this.capSelector != null) {
                    Paint.Cap c = b.getFillOptions().getStroke_cap();
                    // Maps the cap back to the selector index; any cap other than SQUARE or BUTT
                    // shows as round, index 0.
                    this.capSelector.setSelected(c == Paint.Cap.SQUARE ? 2 : (c == Paint.Cap.BUTT ? 1 : 0));
                }
            }

            if (this.scaleSlider != null) {
                // Converts the stored scale back to a slider position with the inverse of the
                // uniformScale mapping used by the scale slider.
                this.scaleSlider.setBarValue(uniformScale.scaleBezierInverse(b.getCurrScale()));
            }

            if (this.rotSlider != null) {
                this.rotSlider.setBarValue(b.getCurrRot());
            }

        }

    }

    /**
     * Divide is hidden whenever a reference image is selected; otherwise it shows unless the
     * current path is open and not for a mask. Rotate, scale, close and open all need more than
     * one point. Close appears for non-mask paths and open for mask paths, both only outside mask
     * mode.
     */
    public void updateActionsVisibility(int numPoints, boolean isCurrentOpened, boolean isPathForMask, boolean refImgSelected) {
        this.divideButton.setVisibility(!refImgSelected && (!isCurrentOpened || isPathForMask) ? VISIBLE : GONE);
        this.rotButton.setVisibility(numPoints > 1 ? VISIBLE : GONE);
        this.scaleButton.setVisibility(numPoints > 1 ? VISIBLE : GONE);
        this.closePathButton.setVisibility(numPoints > 1 && !isPathForMask && !this.maskMode ? VISIBLE : GONE);
        this.openPathButton.setVisibility(numPoints > 1 && isPathForMask && !this.maskMode ? VISIBLE : GONE);

    }

    /**
     * Index used: in mask mode moveB is 1 and any other mode 0; otherwise addP is 0, dragP 1 and
     * any other mode 2.
     */
    public void setMode(BezierPanel.BezierMode mode) {
        // Outside mask mode the items are add, drag and move; in mask mode drag and move. The
        // chosen mode is also pushed to the listener.
        this.bezierMode.setSelected(maskMode ? (mode == BezierPanel.BezierMode.moveB ? 1 : 0) : (mode == BezierPanel.BezierMode.addP ? 0 : (mode == BezierPanel.BezierMode.dragP ? 1 : 2)));
        if (this.listener != null) {
            this.listener.setCurrMode(mode);
        }

    }

    /**
     * Inflates bezier_tools into this view and then wires its children; maskMode is assigned
     * before anything else because the selector items and sections depend on it.
     */
    public BezierTools(Context context, final BezierTools.OnBezierToolsAction listener,boolean maskMode) {
        super(context);
        this.maskMode=maskMode;
        inflate(context, R.layout.bezier_tools, this);
        this.listener = listener;

        //ui components
        this.currBezier = new colorButton(context, 1, ContextCompat.getColor(context, R.color.blue_normal), null, false);
        this.currBezier.disableStroke();
        this.currBezier.toggleNumberView(true);
        ((ViewGroup) this.findViewById(R.id.bezier_cHolder)).addView(this.currBezier);
        ((ViewGroup) this.findViewById(R.id.mode_labelH)).addView(new option_label(context, this.getContext().getString(R.string.bezier_mode), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        ((ViewGroup) this.findViewById(R.id.actions_labelH)).addView(new option_label(context, this.getContext().getString(R.string.actions_option), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        this.bezierMode = this.findViewById(R.id.bezierModes);
        if(maskMode) {
            this.bezierMode.addItems(new int[]{R.drawable.drag, R.drawable.move24});
        }else{
            this.bezierMode.addItems(new int[]{R.drawable.add_node, R.drawable.drag, R.drawable.move24});
        }

        // Reverse of setMode's index mapping: mask mode maps 1 to moveB and 0 to dragP, otherwise
        // 0 is addP, 1 dragP and 2 moveB. It uses the constructor's listener parameter, not the
        // field.
        this.bezierMode.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int i) {
                if (listener != null) {
                    if(!BezierTools.this.maskMode){
                        listener.setCurrMode(i == 2 ? BezierPanel.BezierMode.moveB : (i == 0 ? BezierPanel.BezierMode.addP : BezierPanel.BezierMode.dragP));
                    }else{
                        listener.setCurrMode(i == 1 ? BezierPanel.BezierMode.moveB :  BezierPanel.BezierMode.dragP);
                    }

                }

            }
        });

        // Outside mask mode both sections are filled in; in mask mode their slider and selector
        // fields stay null.
        if(!maskMode) {
            this.addFillOptions(this.findViewById(R.id.bezier_fillH));
            this.addStrokeOptions(this.findViewById(R.id.bezier_strokeH));
        }
        this.openPathButton = this.findViewById(R.id.bezier_unclose);
        this.closePathButton = this.findViewById(R.id.bezier_close);

        if(maskMode){
            this.closePathButton.setVisibility(GONE);
        }
        // These are the same containers passed to addFillOptions and addStrokeOptions above.
        this.fillOptions = this.findViewById(R.id.bezier_fillH);
        this.strokeOptions = this.findViewById(R.id.bezier_strokeH);

        this.navigationOptions = this.findViewById(R.id.bezier_navigationH);
        this.removePButton = this.findViewById(R.id.bezier_n_delete);

        this.divideButton = this.findViewById(R.id.bezier_divide);

        this.scaleButton = this.findViewById(R.id.bezier_scale);
        this.rotButton = this.findViewById(R.id.bezier_rotate);

        // Wires the ImageButtons of the navigation group plus these explicit views, which need not
        // sit in that group. A view passed both ways just gets the same listener set twice.
        this.addButtonsListeners(this.navigationOptions, this.removePButton, this.divideButton, this.closePathButton, this.openPathButton, this.scaleButton, this.rotButton);
        ImageButton ok_btn = this.findViewById(R.id.bezierActionOK);
        ImageButton cancel_btn = this.findViewById(R.id.bezierActionCancel);
        ok_btn.setColorFilter(appDefault.blueHighlightColor);
        cancel_btn.setColorFilter(appDefault.blueHighlightColor);
        // OK and Cancel both return to the main controls and restore the scroll; only the flag
        // passed to commitTransform differs. primaryOptions and secondaryOptions are assigned
        // below, before any click can arrive.
        ok_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if (listener != null) {
                    listener.commitTransform(true);
                }

            }
        });
        cancel_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if (listener != null) {
                    listener.commitTransform(false);
                }

            }
        });
        this.primaryOptions = this.findViewById(R.id.bezierMainControls);
        this.secondaryOptions = this.findViewById(R.id.bezierSecondControls);



        this.rotateOptions = this.findViewById(R.id.bezierRotateControls);

        this.scaleOptions = this.findViewById(R.id.bezierScaleControls);
    }

    /**
     * Only direct children are checked, so an ImageButton nested deeper is wired only if it is
     * passed in exceptions.
     */
    private void addButtonsListeners(ViewGroup parent, View... exceptions) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i) instanceof ImageButton) {
                parent.getChildAt(i).setOnClickListener(this);
            }
        }

        for (View v : exceptions) {
            v.setOnClickListener(this);
        }

    }

    /**
     * Dispatches by view id. With no listener nothing happens at all, including the rotate and
     * scale panel switch.
     */
    public void onClick(View view) {
        if (this.listener != null) {
            switch (view.getId()) {
                case R.id.bezier_add:
                    this.listener.addNew();
                    break;
                case R.id.bezier_close:
                    this.listener.closeSelected();
                    break;
                case R.id.bezier_divide:
                    this.listener.divideNext();
                    break;
                case R.id.bezier_duplicate:
                    this.listener.copySelected();
                    break;
                case R.id.bezier_n_delete:
                    this.listener.removeSelectedPoint();
                    break;
                case R.id.bezier_next:
                    this.listener.selectNextBezier();
                    break;
                case R.id.bezier_prev:
                    this.listener.selectPrevBezier();
                    break;
                case R.id.bezier_remove:
                    this.listener.removeSelectedBezier();
                    break;
                case R.id.bezier_rotate:
                    // The scroll is saved before the main controls are hidden, so restoreScroll
                    // can return to where the user was. Rotate and scale share the secondary
                    // panel, each showing its own options container and hiding the other.
                    this.saveScroll();
                    this.scaleOptions.setVisibility(GONE);
                    this.rotateOptions.setVisibility(VISIBLE);
                    this.primaryOptions.setVisibility(GONE);
                    this.secondaryOptions.setVisibility(VISIBLE);
                    this.addRotOptions(this.rotateOptions);
                    break;
                case R.id.bezier_scale:
                    this.saveScroll();
                    this.scaleOptions.setVisibility(VISIBLE);
                    this.rotateOptions.setVisibility(GONE);
                    this.primaryOptions.setVisibility(GONE);
                    this.secondaryOptions.setVisibility(VISIBLE);
                    this.addScaleOptions(this.scaleOptions);
                    break;
                case R.id.bezier_unclose:
                    this.listener.openSelected();
                    break;
            }
        }
    }

    /**
     * Looks for the enclosing ScrollView three parents up, then four. A failed cast or a null
     * parent throws and is caught; if neither level works, oldScroll keeps its previous value.
     */
    private void saveScroll() {
        try {
            oldScroll = ((ScrollView) this.getParent().getParent().getParent()).getScrollY();
        } catch (Exception ex) {
            try {
                oldScroll = ((ScrollView) this.getParent().getParent().getParent().getParent()).getScrollY();
            } catch (Exception ex2) {
            }
        }

    }

    /**
     * Finds the ScrollView the same way saveScroll does, and does nothing if none is found. The
     * scroll is posted, so it runs after this click handler has returned and the panel swap is in
     * place.
     */
    private void restoreScroll() {
        ScrollView sv;
        try {
            sv = (ScrollView) this.getParent().getParent().getParent();
        } catch (Exception ex) {
            try {
                sv = (ScrollView) this.getParent().getParent().getParent().getParent();
            } catch (Exception e) {
                sv = null;
            }

        }

        if (sv != null) {
            final ScrollView scroller = sv;
            sv.post(new Runnable() {
                public void run() {
                    scroller.smoothScrollTo(0, oldScroll);
                }
            });
        }
    }

    /**
     * Adds the fill opacity slider and color selector to parent. Picking a plain color moves the
     * opacity slider to that color's alpha, while a gradient resets it to 100%. Either way the new
     * fill goes to the listener.
     */
    private void addFillOptions(LinearLayout parent) {
        parent.setVisibility(VISIBLE);
        final option_label fill_opacity_label = new option_label(this.getContext(), this.getContext().getString(R.string.controls_opacity), true, 0, option_label.SUFFIX_TYPE_PERCENTAGE);
        this.fill_opacity = new slider_ui(this.getContext(), 0, 100, 100);
        this.fill_color_selector = new unifiedColor_selector(this.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
        this.fill_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int type, int color, GradientMaker.GradientFill grad) {
                if (type == unifiedColor_selector.TYPE_COLOR) {
                    BezierTools.this.fill_opacity.setBarValue((int) ((float) Color.alpha(color) / 255.0F * 100.0F));
                } else {
                    BezierTools.this.fill_opacity.setBarValue(100);
                }

                if (BezierTools.this.listener != null) {
                    BezierTools.this.listener.setFill(type, color, grad);
                }

            }
        });
        this.fill_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                fill_opacity_label.setValue(value);
                if (fromUser && BezierTools.this.listener != null) {
                    // Percent back to alpha, truncated: 50 gives 127.5, sent as 127. A 128 alpha
                    // shown as 50 therefore comes back as 127 if the user touches the slider.
                    BezierTools.this.listener.setFillOpacity((int) ((float) value / 100.0F * 255.0F));
                }

            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        parent.addView(fill_opacity_label);
        parent.addView(this.fill_opacity);
        parent.addView(new option_label(this.getContext(), this.getContext().getString(R.string.fill_color), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        parent.addView(this.fill_color_selector);
    }

    /**
     * The first call clears parent and builds the label and a 0..95 slider starting at 45; later
     * calls only reset the slider to 45. The raw position passes through uniformScale.scaleBezier
     * before it is shown or sent, so the label and listener get the mapped value.
     */
    private void addScaleOptions(LinearLayout parent) {
        if (this.scaleSlider != null) {
            this.scaleSlider.setBarValue(45);
        } else {
            parent.removeAllViews();
            final option_label label = new option_label(this.getContext(), this.getContext().getString(R.string.action_resize), true, 100, option_label.SUFFIX_TYPE_PERCENTAGE);
            this.scaleSlider = new slider_ui(this.getContext(), 0, 95, 45);
            this.scaleSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    value = uniformScale.scaleBezier(value);
                    label.setValue(value);
                    if (BezierTools.this.listener != null && fromUser) {
                        BezierTools.this.listener.scaleBezier(value);
                    }

                }

                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
            parent.addView(label);
            parent.addView(this.scaleSlider);
        }

    }

    /**
     * Same lazy pattern as addScaleOptions. The slider spans -180..180 degrees and is reset to 0
     * on each later entry, and its value is shown and sent unmapped.
     */
    private void addRotOptions(LinearLayout parent) {
        if (this.rotSlider != null) {
            this.rotSlider.setBarValue(0);
        } else {
            parent.removeAllViews();
            final option_label label = new option_label(this.getContext(), this.getContext().getString(R.string.controls_rotate), true, 0, option_label.SUFFIX_TYPE_DEGREE);
            this.rotSlider = new slider_ui(this.getContext(), -180, 180, 0);
            this.rotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    label.setValue(value);
                    if (BezierTools.this.listener != null && fromUser) {
                        BezierTools.this.listener.rotateBezier(value);
                    }

                }

                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
            parent.addView(label);
            parent.addView(this.rotSlider);
        }

    }

    /**
     * Adds width, cap, opacity and color controls to parent in that order. The width slider runs
     * from 0 to 20 dp converted to pixels and starts at customBezier.defaultStrokeWidth.
     */
    private void addStrokeOptions(LinearLayout parent) {
        parent.setVisibility(VISIBLE);

        final option_label stroke_width_label = new option_label(this.getContext(), this.getContext().getString(R.string.option_label_stroke_width), true, customBezier.defaultStrokeWidth, option_label.SUFFIX_TYPE_NOTHING);
        this.stroke_width = new slider_ui(this.getContext(), 0, commonFuncs.dpToPxInt(20), customBezier.defaultStrokeWidth);

        final option_label stroke_opacity_label = new option_label(this.getContext(), this.getContext().getString(R.string.controls_opacity), true, 100, option_label.SUFFIX_TYPE_PERCENTAGE);
        this.stroke_opacity = new slider_ui(this.getContext(), 0, 100, 100);
        this.stroke_color_selector = new unifiedColor_selector(this.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
        this.stroke_width.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                stroke_width_label.setValue(value);
                if (fromUser) {
                    if (BezierTools.this.listener != null) {
                        BezierTools.this.listener.setStrokeWidth(value);
                    }

                }
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        this.stroke_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int type, int color, GradientMaker.GradientFill grad) {
                // Same rule as the fill color: a plain color sets the opacity slider from its
                // alpha, and any other type sets it to 100%.
                if (type == unifiedColor_selector.TYPE_COLOR) {
                    BezierTools.this.stroke_opacity.setBarValue((int) ((float) Color.alpha(color) / 255.0F * 100.0F));
                } else {
                    BezierTools.this.stroke_opacity.setBarValue(100);
                }

                if (BezierTools.this.listener != null) {
                    BezierTools.this.listener.setStroke(type, color, grad);
                }

            }
        });
        this.stroke_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                stroke_opacity_label.setValue(value);
                if (fromUser) {
                    if (BezierTools.this.listener != null) {
                        BezierTools.this.listener.setStrokeOpacity((int) ((float) value / 100.0F * 255.0F));
                    }

                }
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        this.capSelector = new SegmentedSelector(this.getContext());
        // Item order fixes the indexes used here and in updateFor: 0 round, 1 butt, 2 square.
        this.capSelector.addItems(new int[]{R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24});
        this.capSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int index) {
                if (BezierTools.this.listener != null) {
                    Paint.Cap c = index == 2 ? Paint.Cap.SQUARE : (index == 1 ? Paint.Cap.BUTT : Paint.Cap.ROUND);
                    BezierTools.this.listener.setStrokeCap(c);
                }

            }
        });
        parent.addView(stroke_width_label);
        parent.addView(this.stroke_width);
        // Centers the cap selector and leaves a 10 dp gap above the opacity label.
        LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER;
        l.bottomMargin = commonFuncs.dpToPxInt(10);
        parent.addView(this.capSelector, l);
        parent.addView(stroke_opacity_label);
        parent.addView(this.stroke_opacity);
        parent.addView(new option_label(this.getContext(), this.getContext().getString(R.string.stroke_fill_color), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        parent.addView(this.stroke_color_selector);
    }

    /**
     * Implemented by the host to apply edits. Opacities arrive as alpha 0..255, scale as the
     * uniformScale-mapped value, rotation in degrees from -180 to 180. commitTransform(true or
     * false) ends a rotate or scale session from OK or Cancel.
     */
    public interface OnBezierToolsAction {
        void addNew();

        void removeSelectedPoint();

        void closeSelected();

        void openSelected();

        void divideNext();

        void scaleBezier(int scale);

        void rotateBezier(int degrees);

        void copySelected();

        void selectNextBezier();

        void selectPrevBezier();

        void removeSelectedBezier();

        void setCurrMode(BezierPanel.BezierMode mode);

        void setFill(int type, int color, GradientMaker.GradientFill gradient);

        void setStroke(int type, int color, GradientMaker.GradientFill gradient);

        void setFillOpacity(int alpha);

        void setStrokeOpacity(int alpha);

        void setStrokeWidth(int width);

        void setStrokeCap(Paint.Cap cap);

        void commitTransform(boolean apply);
    }
}
