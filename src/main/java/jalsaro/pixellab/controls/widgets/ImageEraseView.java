/*
 * A custom Android view that shows a bitmap fitted inside its padded bounds and lets the user
 * either paint erase strokes over it or build a selection (free path, square or circle) that
 * becomes an erase mask. onSizeChanged computes padded bounds and flags the image area as stale;
 * onDraw recomputes it, then draws the checkered background, the image, every stored mask, and
 * finally the brush indicator or the selection overlay. onTouchEvent clamps touches to the image
 * area and routes them to stroke building, secondary-handle dragging or selection rectangle moving
 * and resizing. The OnMaskChange listener hears mask counts, selection type and area changes, and
 * the optional preview listener hears brush moves. Each mask keeps the image area it was drawn
 * against, so drawMasks can rescale it later; imgArea only exists after a draw that follows a size
 * change, and touch handling and setSelectionType read it.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.BmpPathMasks;
import jalsaro.pixellab.ShapeObject.CustomPath;
import jalsaro.pixellab.ShapeObject.EraserMask;
import jalsaro.pixellab.commonFuncs;

public class ImageEraseView extends View {

	/**
	 * drag is set from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw hides the free
	 * selection end handle while it is drag.
	 */
	enum TouchMode {
		drag, none
	};

	enum EraserMode {
		erase, select
	};

	enum SelectionShape {
		free, square, circle
	};

	public interface OnNeedUpdatePreview {
		void update(final Bitmap bitmap, final RectF imgArea, final PointF p, final float radius, final float mLastAngle);
		void disable();
	}

	public interface OnMaskChange {
		void masksCountChanged(int count);

		void selTypeChanged(SelectionShape type);

		void imgAreaUpdated(final Rect imgArea);

		void freeSelCountChanged(int count);
	}

	/**
	 * Initial brush width, and also the radius passed to the preview listener in select mode.
	 */
	public static final float defaultStrokeWidth = commonFuncs.dpToPx(7);

	/**
	 * Last brush or path point in view coordinates; it starts far off screen so the indicator
	 * stays invisible until the first touch.
	 */
	private float mX = -10000, mY = -10000;
	/**
	 * Pixel gap between the brush disc and the secondary handle drawn below it; zero means the
	 * brush follows the finger directly and no handle is drawn.
	 */
	public float sizeUnder;
	private final boolean enableStripes = false;

    private final float secondaryHandleRad = commonFuncs.dpToPx(10);
	final float selectionHandleRad = commonFuncs.dpToPx(3) * 2;
	/**
	 * Radius of the square and circle selection handles; it also sizes the hit zones in
	 * touchedRectSide.
	 */
	final float selectionHandleRad2 = commonFuncs.dpToPx(5) * 2;

	/**
	 * Minimum move in pixels on either axis before touchFreeModeMove adds a curve segment.
	 */
	private float TOUCH_TOLERANCE = 1;
	Paint secondaryHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	TouchMode currTouchMode;
	EraserMode currEraserMode;
	SelectionShape currSelectionShape;
	CustomPath currSelectionPath;
	RectF currSelectionRect;
	float currStrokeWidth;
	int currStrokeBlur;
	public BmpPathMasks masks;
	Bitmap image;
	Rect bounds;
	RectF imgArea;
	ImageEraseView.OnMaskChange listener;
	Paint pntImg, pntBlack, pntGrid, pntMask, pntEraserInd, pntSelection, pntSelection2, pntSelection3, pntSelectionHandle, pntSelectionHandleInv;

	int gridSize = commonFuncs.dpToPxInt(10);
	BitmapShader backgroundCheckersShader;
	Paint pntBackgroundCheckers;
	PointF lastSelectionPoint = new PointF();

	/**
	 * Set at each stroke start, passed to the first quadTo of that stroke, then cleared.
	 */
	boolean firstQuadTo = false;
	/**
	 * dX and dY are the finger delta since the previous event, used to move or resize the
	 * selection rectangle; oldX and oldY hold the previous raw position.
	 */
	float dX = 0, dY = 0;
	float oldX = 0, oldY = 0;
	boolean needUpdateArea = false;
	/**
	 * Zone hit at ACTION_DOWN, as returned by touchedRectSide: -1 inside (move), 0 left edge, 1
	 * top edge, 2 bottom-right corner, -2 nothing; reset to -2 on release.
	 */
	int handlesDrag = -2;
	/**
	 * Offset between the finger and the secondary handle centre, captured on press so the stroke
	 * point does not jump when dragging starts.
	 */
	PointF touchCenterDist = new PointF();
	boolean draggingSecondaryHandle;
	ImageEraseView.OnNeedUpdatePreview previewListener;

	public ImageEraseView(final Context context, final Bitmap image, final ImageEraseView.OnMaskChange listener) {
		super(context);
		this.image = image;
		this.listener = listener;
		pntImg = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntImg.setFilterBitmap(true);
		pntMask = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntMask.setStrokeWidth(5);
		pntMask.setStyle(Paint.Style.STROKE);
		pntEraserInd = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntEraserInd.setStyle(Paint.Style.FILL);
		pntSelection = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntSelection.setColor(Color.argb(200, 255, 255, 255));
		pntSelection.setStrokeWidth(commonFuncs.dpToPx(1));
		pntSelection.setPathEffect(new DashPathEffect(new float[]{commonFuncs.dpToPx(5), commonFuncs.dpToPx(2)}, 0));
		pntSelection.setStyle(Paint.Style.STROKE);
		pntSelection2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntSelection3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntSelection2.setColor(Color.argb(80, 233, 30, 99));
		pntSelection3.setColor(Color.argb(80, 0, 0, 0));
		pntSelection3.setStyle(Paint.Style.STROKE);
		pntSelection3.setStrokeWidth(commonFuncs.dpToPx(1));
		pntSelectionHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntSelectionHandle.setColor(Color.argb(180, 255, 255, 255));
		pntSelectionHandle.setStyle(Paint.Style.FILL);
		pntSelectionHandleInv = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntSelectionHandleInv.setStrokeWidth(commonFuncs.dpToPx(1));
		pntSelectionHandleInv.setStyle(Paint.Style.STROKE);
		pntSelectionHandleInv.setColor(Color.argb(80, 0, 0, 0));
		currTouchMode = TouchMode.none;
		currEraserMode = EraserMode.erase;
		currSelectionShape = SelectionShape.free;
		currSelectionPath = new CustomPath();
		currSelectionRect = new RectF();
		currStrokeWidth = defaultStrokeWidth;
		currStrokeBlur = 0;
		masks = new BmpPathMasks();
		// Forwards the free selection point count to the mask listener whenever the selection path
		// changes.
		currSelectionPath.setOnPathChangeListener(new CustomPath.OnPathChange() {
			@Override
			public void countChanged(final int count) {
				listener.freeSelCountChanged(count);
			}
		});
		secondaryHandlePaint.setStrokeWidth(commonFuncs.dpToPx(1));
		// The checker bitmap is decoded once; if decoding fails the shader and paint stay null,
		// onDraw skips the background and drawMasks falls back to clearing pixels.
		final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkered);
		backgroundCheckersShader = bmp == null ? null : new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		if (bmp != null) {
			pntBackgroundCheckers = new Paint(Paint.ANTI_ALIAS_FLAG);
			pntBackgroundCheckers.setShader(backgroundCheckersShader);
		}
		pntGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Software layer so that the BlurMaskFilter set in drawMasks renders, since that filter is
		// not supported under hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setSizeUnder(final int size) {
		// The argument is in dp and is stored in pixels.
		sizeUnder = commonFuncs.dpToPx(size);
		invalidate();
	}

	public void setPreviewListener(final ImageEraseView.OnNeedUpdatePreview previewListener) {
		this.previewListener = previewListener;
	}

	public void setMasks(final BmpPathMasks msk) {
		// A null argument keeps the current masks.
		masks = msk == null ? masks : msk;
		invalidate();
	}

	public void setMode(final EraserMode mode) {
		// Changing mode discards any selection in progress and resets the shape to free; passing
		// the current mode changes nothing, so the selection survives.
		if (mode != currEraserMode) {
			currSelectionShape = SelectionShape.free;
			currSelectionPath.reset();
			currEraserMode = mode;
			invalidate();
		}
	}

	public float getCurrentEraserRadius() {
		return currStrokeWidth;
	}

	/**
	 * The value is used as a diameter: onDraw draws the indicator at half of it and new masks take
	 * it as their stroke width.
	 */
	public void setCurrentEraserRadius(final int radius) {
		currStrokeWidth = radius;
		invalidate();
	}

	public void setCurrStrokeBlur(final int currStrokeBlur) {
		// Affects only strokes started afterwards, because touchFreeModeStart copies it into each
		// new EraserMask; nothing is redrawn here.
		this.currStrokeBlur = currStrokeBlur;
	}

	/**
	 * The listener is told even when the type is unchanged. For square or circle a fresh rectangle
	 * is built at 85% of the shorter image side and centred: a 400x300 area gives a 255x255
	 * rectangle at (72.5, 22.5) relative to the area.
	 */
	public void setSelectionType(final SelectionShape type) {
		if (listener != null)
			listener.selTypeChanged(type);
		if (currSelectionShape != type) {
			currSelectionShape = type;
			if (currSelectionShape == SelectionShape.square || currSelectionShape == SelectionShape.circle) {
				final float selSize = Math.min(imgArea.width(), imgArea.height()) * 0.85f;
				currSelectionRect = new RectF(0, 0, selSize, selSize);
				currSelectionRect.offset(imgArea.centerX() - currSelectionRect.centerX(), imgArea.centerY() - currSelectionRect.centerY());
			}
			currSelectionPath.reset();
			updateSelectionPathFromRect();
			invalidate();
		}
	}

	/**
	 * The free shape is left alone, because touches build that path point by point.
	 */
	private void updateSelectionPathFromRect() {
		if (currSelectionShape == SelectionShape.circle) {
			currSelectionPath.reset();
			currSelectionPath.addOval(currSelectionRect);
		} else if (currSelectionShape == SelectionShape.square) {
			currSelectionPath.reset();
			currSelectionPath.addRect(currSelectionRect);
		}
	}

	/**
	 * Only free selections are built point by point, so only they can drop their last point.
	 */
	public void delLastFreeSelection() {
		if (currSelectionShape == SelectionShape.free) {
			currSelectionPath.removeLast();
			invalidate();
		}
	}

	/**
	 * Both undo methods redraw and then report the new mask count to the listener.
	 */
	public void undoAll() {
		masks.remAll();
		invalidate();
		listener.masksCountChanged(masks.getCount());
	}

	public void undoOp() {
		masks.remLast();
		invalidate();
		listener.masksCountChanged(masks.getCount());
	}

	/**
	 * roundOut grows to enclose the float rect, e.g. (0.4, 0.6, 9.2, 9.9) becomes (0, 0, 10, 10).
	 */
	Rect rectFToRect(final RectF rf) {
		final Rect r = new Rect();
		rf.roundOut(r);
		return r;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until an image exists and onSizeChanged has produced bounds.
		if (image != null && bounds != null) {
			updateArea();
			if (pntBackgroundCheckers != null)
				canvas.drawRect(imgArea, pntBackgroundCheckers);
			canvas.drawBitmap(image, null, imgArea, pntImg);
			canvas.save();
			canvas.clipRect(imgArea);
			// The clip keeps mask strokes inside the image, and the translation puts the origin at
			// the image top-left, which drawMasks then rescales per mask.
			canvas.translate(imgArea.left, imgArea.top);

			drawMasks(canvas, pntMask, masks, imgArea, backgroundCheckersShader);

			canvas.translate(-1 * imgArea.left, -1 * imgArea.top);
			canvas.restore();

			if (currEraserMode == EraserMode.erase) {
				// The line and circle are each drawn twice, first as a dark stroke outline and
				// then as a white fill, to make the secondary handle.
				if (sizeUnder > 0) {
					secondaryHandlePaint.setStyle(Paint.Style.STROKE);
					secondaryHandlePaint.setColor(0x75000000);
					canvas.drawLine(mX, mY, mX, mY + getSecondaryHandleOffset(), secondaryHandlePaint);
					canvas.drawCircle(mX, mY + getSecondaryHandleOffset(), secondaryHandleRad, secondaryHandlePaint);
					secondaryHandlePaint.setStyle(Paint.Style.FILL);
					secondaryHandlePaint.setColor(Color.WHITE);
					canvas.drawLine(mX, mY, mX, mY + getSecondaryHandleOffset(), secondaryHandlePaint);
					canvas.drawCircle(mX, mY + getSecondaryHandleOffset(), secondaryHandleRad, secondaryHandlePaint);
				}
				// Half of currStrokeWidth, so the disc covers the same footprint as the stroke it
				// would paint; the dot marks its centre.
				pntEraserInd.setColor(0x96000000);
				canvas.drawCircle(mX, mY, currStrokeWidth * 0.5f, pntEraserInd);
				pntEraserInd.setColor(0x96FFFFFF);
				canvas.drawCircle(mX, mY, currStrokeWidth * 0.5f, pntEraserInd);
				canvas.drawCircle(mX, mY, 1, pntBlack);
			} else if (currEraserMode == EraserMode.select) {
				// Translucent pink fill of the selection; the outline passes below use a dark
				// stroke first and the dashed white stroke on top.
				canvas.drawPath(currSelectionPath.getPath(), pntSelection2);

				if (currSelectionShape == SelectionShape.free || currSelectionShape == SelectionShape.square) {
					canvas.drawPath(currSelectionPath.getPath(), pntSelection3);
					canvas.drawPath(currSelectionPath.getPath(), pntSelection);
				} else if (currSelectionShape == SelectionShape.circle) {
					canvas.drawRect(currSelectionRect, pntSelection3);
					canvas.drawRect(currSelectionRect, pntSelection);
				}
				if (!currSelectionPath.isEmpty()) {
					// A free path shows a handle at its last point only when no finger is down;
					// square and circle show handles at top centre, left centre and bottom-right,
					// matching zones 1, 0 and 2 of touchedRectSide.
					if (currSelectionShape == SelectionShape.free && currTouchMode == TouchMode.none) {
						lastSelectionPoint = currSelectionPath.getLastPoint();
						canvas.drawCircle(lastSelectionPoint.x, lastSelectionPoint.y, selectionHandleRad / 1.4f, pntSelectionHandleInv);
						canvas.drawCircle(lastSelectionPoint.x, lastSelectionPoint.y, selectionHandleRad / 1.4f, pntSelectionHandle);
					} else if (currSelectionShape == SelectionShape.circle || currSelectionShape == SelectionShape.square) {
						canvas.drawCircle(currSelectionRect.centerX(), currSelectionRect.top, selectionHandleRad2, pntSelectionHandleInv);
						canvas.drawCircle(currSelectionRect.left, currSelectionRect.centerY(), selectionHandleRad2, pntSelectionHandleInv);
						canvas.drawCircle(currSelectionRect.right, currSelectionRect.bottom, selectionHandleRad2, pntSelectionHandleInv);
						
						canvas.drawCircle(currSelectionRect.centerX(), currSelectionRect.top, selectionHandleRad2, pntSelectionHandle);
						canvas.drawCircle(currSelectionRect.left, currSelectionRect.centerY(), selectionHandleRad2, pntSelectionHandle);
						canvas.drawCircle(currSelectionRect.right, currSelectionRect.bottom, selectionHandleRad2, pntSelectionHandle);
					}
				}
			}
		}
	}

	/**
	 * Distance from the brush centre to the handle centre: half the stroke, plus the handle
	 * radius, plus sizeUnder. With stroke 20, handle radius 30 and sizeUnder 60 it is 10 + 30 + 60
	 * = 100.
	 */
	private float getSecondaryHandleOffset() {
		return sizeUnder > 0 ? currStrokeWidth * 0.5f + secondaryHandleRad + sizeUnder : 0;
	}

	/**
	 * The same paint is reconfigured for each mask's fill or stroke, width and blur. With a
	 * background shader, strokes repaint the checker pattern over the image; without it, CLEAR
	 * mode makes the pixels transparent. The canvas transform is rebuilt only when a mask's
	 * relativeArea differs from the previous mask's: restore and save drop the old transform, then
	 * the scale maps the recorded area onto p. A mask recorded on a 200 px wide area and drawn
	 * into 400 px is scaled by 2.
	 */
	public static void drawMasks(final Canvas canvas, final Paint pnt, final BmpPathMasks masks, final RectF p, final BitmapShader background) {
		final RectF lastArea = new RectF();
		// Pairs with the restore inside the loop and with the final restore, so save and restore
		// calls stay balanced.
		canvas.save(); // for the areas
		for (final EraserMask mask : masks.getMasks()) {
			pnt.setStrokeCap(Paint.Cap.ROUND);
			pnt.setStyle(mask.isStrokeFill() ? Paint.Style.FILL : Paint.Style.STROKE);
			pnt.setStrokeWidth(mask.getStrokeWidth());
			if (background != null)
				pnt.setShader(background);
			else
				pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			pnt.setMaskFilter(mask.blur == 0 ? null : new BlurMaskFilter(mask.blur, BlurMaskFilter.Blur.NORMAL));
			if (!commonFuncs.equalsRectF(mask.relativeArea, lastArea)) {
				lastArea.set(mask.relativeArea);
				canvas.restore();
				canvas.save();
				canvas.scale(p.width() / lastArea.width(), p.height() / lastArea.height());
				canvas.translate(-1 * lastArea.left, -1 * lastArea.top);
			}
			canvas.drawPath(mask.getPath().getPath(), pnt);
		}
		canvas.restore();
	}

	/**
	 * Fits the image inside bounds keeping its aspect ratio, using the smaller of the two scale
	 * factors: bounds 900x1600 and image 1800x1200 give min(0.5, 1.33) = 0.5, so a 900x600 area
	 * centred in bounds. The listener receives that area rounded inward to whole pixels.
	 */
	private void updateArea() {
		if (needUpdateArea) {
			final float zoomRat = Math.min((float) bounds.width() / (float) image.getWidth(), (float) bounds.height() / (float) image.getHeight());
			imgArea = new RectF(0, 0, image.getWidth() * zoomRat, image.getHeight() * zoomRat);
			imgArea.offset(bounds.exactCenterX() - imgArea.centerX(), bounds.centerY() - imgArea.centerY());
			if (listener != null)
				listener.imgAreaUpdated(new Rect((int) Math.ceil(imgArea.left), (int) Math.ceil(imgArea.top), (int) Math.floor(imgArea.right), (int) Math
						.floor(imgArea.bottom)));
			needUpdateArea = false;
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insets 5% of the shorter side on every edge: a 1000x2000 view gives padding 50 and
		// bounds 900x1900.
		bounds = new Rect(0, 0, w, h);
		final int padd = (int) (Math.min(bounds.width(), bounds.height()) * 0.05f);
		bounds.inset(padd, padd);
		needUpdateArea = true;
	}

	/**
	 * In erase mode each press opens a new mask with the current width, blur and image area,
	 * starting at the touch point, and reports the new count; in select mode the point is appended
	 * to the selection path. mX and mY become the anchor for the next curve segment.
	 */
	void touchFreeModeStart(final float x, final float y) {
		firstQuadTo = true;
		if (currEraserMode == EraserMode.erase) {
			masks.add(new EraserMask(currStrokeWidth, false, currStrokeBlur, imgArea));
			masks.getLast().getPath().reset();
			masks.getLast().getPath().lineTo(x, y, currSelectionPath.isEmpty());
			listener.masksCountChanged(masks.getCount());
		} else if (currEraserMode == EraserMode.select) {
			currSelectionPath.lineTo(x, y, currSelectionPath.isEmpty());
			invalidate();
		}
		mX = x;
		mY = y;
	}

	/**
	 * Smooths strokes with quadratic curves whose control point is the previous point and whose
	 * end is the midpoint to the new one: from (10,10) to (20,14) it adds quadTo(10, 10, 15, 12).
	 * Moves under tolerance on both axes add nothing but still redraw.
	 */
	void touchFreeModeMove(final float x, final float y) {
		float dx = Math.abs(x - mX), dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			CustomPath pth = currSelectionPath;
			if (currEraserMode == EraserMode.erase) {
				final EraserMask m = masks.getLast();
				pth = m.getPath();
				// Records movement on the mask; the release handler later calls pointIfNotMoved on
				// this same mask.
				m.moved();
			}
			pth.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2, firstQuadTo);
			firstQuadTo = false;
			mX = x;
			mY = y;
		}
		invalidate();
	}

	/**
	 * Stores the selection, or its inverse relative to the image area, as a new mask tied to that
	 * area. Only a free selection is cleared afterwards, so square and circle selections stay on
	 * screen.
	 */
	public void removeFreeSelection(final boolean invertMode) {
		masks.add(new EraserMask(!invertMode ? currSelectionPath : currSelectionPath.getInverted(imgArea, 3), imgArea));
		if (currSelectionShape == SelectionShape.free)
			currSelectionPath.reset();
		invalidate();
		listener.masksCountChanged(masks.getCount());
	}

	/**
	 * Zones are tested in order: the rect shrunk by the box size means move (-1), a full-height
	 * strip on the left edge (0), a full-width strip on the top edge (1), a square on the
	 * bottom-right corner (2), otherwise -2. The box is twice the handle radius when the rect
	 * exceeds three radii, e.g. radius 30 gives 60 for a 200 wide rect and 30 for an 80 wide one.
	 */
	int touchedRectSide(final PointF pF, final RectF r) {
		final int wBox = (int) (currSelectionRect.width() > selectionHandleRad2 * 3 ? selectionHandleRad2 * 2 : selectionHandleRad2);
		final int hBox = (int) (currSelectionRect.height() > selectionHandleRad2 * 3 ? selectionHandleRad2 * 2 : selectionHandleRad2);
		RectF expand = new RectF();
		expand.set(r.left + wBox, r.top + hBox, r.right - wBox, r.bottom - hBox);
		if (expand.contains(pF.x, pF.y))
			return -1;

		expand.set(r.left - wBox, r.top, r.left + wBox, r.bottom);
		if (expand.contains(pF.x, pF.y))
			return 0;

		expand.set(r.left, r.top - hBox, r.right, r.top + hBox);
		if (expand.contains(pF.x, pF.y))
			return 1;

		expand.set(r.right - wBox, r.bottom - hBox, r.right + wBox, r.bottom + hBox);
		if (expand.contains(pF.x, pF.y))
			return 2;

		return -2;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touch clamped to the image area widened to whole pixels, so strokes and selections never
		// start or go outside it.
		final float xc = Math.max((float) Math.floor(imgArea.left), Math.min(event.getX(), (float) Math.ceil(imgArea.right))), yc = Math.max(
				(float) Math.floor(imgArea.top), Math.min(event.getY(), (float) Math.ceil(imgArea.bottom)));
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (currEraserMode == EraserMode.erase) {
					// With a secondary handle, a press outside the brush disc but within 1.5
					// handle radii of the handle starts a stroke at the current brush position;
					// any other press only moves the brush there without drawing.
					if (sizeUnder > 0) {
						// check if its on radius of the brush
						final float distBrush = commonFuncs.dist(mX, mY, event.getX(), event.getY());
						final float distSecondaryHandle = commonFuncs.dist(mX, mY + getSecondaryHandleOffset(), event.getX(), event.getY());
						draggingSecondaryHandle = distBrush > currStrokeWidth * 0.5f && distSecondaryHandle <= secondaryHandleRad * 1.5f;
						if (draggingSecondaryHandle) {
							touchCenterDist.set(event.getX() - mX, event.getY() - (mY + getSecondaryHandleOffset()));
							touchFreeModeStart(mX, mY);
						} else {
							mX = xc;
							mY = yc;
							invalidate();
						}
					} else
						touchFreeModeStart(xc, yc);
				} else if (currEraserMode == EraserMode.select && currSelectionShape == SelectionShape.free)
					touchFreeModeStart(xc, yc);
				else if (currEraserMode == EraserMode.select)
					handlesDrag = touchedRectSide(new PointF(event.getX(), event.getY()), currSelectionRect);
				oldX = event.getX();
				oldY = event.getY();
				dX = 0;
				dY = 0;
				currTouchMode = TouchMode.drag;
				break;
			case MotionEvent.ACTION_MOVE:
				dX = event.getX() - oldX;
				dY = event.getY() - oldY;
				oldX = event.getX();
				oldY = event.getY();
				if (currEraserMode == EraserMode.select && currSelectionShape != SelectionShape.free) { // resizing/moving the selection border
					// The area is grown by one pixel for the clamps below and shrunk back after,
					// so the selection can reach just past the image edge.
					imgArea.inset(-1, -1);
					if (handlesDrag == -1) {
						// Moving clamps the offset so the whole rectangle stays within the area.
						currSelectionRect.offset(Math.min(imgArea.right - currSelectionRect.right, Math.max(imgArea.left - currSelectionRect.left, dX)),
								Math.min(imgArea.bottom - currSelectionRect.bottom, Math.max(imgArea.top - currSelectionRect.top, dY)));
					} else if (handlesDrag == 0)
						currSelectionRect.left = Math.max(imgArea.left, Math.min(currSelectionRect.right, currSelectionRect.left + dX));
					else if (handlesDrag == 1)
						currSelectionRect.top = Math.max(imgArea.top, Math.min(currSelectionRect.bottom, currSelectionRect.top + dY));
					else if (handlesDrag == 2) {
						// Corner drag: the new size is measured from the left and top edges to the
						// finger, at least 2 and at most up to the area edge, then the smaller
						// ratio scales both sides so proportions hold. A 100x100 rect with the
						// finger giving 150x120 scales by min(1.5, 1.2) = 1.2 to 120x120.
						float dX = Math.min(imgArea.right - currSelectionRect.left, Math.max(2, event.getX() - currSelectionRect.left));
						float dY = Math.min(imgArea.bottom - currSelectionRect.top, Math.max(2, event.getY() - currSelectionRect.top));
						final float ratioX = dX / currSelectionRect.width();
						final float ratioY = dY / currSelectionRect.height();
						final float ratio = Math.min(ratioX, ratioY);
						currSelectionRect.right = currSelectionRect.left + currSelectionRect.width() * ratio;
						currSelectionRect.bottom = currSelectionRect.top + currSelectionRect.height() * ratio;
					}
					imgArea.inset(1, 1);
					// -2 means the press missed every zone, so nothing changed.
					if (handlesDrag != -2) {
						updateSelectionPathFromRect();
						invalidate();
					}
				} else {
					if (currEraserMode == EraserMode.erase) {
						// With a handle and no handle drag the brush just follows the finger; when
						// dragging the handle, the stroke point is the finger minus the captured
						// offset and the handle offset, clamped to the area.
						if (sizeUnder > 0 && !draggingSecondaryHandle) {
							mX = xc;
							mY = yc;
							invalidate();
						} else if (sizeUnder > 0)
							touchFreeModeMove(commonFuncs.clipValue(event.getX() - touchCenterDist.x, imgArea.left, imgArea.right), commonFuncs.clipValue(event.getY()
									- touchCenterDist.y - getSecondaryHandleOffset(), imgArea.top, imgArea.bottom));
						else if (sizeUnder == 0)
							touchFreeModeMove(xc, yc);
					} else
						touchFreeModeMove(xc, yc);
					// The preview gets the brush position and radius; the angle is always 0.
					if (previewListener != null)
						previewListener.update(image, imgArea, new PointF(mX, mY), currEraserMode == EraserMode.erase ? getCurrentEraserRadius() : defaultStrokeWidth, 0);
				}
				currTouchMode = TouchMode.drag;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (previewListener != null)
					previewListener.disable();
				handlesDrag = -2;
				// Only strokes without a secondary handle are passed the release point through
				// pointIfNotMoved.
				if (currEraserMode == EraserMode.erase && sizeUnder == 0)
					masks.getLast().pointIfNotMoved(xc, yc);
				draggingSecondaryHandle = false;
				currTouchMode = TouchMode.none;
				invalidate();
				break;
		}
		return true;
	}

	/**
	 * Draws parallel lines rotated 45 degrees about the rect centre, each as long as the diagonal
	 * so the rotated set still covers the corners. A 300x400 rect gives diagonal 500, spacing
	 * 12.5, and extensions of 100 horizontally and 50 vertically.
	 */
	void drawStripes(final Canvas canvas, final RectF rt) {
		pntBlack.setAlpha(150);
		canvas.save();
		canvas.rotate(45, rt.centerX(), rt.centerY());
		final float diag = (int) Math.ceil(Math.sqrt(rt.width() * rt.width() + rt.height() * rt.height()));
		final float step = diag / 40;
		final float growX = (diag - rt.width()) * 0.5f, growY = (diag - rt.height()) * 0.5f;
		for (float x = rt.left - growX; x <= rt.right + growX; x += step)
			canvas.drawLine(x, rt.top - growY, x, rt.bottom + growY, pntBlack);
		canvas.restore();
	}

	/**
	 * Checkerboard of gridSize cells starting at the rect's top-left; a cell is filled when its
	 * column and row parities differ, e.g. (1,0) but not (0,0), and edge cells are clipped to the
	 * rect.
	 */
	void drawAlphaGrid(final Canvas canvas, final RectF rt) {
		if (rt == null)
			return;
		pntGrid.setColor(Color.argb(150, 255, 255, 255));
		int y = 0, x = 0;
		while (gridSize * y < rt.height()) {
			x = 0;
			while (gridSize * x < rt.width()) {
				final boolean alpha = (x % 2 == 0) ^ (y % 2 == 0);
				if (alpha) {
					final RectF grid = new RectF(gridSize * x + rt.left, gridSize * y + rt.top, gridSize * (x + 1) + rt.left, gridSize * (y + 1) + rt.top);
					grid.left = Math.max(rt.left, grid.left);
					grid.top = Math.max(rt.top, grid.top);
					grid.bottom = Math.min(rt.bottom, grid.bottom);
					grid.right = Math.min(rt.right, grid.right);
					canvas.drawRect(grid, pntGrid);
				}
				x++;
			}
			y++;
		}
	}

}
