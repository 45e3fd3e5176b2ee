/*
 * A panel of texture options: the chosen texture's status, a keep-ratio toggle and a resize
 * slider. The constructor converts the stored size to a slider position. Slider changes are
 * converted back, shown as a percentage, and reported through textureSelectorInterface. Select and
 * delete clicks go to listeners supplied by the caller. setImagePath switches the status text and
 * hides the delete button and the option column when the texture source is invalid.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.functions.uniformScale;

public class textureSelector extends LinearLayout {
    TextView textureName;
    ImageButton textureSelect,textureDelete;
    /**
     * tsize is the stored size; it is multiplied by 10 before being mapped to the slider's 1..17
     * range, with a separate mapping when forShape is true.
     */
    public textureSelector(Context context, final boolean forShape ,ImageSource path, boolean maintainRatio, int tsize, final textureSelectorInterface selectorInterface) {
        super(context);
        inflate(getContext(), R.layout.texture_selector,this);
        final int onDesignSize=forShape?uniformScale.textureSizeShapeInverse(tsize*10):uniformScale.textureSizeInverse(tsize*10);
        // addHere has to exist before setImagePath runs below, because toggleDeleteButton changes
        // its visibility.
        addHere=new LinearLayout(getContext());
        addHere.setOrientation(VERTICAL);
        textureName=findViewById(R.id.textureName);
        textureSelect=findViewById(R.id.textureSelect);
        textureDelete=findViewById(R.id.textureDelete);
        this.selectorInterface=selectorInterface;
        LinearLayout content=addHere;

        // Tapping the name does whatever the select button's listener does.
        textureName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                textureSelect.performClick();
            }
        });
        setImagePath(path);
        section_title texture_title=new section_title(getContext(),getContext().getString(R.string.option_title_appearance));

        option_label maintain_label=new option_label(getContext(),getContext().getString(R.string.option_label_maintain_ratio),false,0,option_label.SUFFIX_TYPE_NOTHING);

        option_toggle maintain_toggle=new option_toggle(getContext(), maintainRatio, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (selectorInterface != null) {
                    selectorInterface.maintainChanged(b);
                }
            }
        });
        final option_label resize_label=new option_label(getContext(),getContext().getString(R.string.action_resize),true,tsize*10,option_label.SUFFIX_TYPE_PERCENTAGE);

        final slider_ui resize_slider=new slider_ui(getContext(),1,17,onDesignSize);
        resize_slider.toggleBubble(false);

        content.addView(texture_title);
        content.addView(maintain_label);
        content.addView(maintain_toggle);
        content.addView(resize_label);
        content.addView(resize_slider);

        ((LinearLayout)findViewById(R.id.contentGoesHere)).addView(content);
        resize_slider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                int t=forShape?uniformScale.textureSizeShape(value):uniformScale.textureSize(value);
                resize_label.setValue(t);
                if (selectorInterface != null) {
                    // The label shows the mapped value t, but the callback gets t/10 with integer
                    // division. For example, t = 150 reports 15, matching the tsize*10 scaling
                    // used when the panel is built.
                    selectorInterface.scaleChanged(t/10);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    public interface textureSelectorInterface{
        void scaleChanged(int sz);
        void maintainChanged(boolean t);
    }

    textureSelectorInterface selectorInterface=null;
    public void setNewTextureOnClick(OnClickListener clicked){
        textureSelect.setOnClickListener(clicked);
    }

    public void setDeleteTextureOnClick(OnClickListener clicked){
        textureDelete.setOnClickListener(clicked);
    }
   LinearLayout addHere;

    /**
     * The separator, the delete button and the option column are shown or hidden together.
     */
    public void toggleDeleteButton(boolean show){
        findViewById(R.id.textureDeleteSeparator).setVisibility(show?VISIBLE:GONE);
        textureDelete.setVisibility(show?VISIBLE:GONE);
        addHere.setVisibility(show?VISIBLE:GONE);
    }

    /**
     * path must not be null. The delete button and options show only when checkValid() is true.
     */
    public void setImagePath(ImageSource path){
        if (!path.checkValid()) {
            textureName.setText(getContext().getString(R.string.texture_no_texture));
        }else {
            textureName.setText(getContext().getString(R.string.texture_selected));
        }
        toggleDeleteButton(path.checkValid());
    }


}
