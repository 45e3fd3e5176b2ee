/*
 * Draws a strip of square thumbnails, the canvas background first and then one per shape, and
 * reports which one the user taps. After the first layout pass updateImageList reads the
 * background and shapes from the main activity helper, builds a ResImage per item with bounds laid
 * side by side, re-measures so the view is long enough for all of them and selects the first. A
 * tap on release is matched against item bounds, marks that item alone as selected and passes it
 * to the OnImageListAction listener. ResImage holds one colour, gradient or bitmap, fits it into
 * its bounds, draws it over a checkered backing and samples colours from it; copyForDisplay makes
 * an unframed copy fitted to another rectangle.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.textContainer;

import java.util.Map;

public class ImportedImageList extends View {
    /**
     * Inset on every side of each square slot.
     */
    private static final float margin = commonFuncs.dpToPx(8);
    /**
     * Read from the iil_horizontal attribute, default true; items run left to right sized by
     * height, or top to bottom sized by width.
     */
    private boolean orientHorizontal;
    ResImage[] list;
    OnImageListAction listener;
    /**
     * Checkered drawable shared by all items and re-bounded before each draw, so transparent parts
     * show a pattern.
     */
    Drawable backgroundCheckers;
    public interface OnImageListAction{
        void selected(ResImage rm);
    }

    /**
     * Goes through select, so the listener hears about the first item too.
     */
    public void selectFirst() {
        if(list!=null && list.length!= 0 ){
            select(list[0]);
        }
    }

    public ImportedImageList(Context context,@Nullable AttributeSet attrs){
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ImportedImageList);
        orientHorizontal =a.getBoolean(R.styleable.ImportedImageList_iil_horizontal,true);
        a.recycle();

        backgroundCheckers =getResources().getDrawable(R.drawable.checkered_bg);

        // Posted so the view has a size before the item dimension is read.
        this.post(this::updateImageList);
    }

    private void updateImageList(){
        int len;
        float itemDim = orientHorizontal ? getHeight() : getWidth();//item size: height when horizontal, width otherwise
        textContainer textContain = MainActivity.helperClass.getTextContain();
        // Nothing is built while there is no text container, and list stays null.
        if(textContain==null)return;

        // One slot per shape plus slot 0 for the background.
        len = (textContain.shapes
                    .size())+1;

        list = new ResImage[len];
        CurrImage imageInfo = MainActivity.helperClass.getUsedImageInfoBg();
        if(imageInfo!=null){
            // The background type picks the ResImage constructor: a flat colour, a gradient or the
            // background bitmap.
            switch (imageInfo.getType()){
                case CurrImage.TYPE_COLOR:
                    list[0]=new ResImage(imageInfo.getCurrColor(),getBoundsAt(0,itemDim));
                    break;
                case CurrImage.TYPE_GRADIENT:
                    list[0] = new ResImage(imageInfo.getCurrGradient(),getBoundsAt(0,itemDim));
                    break;
                case CurrImage.TYPE_PHOTO:
                    list[0]=new ResImage(MainActivity.helperClass.getUsedBitmapBg(),getBoundsAt(0,itemDim));
                    break;
            }
        }
        list[0].setSelected(true);
        int key,index=1;
        // Shapes fill slots 1 onward in the map's iteration order, each slot positioned by its
        // index.
        for(Map.Entry<Integer, ShapeComponent> item : textContain.shapes.entrySet()){
            key=item.getKey();
            list[index] = new ResImage(textContain.shapes
                    .get(key)
                    .getCurrBitmap(),getBoundsAt(index,itemDim));
            index++;
        }

        // The item count changes the measured length, so a new layout is requested before drawing.
        requestLayout();
        invalidate();

        selectFirst();
    }

    /**
     * Square slot of side dim at position index along the strip, shrunk by the margin; e.g. with
     * dim 100 in a horizontal list, index 2 covers 200 to 300 before the inset is taken off each
     * side.
     */
    RectF getBoundsAt(int index, float dim){
        RectF bounds = new RectF(0,0, dim , dim);
        float startPos = index*dim;
        bounds.offset(orientHorizontal?startPos:0,orientHorizontal?0:startPos);
        bounds.inset(margin,margin);
        return bounds;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Selection happens only on release; down and move are still consumed so the
                // release arrives here.
                clickedAt(event.getX(),event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    private void select(ResImage rm){
        // Clears every flag first so only the tapped item shows the selected frame.
        for(ResImage r : list)
            r.setSelected(false);

        rm.setSelected(true);
        if(listener!=null)listener.selected(rm);

        invalidate();
    }

    private void clickedAt(float x,float y){
        if(list==null)return;
        // The first item whose bounds contain the point wins; taps in the margins between items
        // select nothing.
        for(ResImage r : list)
            if(r.bounds.contains(x,y)){
                select(r);
                break;
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        // Length is item count times the cross dimension, keeping each slot square; e.g. 4 items
        // at height 120 measure 480 wide. Before the list exists the length is 1.
        if(orientHorizontal)
            setMeasuredDimension(list!=null?list.length*height :1,height);
        else
            setMeasuredDimension(width,list!=null?list.length*width :1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(this.isInEditMode())return;

        if(list==null)return;
        for(ResImage item : list)
            item.draw(canvas);
    }

    public void setSelectListener(OnImageListAction listener){
        this.listener=listener;
    }

    /**
     * One entry: its own bounds, its kind (colour, gradient or photo), and a paint and image area
     * built from them.
     */
    public class ResImage{
        private final RectF bounds;
        /**
         * Selected frame is a white 6dp stroke; the unselected frame copies it, then drops to
         * alpha 100 with a 2px stroke.
         */
        private final Paint pntBorderSelected =new Paint(Paint.ANTI_ALIAS_FLAG);//selected
        private final Paint pntBorder=new Paint(Paint.ANTI_ALIAS_FLAG);//unselected

        private int color;
        private Bitmap bmp;
        private int type;
        private boolean selected;
        private float borderRad=0;
        private float borderRadSelected =commonFuncs.dpToPx(2);

        private Paint pnt;
        /**
         * Centred rectangle inside bounds where the content is drawn and sampled; null until
         * buildPntImgArea runs.
         */
        private Rect imgArea;
        /**
         * Lazily rendered 256 by 256 copy of the gradient, used only to read colours.
         */
        private Bitmap gradientCache;
        private GradientMaker.GradientFill gradient;
        /**
         * True for list thumbnails, which get frames; display copies set it false and draw no
         * frame.
         */
        private boolean thumbnail;

        ResImage(int color,RectF bounds){
            pntBorderSelected.setColor(Color.WHITE);
            pntBorderSelected.setStyle(Paint.Style.STROKE);
            pntBorderSelected.setStrokeWidth(commonFuncs.dpToPx(6));

            pntBorder.set(pntBorderSelected);
            pntBorder.setAlpha(100);
            pntBorder.setStrokeWidth(2f);

            this.color=color;
            this.type=CurrImage.TYPE_COLOR;
            this.bounds=bounds;
            this.thumbnail=true;

            buildPntImgArea();
        }

        ResImage(GradientMaker.GradientFill gradient,RectF bounds){
            pntBorderSelected.setColor(Color.WHITE);
            pntBorderSelected.setStyle(Paint.Style.STROKE);
            pntBorderSelected.setStrokeWidth(commonFuncs.dpToPx(6));

            pntBorder.set(pntBorderSelected);
            pntBorder.setAlpha(100);
            pntBorder.setStrokeWidth(2f);

            this.gradient=gradient;
            this.type=CurrImage.TYPE_GRADIENT;
            this.bounds=bounds;
            this.thumbnail=true;

            // Without a gradient, or with an invalid bitmap below, no paint or area is built, so
            // draw does nothing and sampling returns white.
            if(gradient!=null) buildPntImgArea();
        }

        ResImage(Bitmap bmp,RectF bounds){
            pntBorderSelected.setColor(Color.WHITE);
            pntBorderSelected.setStyle(Paint.Style.STROKE);
            pntBorderSelected.setStrokeWidth(commonFuncs.dpToPx(6));

            pntBorder.set(pntBorderSelected);
            pntBorder.setAlpha(100);
            pntBorder.setStrokeWidth(2f);

            this.bmp = bmp;
            this.bounds=bounds;
            this.type=CurrImage.TYPE_PHOTO;
            this.thumbnail=true;

            if(commonFuncs.isValidImage(bmp)) buildPntImgArea();

        }

        /**
         * Bare constructor for copyForDisplay, which sets the remaining fields itself.
         */
        private ResImage(RectF bounds){
            pntBorderSelected.setColor(Color.WHITE);
            pntBorderSelected.setStyle(Paint.Style.STROKE);
            pntBorderSelected.setStrokeWidth(commonFuncs.dpToPx(6));

            pntBorder.set(pntBorderSelected);
            pntBorder.setAlpha(100);
            pntBorder.setStrokeWidth(2f);

            this.bounds=bounds;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Rect getImgArea(){
            return imgArea;
        }

        public void draw(Canvas canvas){
            // Skips entries that never got a paint, photos whose bitmap is not valid and unusable
            // bounds.
            if(pnt==null)return;
            if(type==CurrImage.TYPE_PHOTO&&!commonFuncs.isValidImage(bmp)) return;
            if(!commonFuncs.isValidRect(bounds)) return;

            backgroundCheckers.setBounds(imgArea);
            backgroundCheckers.draw(canvas);

            // The selected frame is drawn before the content, so the content covers its inner
            // part; the faint unselected frame goes on top afterwards.
            if(thumbnail&&selected)
                canvas.drawRoundRect(bounds,borderRadSelected,
                        borderRadSelected,pntBorderSelected);

            // Photos are scaled into imgArea; colours and gradients fill it with the paint's
            // colour or shader.
            if(type==CurrImage.TYPE_PHOTO)
                canvas.drawBitmap(bmp,null,imgArea,pnt);
            else
                canvas.drawRect(imgArea,pnt);

            if(thumbnail&&!selected)
                canvas.drawRoundRect(bounds,borderRad,
                        borderRad,pntBorder);
        }

        private void buildPntImgArea(){
            // Fits the intrinsic size inside bounds keeping aspect ratio; e.g. a 400x100 bitmap in
            // 300x200 bounds gets scale min(0.75, 2) = 0.75 and a 300x75 area. Colours and
            // gradients count as 1x1, so they fill the largest centred square.
            float scale = Math.min(bounds.width()/(float)getIntrinsicWidth(),bounds.height()/(float)getIntrinsicHeight());
            imgArea =new Rect(0,0,(int)(scale*getIntrinsicWidth())
                    ,(int)(scale*getIntrinsicHeight()));
            // Moves the area so its centre matches the centre of bounds.
            imgArea.offset(
                    (int)(bounds.centerX()-imgArea.centerX())
                    ,(int)(bounds.centerY()-imgArea.centerY()));

            pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
            pnt.setDither(true);
            pnt.setFilterBitmap(true);

            switch (type){
                case CurrImage.TYPE_COLOR:
                    pnt.setColor(color);
                    break;
                case CurrImage.TYPE_GRADIENT:
                    if(gradient!=null)
                        pnt.setShader(gradient.getShader(bounds));
                    break;
            }
        }

        /**
         * Copies kind, colour, the bitmap reference and a gradient copy, then fits them to
         * currBounds without frames or selection.
         */
        public ResImage copyForDisplay(RectF currBounds){
            ResImage rm = new ResImage(currBounds);
            rm.type=type;
            rm.color=color;
            rm.bmp=bmp;
            rm.gradient = gradient!=null?gradient.copy():null;
            rm.selected=false;
            rm.thumbnail=false;
            rm.buildPntImgArea();

            return rm;
        }

        int getIntrinsicWidth(){
            if(type==CurrImage.TYPE_PHOTO&&bmp!=null)return bmp.getWidth();

            return 1;
        }

        int getIntrinsicHeight(){
            if(type==CurrImage.TYPE_PHOTO&&bmp!=null)return bmp.getHeight();

            return 1;
        }

        /**
         * Points outside imgArea, or with no area at all, give white; inside, the colour depends
         * on the kind.
         */
        public int getColorAt(float x,float y){
            if(imgArea==null)return Color.WHITE;
            if(x<imgArea.left||x>imgArea.right||y<imgArea.top||y>imgArea.bottom)
                return Color.WHITE;

            switch (type){
                case CurrImage.TYPE_COLOR:return color;
                case CurrImage.TYPE_GRADIENT:return getGradientColor(x,y);
                case CurrImage.TYPE_PHOTO:return getImageColor(bmp,x,y);
            }

            return Color.WHITE;
        }

        private int getGradientColor(float x,float y){
            if(gradient==null)return Color.WHITE;
            if(gradientCache==null)buildGradientCache();
            return getImageColor(gradientCache,x,y);
        }

        private void buildGradientCache(){
            // Sampling a fixed-size render avoids needing the on-screen rectangle; points are
            // scaled into it the same way as for a photo.
            gradientCache=Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gradientCache);
            Paint pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect area = new Rect(0,0,256,256);
            pnt.setShader(gradient.getShader(area));
            canvas.drawRect(area,pnt);
        }

        private int getImageColor(Bitmap bmp,float x,float y){
            if(!commonFuncs.isValidImage(bmp))return Color.WHITE;
            // Maps the point proportionally from imgArea into bitmap pixels and clamps to the last
            // valid index; e.g. area left 100, width 200 over a 400-wide bitmap turns x = 150 into
            // column 100, and x at the right edge into 399.
            x=commonFuncs.clipValue((int)(bmp.getWidth()*((x-imgArea.left)/imgArea.width()))
                    ,0,bmp.getWidth()-1);
            y=commonFuncs.clipValue((int)(bmp.getHeight()*((y-imgArea.top)/imgArea.height()))
                    ,0,bmp.getHeight()-1);
            return bmp.getPixel((int)x,(int)y);
        }
    }

}
