/*
 * A tile for one preset. It stacks a thumbnail ImageView inside a frame holder, a clickable button
 * that receives taps, a label that stays hidden until set, and delete and share buttons that
 * appear only once an action is given. init fixes the holder size, pads the image and marks a
 * selected tile with a foreground highlight. ForStyle swaps in a horizontal gradient background
 * whose drawable reads the tile size that onSizeChanged stores in currWidth and currHeight.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.R;
import jalsaro.pixellab.commonFuncs;

public class preset_ui extends LinearLayout {

    ImageView imageDisplay;
    TextView labelView;
    ImageButton clickableArea;
    /**
     * These hold the size of the whole tile, not of the image view, from the latest onSizeChanged.
     * They stay at 1 until the first layout pass.
     */
    private int currHeight=1;
    private int currWidth=1;

    /**
     * Passing zeros keeps the layout's own holder size, adds no padding and leaves the tile
     * unselected.
     */
    public preset_ui(Context context) {
        super(context);
        init(0,0,0,false);
    }
    public preset_ui(Context context, int width,int height,int contentPadding,boolean isSelected) {
        super(context);
        init(width, height,contentPadding,isSelected);
    }

    void init(int _width,int _height,int contentPadding,boolean isSelected) {
        inflate(getContext(), R.layout.preset_ui, this);
        imageDisplay = findViewById(R.id.preset_imageShow);
        clickableArea = findViewById(R.id.preset_clickable);
        clickableArea.setClickable(true);
        labelView = findViewById(R.id.preset_label);
        // Both sizes must be non-zero to override the holder size. They are pixel values written
        // into its existing layout params, so (120, 0) keeps the XML size.
        if (_width!=0 && _height!=0)
        {
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().width=_width;
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().height=_height;
          
        }
        // Padding is applied equally on all four sides, and only when it is positive.
        if (contentPadding>0)
            imageDisplay.setPadding(contentPadding,contentPadding,contentPadding,contentPadding);
        if (isSelected)
        {
            ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(ContextCompat.getDrawable(getContext(),R.drawable.preset_bg_hl1));
        }
    }

    /**
     * A null bitmap keeps the image already shown. The listener is always set, so passing null
     * leaves taps with no handler.
     */
    public void setContent(Bitmap thumbBitmap, OnClickListener onClick) {
        if (thumbBitmap != null)
            this.imageDisplay.setImageBitmap(thumbBitmap);
        clickableArea.setOnClickListener(onClick);;
    }
    /**
     * The delete button stays hidden until this is called, and each call replaces the previous
     * click handler.
     */
    public void setDeleteAction(final Runnable action)
    {
        findViewById(R.id.preset_delete).setVisibility(View.VISIBLE);
        findViewById(R.id.preset_delete).setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                   action.run();
                }
            });
    }
/**
 * Works like setDeleteAction, but for the share button.
 */
public void setShareAction(final Runnable action)
    {
        findViewById(R.id.preset_share).setVisibility(View.VISIBLE);
        findViewById(R.id.preset_share).setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                   action.run();
                }
            });
    }
    public void setLabel(String lbl) {
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(lbl);
    }
    public void ForStyle()
    {
        imageDisplay.setBackgroundDrawable(new Drawable(){

                GradientMaker.GradientFill bgGrad=new GradientMaker.GradientFill(GradientMaker.GradientFill.TYPE_HORIZONTAL, commonFuncs.fromHex("#b5bb7b"),commonFuncs.fromHex("#3a6367") );
                Paint pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override
                public void draw(Canvas p1) {
                    // The shader is rebuilt on every draw from the stored size, passing points (0,
                    // h/2) and (w, h/2). A 200x100 tile gives (0, 50) to (200, 50), with the
                    // rectangle covering 0..200 by 0..100.
                    pnt.setShader(bgGrad.getShader(0,currHeight*0.5f,currWidth,currHeight*0.5f));
                    p1.drawRect(0,0,currWidth,currHeight,pnt);
                }

                @Override
                public void setAlpha(int p1) {
                    
                }

                @Override
                public void setColorFilter(ColorFilter p1) {
                }

                @Override
                public int getOpacity() {
                   return PixelFormat.OPAQUE;
                }
                
            });
        ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(null);
        findViewById(R.id.preset_highlight_holder).setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.preset_bg_inshadow1));
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      
        super.onSizeChanged(w, h, oldw, oldh);
        // No invalidate is issued here, so the gradient drawable only picks up the new size on its
        // next draw.
        currWidth=w;
        currHeight=h;
    }
}
