/*
 * Builds the editor in onCreate: it finds the views, creates the background model and the undo
 * history, lays the shape tool panels hidden over the canvas, and attaches or reuses the controls
 * fragment. fitCanvas sizes the canvas every time the main area changes size. A saved canvas state
 * waits in pendingState until the first fit, then loads on a post. Each change takes a history
 * snapshot first, through addAction, pushBgStep or saveStatesForReferences, so undo can restore
 * it. Projects, style thumbnails and exports are drawn by renderCanvas, which switches the
 * background and the objects into render mode for the duration.
 */
package jalsaro.pixellab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import jalsaro.pixellab.Image.BackgroundImageHolder;
import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.Image.ImageCropperDialog;
import jalsaro.pixellab.ShapeObject.ArrowPanel;
import jalsaro.pixellab.ShapeObject.BezierPanel;
import jalsaro.pixellab.ShapeObject.BmpPathMasks;
import jalsaro.pixellab.ShapeObject.ColorPickerTool;
import jalsaro.pixellab.ShapeObject.DrawingPanel;
import jalsaro.pixellab.ShapeObject.PerspectiveTool;
import jalsaro.pixellab.ShapeObject.ShapesCreator;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.controls.ControlsHolder;
import jalsaro.pixellab.controls.optionExpand;
import jalsaro.pixellab.controls.functions.spansIntervals;
import jalsaro.pixellab.controls.widgets.CheckeredBgProvider;
import jalsaro.pixellab.controls.widgets.CustomTextMenu;
import jalsaro.pixellab.controls.widgets.EraseBitmapDialog;
import jalsaro.pixellab.effects.noise_bg;
import jalsaro.pixellab.font.fontDialogFragment;
import jalsaro.pixellab.effects.stripes_bg;
import jalsaro.pixellab.layers.LayersHolder;
import jalsaro.pixellab.undo.History;
import jalsaro.pixellab.undo.HistoryType;
import jalsaro.pixellab.undo.UndoOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import static jalsaro.pixellab.appActionConstants.*;

/**
 * The editor: a top bar, the canvas (background, effect overlays and the objects), the layers
 * panel, and at the bottom the tabs, which give way to an option panel while an option is edited.
 * Every action of the tabs, menus and panels goes through doActionFor.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, and replaced on every onCreate. Other classes reach the editor's canvas size,
     * background and snapping through it.
     */
    public static HelperClass helperClass;

    public textContainer textContain;
    public History history;
    public DrawingPanel drawingPanel;
    public BezierPanel bezierPanel;
    public ArrowPanel arrowPanel;
    public ShapesCreator shapesCreator;
    public PerspectiveTool perspectiveTool;
    public ColorPickerTool colorPickerTool;
    public CurrImage usedImage;

    BackgroundImageHolder bgHolder;
    CheckeredBgProvider checkered;
    noise_bg noise;
    stripes_bg stripes;
    FrameLayout canvas;
    View mainArea, layersPanel, undoButton;
    ScrollView layersScroll;
    LayersHolder layersHolder;
    ControlsHolder controlsHolder;
    optionExpand optionFragment;
    /**
     * The size set by the last fit, and zero before the first one. The objects are rescaled by the
     * change in this size, and renderCanvas divides by it.
     */
    private int canvasWidth, canvasHeight;
    /**
     * The canvas bundle kept from onSaveInstanceState. It waits here until fitCanvas has given the
     * canvas a size.
     */
    private Bundle pendingState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before the views and panels, which may use the static helper.
        helperClass = new HelperClass();

        canvas = findViewById(R.id.canvas);
        mainArea = findViewById(R.id.main_area);
        bgHolder = findViewById(R.id.bg_holder);
        checkered = findViewById(R.id.checkered);
        noise = findViewById(R.id.noise);
        stripes = findViewById(R.id.stripes);
        textContain = findViewById(R.id.text_container);
        layersPanel = findViewById(R.id.layers_panel);
        layersScroll = findViewById(R.id.layers_scroll);
        layersHolder = findViewById(R.id.layers_holder);
        undoButton = findViewById(R.id.topbar_undo);

        // A new editor starts with a white background of 1080 by 1080.
        usedImage = new CurrImage(1080, 1080, Color.WHITE);
        usedImage.setChangeListener(new CurrImage.OnChangeListener() {
            @Override
            public void typeChanged(int newType) {
                // Guarded because controlsHolder is still null earlier in onCreate.
                if (controlsHolder != null) controlsHolder.informBgTypeChanged(newType == CurrImage.TYPE_PHOTO);
            }
        });
        bgHolder.setUsedImage(usedImage);

        history = new History(new History.OnHistoryListener() {
            @Override
            public void countChange(int c) {
                // The undo button is enabled only while there is at least one step.
                undoButton.setEnabled(c > 0);
            }
        });
        undoButton.setEnabled(false);
        textContain.setHistory(history);
        textContain.setLayersListener(layersHolder);
        textContain.setSelectionListener(new textContainer.OnSelectionListener() {
            @Override
            public void selectionChanged(boolean textSelected, boolean shapeSelected, int shapeType) {
                if (controlsHolder == null) return;
                controlsHolder.informTextSelectionChanged(textSelected);
                controlsHolder.informShapeSelectionChanged(shapeSelected, shapeType);
            }
        });

        // The drawing panel starts with black strokes 4dp wide.
        drawingPanel = new DrawingPanel(this, Color.BLACK, commonFuncs.dpToPxInt(4));
        // Each tool panel is added hidden and filling the canvas; the actions later make the one
        // they need visible.
        addPanel(drawingPanel);
        addPanel(bezierPanel = new BezierPanel(this));
        addPanel(arrowPanel = new ArrowPanel(this));
        addPanel(shapesCreator = new ShapesCreator(this));
        addPanel(perspectiveTool = new PerspectiveTool(this));
        addPanel(colorPickerTool = new ColorPickerTool(this));

        initTopBar();
        initLayersPanel();

        // After a recreation, the fragment manager has already restored the fragments, so they are
        // looked up by tag.
        controlsHolder = (ControlsHolder) getSupportFragmentManager().findFragmentByTag("controls");
        Fragment staleOption = getSupportFragmentManager().findFragmentByTag("option");
        if (controlsHolder == null) {
            controlsHolder = new ControlsHolder();
            Bundle args = new Bundle();
            // A newly created controls fragment starts on tab 1.
            args.putInt("currTab", 1);
            controlsHolder.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.controls_container, controlsHolder, "controls").commitNow();
        } else if (staleOption != null) {
            // A restored option panel is removed and the tabs shown again, because optionFragment
            // is null in the new activity.
            getSupportFragmentManager().beginTransaction().remove(staleOption).show(controlsHolder).commitNow();
        }

        if (savedInstanceState != null) {
            // The history comes back at once. The canvas state waits for the first fit.
            history.fromBundle(savedInstanceState.getBundle("history"));
            pendingState = savedInstanceState.getBundle("canvas");
        }
        mainArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Only a change of size refits the canvas; layout passes at the same size do
                // nothing.
                if (r - l != or - ol || b - t != ob - ot) fitCanvas();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("history", history.saveToBundle());
        outState.putBundle("canvas", saveCanvasState());
    }

    void addPanel(View panel) {
        panel.setVisibility(View.GONE);
        // Every tool panel covers the whole canvas.
        canvas.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void initTopBar() {
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UndoOperation.undo(MainActivity.this);
            }
        });
        findViewById(R.id.topbar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's actions are handled inside doActionFor's switch, so the unspecified
                // type never reaches its tail.
                CustomTextMenu menu = actionMenu(new int[]{R.string.save_project, R.string.open_project, R.string.autosave},
                        new int[]{ACTION_CUSTOM_PROJECTS_SAVE, ACTION_CUSTOM_PROJECTS_BROWSE, ACTION_AUTO_SAVE_BROWSE}, History.ComponentType.unspecified);
                menu.addItem(R.string.contact, new Runnable() {
                    @Override
                    public void run() {
                        // The contact dialog is given the Android version and the device's maker
                        // and model.
                        new ContactDialog(MainActivity.this, "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "), "
                                + Build.MANUFACTURER + " " + Build.MODEL).show();
                    }
                });
                menu.done();
                menu.showAsDropDown(v);
            }
        });
        findViewById(R.id.topbar_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
        findViewById(R.id.topbar_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layers panel toggles open or closed. The holder is enabled or disabled to
                // match, and the selection button is reset.
                boolean show = layersPanel.getVisibility() != View.VISIBLE;
                layersPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) layersHolder.enable();
                else layersHolder.disable();
                findViewById(R.id.layers_select).setSelected(false);
            }
        });
    }

    /**
     * A popup menu whose items run these actions.
     */
    CustomTextMenu actionMenu(int[] labels, int[] actions, final History.ComponentType type) {
        CustomTextMenu menu = new CustomTextMenu(this);
        for (int i = 0; i < labels.length; i++) {
            // A final copy for each item's runnable to capture.
            final int action = actions[i];
            menu.addItem(labels[i], new Runnable() {
                @Override
                public void run() {
                    doActionFor(action, type);
                }
            });
        }
        return menu;
    }

    private void initLayersPanel() {
        layersHolder.setButtonsListener(new LayersHolder.OnButtonsListener() {
            @Override
            public void clickedQuickEditLayers(View v, History.ComponentType type, Rect at) {
                boolean text = type == History.ComponentType.text;
                // Text rows offer edit, font and copy; other rows offer copy, opacity and shadow.
                // Each action runs with the row's type, so its option panel opens for that kind of
                // object.
                CustomTextMenu menu = actionMenu(text ? new int[]{R.string.opt_edit, R.string.opt_font, R.string.opt_copy}
                                : new int[]{R.string.opt_copy, R.string.opt_opacity, R.string.opt_shadow},
                        text ? new int[]{ACTION_TEXT_EDIT, ACTION_TEXT_FONT, ACTION_TEXT_COPY}
                                : new int[]{ACTION_SHAPE_COPY, ACTION_SHAPE_OPACITY, ACTION_SHAPE_SHADOW}, type);
                menu.done();
                // The menu opens at the left and bottom of the rectangle the row reports.
                menu.showAtLocation(layersPanel, android.view.Gravity.TOP | android.view.Gravity.START, at.left, at.bottom);
            }
        });
        findViewById(R.id.layers_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layersHolder.toggleSelectionMode();
                // The button's selected state follows the holder's selection mode.
                v.setSelected(layersHolder.isSelectionMode());
            }
        });
        findViewById(R.id.layers_actions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The multiple type makes doActionFor apply these actions to the layers selected
                // in the holder.
                CustomTextMenu menu = actionMenu(
                        new int[]{R.string.opt_rotate, R.string.opt_size, R.string.label_lock, R.string.label_hide, R.string.opt_position, R.string.opt_align_canvas},
                        new int[]{ACTION_MULTIPLE_ROTATE, ACTION_MULTIPLE_SCALE, ACTION_MULTIPLE_LOCK, ACTION_MULTIPLE_HIDE, ACTION_MULTIPLE_POS, ACTION_MULTIPLE_REL_POS},
                        History.ComponentType.multiple);
                menu.done();
                menu.showAsDropDown(v);
            }
        });
    }

    // --- Canvas ---

    /**
     * Sizes the canvas to the background's aspect inside the free area; objects keep their place
     * relative to the canvas.
     */
    void fitCanvas() {
        int areaW = mainArea.getWidth(), areaH = mainArea.getHeight();
        // The area has no size before its first layout. The layout listener calls this again once
        // it does.
        if (areaW <= 0 || areaH <= 0) return;
        // The background is fitted inside the area with its aspect kept. For example, a background
        // of 2000 by 1000 in an area of 1000 by 1600 gets a scale of min(0.5, 1.6) = 0.5, giving
        // 1000 by 500.
        float scale = Math.min((float) areaW / usedImage.getWidth(), (float) areaH / usedImage.getHeight());
        int w = Math.max(1, (int) (usedImage.getWidth() * scale)), h = Math.max(1, (int) (usedImage.getHeight() * scale));
        // Returning here when the size is unchanged keeps the objects from being rescaled.
        if (w == canvasWidth && h == canvasHeight) return;
        int oldW = canvasWidth, oldH = canvasHeight;
        canvasWidth = w;
        canvasHeight = h;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams();
        lp.width = w;
        lp.height = h;
        canvas.setLayoutParams(lp);
        // On the first fit the old size is zero, so no object is moved.
        if (oldW > 0 && oldH > 0) {
            for (int i = 0; i < textContain.getChildCount(); i++) {
                View c = textContain.getChildAt(i);
                // Shapes rescale themselves. Every other child keeps its place in proportion; for
                // example, an x of 100 with a width going from 500 to 1000 becomes 200.
                if (c instanceof ShapeComponent) ((ShapeComponent) c).rearrange(w, h, oldW, oldH);
                else {
                    c.setX(c.getX() / oldW * w);
                    c.setY(c.getY() / oldH * h);
                }
            }
        }
        checkered.setBounds(new Rect(0, 0, w, h));
        if (pendingState != null) {
            final Bundle state = pendingState;
            // Cleared before the load is posted, so a later fit cannot load the state a second
            // time.
            pendingState = null;
            // Posted, so the load runs after the current layout pass, once the new size has taken
            // effect.
            canvas.post(new Runnable() {
                @Override
                public void run() {
                    loadCanvasState(state);
                }
            });
        }
    }

    /**
     * Redraws the background; with resize the canvas also takes the background's aspect again.
     */
    public void updateBackground(boolean resize) {
        if (resize) fitCanvas();
        // The checkered pattern shows only while the background has transparency.
        checkered.setVisibility(bgHolder.hasTransparency() ? View.VISIBLE : View.GONE);
        bgHolder.invalidate();
    }

    public boolean hasBitmapBg() {
        return usedImage.getType() == CurrImage.TYPE_PHOTO;
    }

    void refreshLayerRows() {
        // Invalidating each row redraws its preview.
        for (int i = 0; i < layersHolder.getChildCount(); i++) layersHolder.getChildAt(i).invalidate();
    }

    // --- Canvas state ---

    Bundle saveCanvasState() {
        Bundle state = new Bundle();
        Bundle objects = new Bundle();
        // Objects are keyed "0", "1", ... in child order, so loading them rebuilds the same
        // stacking.
        for (int i = 0; i < textContain.getChildCount(); i++) {
            View c = textContain.getChildAt(i);
            Bundle item = new Bundle();
            if (c instanceof TextComponent) {
                item.putString("type", "text");
                item.putBundle("data", ((TextComponent) c).saveToBundle());
            } else if (c instanceof ShapeComponent) {
                item.putString("type", "shape");
                item.putBundle("data", ((ShapeComponent) c).saveToBundle());
            }
            objects.putBundle(String.valueOf(i), item);
        }
        state.putBundle("objects", objects);
        state.putBundle("bg", bgToBundle());
        return state;
    }

    /**
     * Replaces the background and every object with the saved state.
     */
    void loadCanvasState(Bundle state) {
        // Every object goes first, so the saved ones do not mix with what was on the canvas.
        textContain.clearAll();
        recreatePreviewBg(state.getBundle("bg"));
        // Refits the canvas to the aspect of the restored background before the objects are
        // placed.
        updateBackground(true);
        Bundle objects = state.getBundle("objects");
        // Reads the items in index order and stops at the first missing index.
        for (int i = 0; objects != null && objects.containsKey(String.valueOf(i)); i++) {
            Bundle item = objects.getBundle(String.valueOf(i));
            Bundle data = item.getBundle("data");
            if ("text".equals(item.getString("type")))
                textContain.undoDeleteText(data, i, data.getString("textReference"));
            else
                textContain.undoDeleteShape(data, i, data.getString("shapeReference"));
        }
        textContain.deselectAll();
    }

    // --- Actions ---

    static String newReference() {
        // Made of the current milliseconds plus six random characters. It serves both as an object
        // reference and as a file name.
        return System.currentTimeMillis() + commonFuncs.getRandomString(6);
    }

    public void doActionFor(int action) {
        doActionFor(action, History.ComponentType.unspecified);
    }

    /**
     * The one place every action constant is carried out.
     */
    public void doActionFor(int action, History.ComponentType type) {
        // Read once, before the switch. Each is null when nothing of that kind is selected.
        ShapeComponent shape = textContain.getCurrentShape();
        TextComponent text = textContain.getCurrentText();
        // A case that returns handles its action fully. ACTION_SHAPE_RESELECT breaks out when
        // there is no gallery shape, and any action not listed here goes on to the tail below.
        switch (action) {
            case ACTION_TEXT_ADD:
                new textEditorDialog(this, "", new textEditorDialog.onTextChangedListener() {
                    @Override
                    public void onTextDone(String finaltext) {
                        addText(finaltext);
                    }
                }).show();
                return;
            case ACTION_BROWSE_QUOTES:
                startActivityForResult(new Intent(this, quotes_browser.class), REQUEST_QUOTE);
                return;
            case ACTION_TEXT_EDIT:
                if (text != null) {
                    final TextComponent edited = text;
                    new textEditorDialog(this, text.returnText().toString(), new textEditorDialog.onTextChangedListener() {
                        @Override
                        public void onTextDone(String finaltext) {
                            // The snapshot is taken only once the text is confirmed, and before it
                            // changes, so undo brings the old text back.
                            history.addAction(edited.saveToBundle(), HistoryType.text_action, edited.reference);
                            edited.setText(finaltext);
                        }
                    }).show();
                }
                return;
            case ACTION_TEXT_FONT:
                if (text != null) {
                    final TextComponent target = text;
                    fontDialogFragment fonts = new fontDialogFragment();
                    fonts.setInitParams(text.returnText().toString(), text.getFonts());
                    fonts.setInterface(new fontDialogFragment.fontDialogInterface() {
                        @Override
                        public void onOkButton(spansIntervals chosen) {
                            history.addAction(target.saveToBundle(), HistoryType.text_action, target.reference);
                            target.setFonts(chosen);
                        }
                    });
                    fonts.show(getSupportFragmentManager(), "fonts");
                }
                return;
            case ACTION_SHAPE_STICKER_ADD: {
                // A 60dp sticker placeholder from the asset folder is placed in the centre, then
                // the option panel opens to pick the sticker.
                int size = commonFuncs.dpToPxInt(60);
                ShapeComponent placeholder = new ShapeComponent(this, ShapeComponent.SHAPE_TYPE_STICKER,
                        new ImageSource("misc/empty", true), size, size, newReference());
                placeholder.setX((textContain.getWidth() - size) / 2f);
                placeholder.setY((textContain.getHeight() - size) / 2f);
                textContain.addShape(placeholder);
                openOption(action, History.ComponentType.shape, null);
                return;
            }
            case ACTION_MULTIPLE_LOCK:
            case ACTION_MULTIPLE_HIDE: {
                ArrayList<String> refs = layersHolder.getSelectedReferences();
                // With nothing selected, no history step is taken.
                if (refs.isEmpty()) return;
                // One grouped step covers every selected object, so a single undo reverts the
                // whole toggle.
                saveStatesForReferences(refs);
                for (String ref : refs) {
                    TextComponent t = textContain.getTextByRef(ref);
                    ShapeComponent s = textContain.getShapeByRef(ref);
                    if (action == ACTION_MULTIPLE_LOCK) {
                        // Each object flips its own state, so in a mixed selection the locked ones
                        // unlock and the unlocked ones lock.
                        if (t != null) t.setLocked(!t.isLocked());
                        if (s != null) s.setLocked(!s.isLocked());
                    } else {
                        if (t != null) t.setHidden(!t.isHidden());
                        if (s != null) s.setHidden(!s.isHidden());
                    }
                }
                refreshLayerRows();
                return;
            }
            case ACTION_SHAPE_DRAWING_ADD:
                // The drawing panel shows again with the options it was last given.
                drawingPanel.restoreOptions();
                drawingPanel.setVisibility(View.VISIBLE);
                openOption(action, History.ComponentType.shape, null);
                return;
            case ACTION_SHAPE_SHAPES:
            case ACTION_SHAPE_BEZIER_ADD:
            case ACTION_SHAPE_ARROW_ADD:
                startTool(action, null);
                return;
            case ACTION_SHAPE_SHAPES_EDIT:
            case ACTION_SHAPE_BEZIER_EDIT:
            case ACTION_SHAPE_ARROW_EDIT:
                if (shape == null) return;
                // The snapshot comes before hideTemp, so cancel or undo restores the shape as it
                // was. startTool is told about the edit, which marks the panel as having a
                // snapshot.
                history.addAction(shape.saveToBundle(), HistoryType.shape_action, shape.reference);
                shape.hideTemp();
                startTool(action, shape);
                return;
            case ACTION_SHAPE_GALLERY_ADD:
                pickImage(new ImagePicked() {
                    @Override
                    public void picked(final String path) {
                        cropImage(path, false, new ImageCropperDialog.OnCropEventListener() {
                            @Override
                            public void cropDone(RectF bounds, int rotation, boolean circular, boolean flipH, boolean flipV, int[] size) {
                                // The new shape's side is 60% of the canvas's shorter side. It is
                                // centred using the shape's size after the crop is applied.
                                int side = (int) (Math.min(textContain.getWidth(), textContain.getHeight()) * 0.6f);
                                ShapeComponent s = new ShapeComponent(MainActivity.this, ShapeComponent.SHAPE_TYPE_GALLERY, new ImageSource(path), side, side, newReference());
                                s.setCrop(bounds, rotation, circular, flipH, flipV);
                                s.setX((textContain.getWidth() - s.getShapeWidth()) / 2f);
                                s.setY((textContain.getHeight() - s.getShapeHeight()) / 2f);
                                textContain.addShape(s);
                            }
                        });
                    }
                });
                return;
            case ACTION_SHAPE_RESELECT:
                if (shape != null && shape.getShapeType() == ShapeComponent.SHAPE_TYPE_GALLERY) {
                    final ShapeComponent target = shape;
                    pickImage(new ImagePicked() {
                        @Override
                        public void picked(final String path) {
                            cropImage(path, false, new ImageCropperDialog.OnCropEventListener() {
                                @Override
                                public void cropDone(RectF bounds, int rotation, boolean circular, boolean flipH, boolean flipV, int[] size) {
                                    // The snapshot is taken only once a new picture is picked and
                                    // cropped, so backing out at any step leaves history as it
                                    // was.
                                    history.addAction(target.saveToBundle(), HistoryType.shape_action, target.reference);
                                    target.editSrc(ShapeComponent.SHAPE_TYPE_GALLERY, new ImageSource(path), false, 0, 0);
                                    target.setCrop(bounds, rotation, circular, flipH, flipV);
                                }
                            });
                        }
                    });
                    return;
                }
                // Goes on to the tail, which may still open an option panel for the caller's type.
                break;
            case ACTION_SHAPE_CROP:
                if (shape != null) {
                    final ShapeComponent target = shape;
                    showCropper(new ImageCropperDialog(this, shape.getImageSource(), shape.getBitmapPortion(true),
                            shape.getBitmapInRotation(), shape.isBitmapCircularCrop(), true, shape.isFlipHor(), shape.isFlipVer(), false),
                            new ImageCropperDialog.OnCropEventListener() {
                        @Override
                        public void cropDone(RectF bounds, int rotation, boolean circular, boolean flipH, boolean flipV, int[] size) {
                            // A crop that changes nothing leaves no history step.
                            if (target.compareCrop(bounds, rotation, circular, flipH, flipV)) return;
                            history.addAction(target.saveToBundle(), HistoryType.shape_action, target.reference);
                            target.setCrop(bounds, rotation, circular, flipH, flipV);
                        }
                    });
                }
                return;
            case ACTION_SHAPE_ERASER:
                // The eraser needs a shape that has a bitmap.
                if (shape != null && shape.getCurrBitmap() != null) {
                    final ShapeComponent target = shape;
                    new EraseBitmapDialog(this, shape.getBmpPathMasks(), shape.getCurrBitmap(), new EraseBitmapDialog.EraseBitmapInterface() {
                        @Override
                        public void OnDoneErase(BmpPathMasks maskPaths) {
                            history.addAction(target.saveToBundle(), HistoryType.shape_action, target.reference);
                            target.setBmpPathMasks(maskPaths);
                        }
                    }).show();
                }
                return;
            case ACTION_BG_GALLERY:
                pickImage(new ImagePicked() {
                    @Override
                    public void picked(String path) {
                        setBgPicture(path);
                    }
                });
                return;
            case ACTION_BG_CAMERA: {
                // The file is kept in a field so onActivityResult can find it. The camera app gets
                // write access to it through the FileProvider URI.
                cameraFile = newMediaFile(".jpg");
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "jalsaro.pixellab.files", cameraFile))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA);
                return;
            }
            case ACTION_BG_CROP:
                if (hasBitmapBg()) {
                    showCropper(new ImageCropperDialog(this, usedImage.getImageSource(), usedImage.getBitmapPortion(true),
                            usedImage.getRotation(), usedImage.isCircular(), true, usedImage.isFlipH(), usedImage.isFlipV(), true),
                            new ImageCropperDialog.OnCropEventListener() {
                        @Override
                        public void cropDone(RectF bounds, int rotation, boolean circular, boolean flipH, boolean flipV, int[] size) {
                            // The background is saved before the crop changes it, so undo can take
                            // the crop back.
                            pushBgStep();
                            usedImage.updateBitmapPortion(bounds, rotation, MainActivity.this);
                            applyCrop(circular, flipH, flipV, size);
                        }
                    });
                }
                return;
            case ACTION_BG_TRANSPARENT:
                pushBgStep();
                usedImage.setAsColor(Color.TRANSPARENT);
                updateBackground(true);
                return;
            case ACTION_EFFECT_ROTATE:
                pushBgStep();
                usedImage.rotate90();
                updateBackground(true);
                return;
            case ACTION_IMAGE_SIZE: {
                // With forced dimensions the dialog starts from the forced size, and otherwise
                // from the current size.
                int w = usedImage.forcedDims ? usedImage.getActualWidth() : usedImage.getWidth();
                int h = usedImage.forcedDims ? usedImage.getActualHeight() : usedImage.getHeight();
                new imageSizeDialog(this, hasBitmapBg(), w, h, new imageSizeDialog.imageSizeListener() {
                    @Override
                    public void onSizePicked(int x, int y, boolean keepCrop) {
                        pushBgStep();
                        usedImage.setForcedDims(x, y, keepCrop, MainActivity.this);
                        updateBackground(true);
                    }
                }).show();
                return;
            }
            case ACTION_CUSTOM_PROJECTS_BROWSE:
                new projectsBrowser(this, false, getSupportFragmentManager(), new projectsBrowser.projectPickEvent() {
                    @Override
                    public void loadProject(String projectDir) {
                        MainActivity.this.loadProject(projectDir);
                    }

                    @Override
                    public void removeProject(String projectDir) {
                        MainActivity.this.removeProject(projectDir);
                    }
                }).show();
                return;
            case ACTION_CUSTOM_PROJECTS_SAVE:
                askName(R.string.save_project, new ImagePicked() {
                    @Override
                    public void picked(String name) {
                        // Saves into a folder with the chosen name under pixelLab/presets. The
                        // presets list is refreshed whether the save worked or not.
                        boolean saved = saveProject(new File(storage("presets"), name));
                        Toast.makeText(MainActivity.this, saved ? R.string.project_saved : R.string.saving_failed, Toast.LENGTH_SHORT).show();
                        controlsHolder.informPresetsChanged();
                    }
                });
                return;
            case ACTION_AUTO_SAVE_BROWSE:
                // The autosave loads only if its data file exists; otherwise the action does
                // nothing.
                if (new File(storage("autosave"), projectData.FILE_NAME).exists()) loadProject(storage("autosave").getAbsolutePath());
                return;
            case ACTION_TEXT_STYLES: {
                Rect at = controlsHolder.getTextStylesButtonRegion();
                CustomTextMenu menu = actionMenu(new int[]{R.string.browse_styles, R.string.save_style},
                        new int[]{ACTION_TEXT_BROWSE_STYLES, ACTION_TEXT_SAVE_STYLES}, History.ComponentType.text);
                menu.done();
                // The menu opens at the styles button's region, or at the canvas's top-left when
                // no region is given.
                menu.showAtLocation(canvas, android.view.Gravity.TOP | android.view.Gravity.START, at != null ? at.left : 0, at != null ? at.top : 0);
                return;
            }
            case ACTION_TEXT_BROWSE_STYLES:
                new stylesBrowser(this, new stylesBrowser.stylePickEvent() {
                    @Override
                    public void loadStyle(String path, boolean assets) {
                        MainActivity.this.loadStyle(path, assets);
                    }

                    @Override
                    public void removeStyle(String path) {
                        // A style is removed like a project, by leaving a "deleted" mark in its
                        // folder.
                        removeProject(path);
                    }
                }).show();
                return;
            case ACTION_TEXT_SAVE_STYLES:
                if (text != null) askName(R.string.save_style, new ImagePicked() {
                    @Override
                    public void picked(String name) {
                        saveStyle(name);
                    }
                });
                return;
            case ACTION_SHAPE_DELETE:
                if (shape != null) textContain.removeObjectByReference(History.ComponentType.shape, shape.reference, true);
                return;
            case ACTION_TEXT_DELETE:
                if (text != null) textContain.removeObjectByReference(History.ComponentType.text, text.reference, true);
                return;
            case ACTION_SHAPE_COPY:
                if (shape != null) {
                    // The copy is built from the original's bundle with a new reference, and
                    // besides moves it off the original.
                    ShapeComponent copy = new ShapeComponent(this, shape.saveToBundle(), true, newReference());
                    besides(shape, copy);
                    textContain.addShape(copy);
                }
                return;
            case ACTION_TEXT_COPY:
                if (text != null) {
                    TextComponent copy = new TextComponent(this, text.saveToBundle(), true, newReference());
                    besides(text, copy);
                    textContain.addText(copy);
                }
                return;
            case ACTION_SHAPE_TO_FRONT:
            case ACTION_TEXT_TO_FRONT:
            case ACTION_SHAPE_TO_BACK:
            case ACTION_TEXT_TO_BACK: {
                AbstractComponent c = action == ACTION_SHAPE_TO_FRONT || action == ACTION_SHAPE_TO_BACK ? shape : text;
                boolean front = action == ACTION_SHAPE_TO_FRONT || action == ACTION_TEXT_TO_FRONT;
                if (c != null)
                    textContain.setObjectIdInLayout(null, c, front ? textContain.getChildCount() - 1 : 0, true);
                return;
            }
        }
        // Actions not handled above come here. Multiple needs selected layers. Shape and text need
        // an object of that kind selected. A background action pushes a step first and tells
        // openOption so. The unspecified type opens nothing.
        if (type == History.ComponentType.multiple) {
            ArrayList<String> refs = layersHolder.getSelectedReferences();
            if (!refs.isEmpty()) openOption(action, type, refs);
        } else if ((type == History.ComponentType.shape && shape != null) || (type == History.ComponentType.text && text != null)) {
            openOption(action, type, null);
        } else if (type == History.ComponentType.bg) {
            pushBgStep();
            openOption(action, type, null, true);
        }
    }

    /**
     * Opens a shape tool over the canvas, for a new shape or for the given one.
     */
    void startTool(int action, ShapeComponent editing) {
        if (action == ACTION_SHAPE_SHAPES || action == ACTION_SHAPE_SHAPES_EDIT) {
            shapesCreator.prepareEdit(editing);
            // The shapes tool is prepared for the edit and then initialised.
            shapesCreator.init();
        } else if (action == ACTION_SHAPE_BEZIER_ADD || action == ACTION_SHAPE_BEZIER_EDIT) {
            bezierPanel.prepareEdit(editing);
        } else {
            arrowPanel.prepareEdit(editing);
        }
        // An edit has already pushed its own step in doActionFor, so the panel is marked as having
        // a snapshot.
        openOption(action, History.ComponentType.shape, null, editing != null);
    }

    /**
     * Makes the tool's drawing a shape, or the edited shape's new picture: the drawing is cut to
     * what it covers and saved as a PNG, and the shape takes its place on the canvas.
     *
     * @param scale the drawing's pixels per canvas unit
     */
    public ShapeComponent shapeFromDrawing(Bitmap drawing, int scale, int shapeType, ShapeComponent editing) {
        Rect box = opaqueBounds(drawing);
        // An empty drawing gives no shape and no file.
        if (box == null) return null;
        Bitmap cut = Bitmap.createBitmap(drawing, box.left, box.top, box.width(), box.height());
        String path = saveImage(cut);
        if (path == null) return null;
        // The size in canvas units is the cut size divided by scale. For example, a box of 300 by
        // 150 at scale 2 gives 150 by 75, placed at box.left / 2 and box.top / 2.
        float w = box.width() / (float) scale, h = box.height() / (float) scale;
        ShapeComponent s = editing;
        if (s == null) {
            s = new ShapeComponent(this, shapeType, new ImageSource(path), w, h, newReference());
        } else {
            // The rotation is reset before the new picture goes in, because the box position is
            // measured without rotation.
            s.rotateShape(0);
            s.editSrc(shapeType, new ImageSource(path), true, w, h);
        }
        s.setX(box.left / (float) scale);
        s.setY(box.top / (float) scale);
        // Only a new shape is added; an edited one is already on the canvas.
        if (editing == null) textContain.addShape(s);
        return s;
    }

    /**
     * The smallest rectangle holding every pixel that is not fully transparent, or null.
     */
    static Rect opaqueBounds(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] row = new int[w];
        Rect r = null;
        for (int y = 0; y < h; y++) {
            // One row is read at a time, so only a single row of pixels is held in memory.
            bm.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) == 0) continue;
                // union treats right and bottom as the last pixel included. For example, visible
                // pixels at x = 3 and x = 7 in a row give left 3 and right 7.
                if (r == null) r = new Rect(x, y, x + 1, y + 1);
                else r.union(x, y);
            }
        }
        if (r != null) {
            // Moves right and bottom one past the last pixel, so in that example the width is 5,
            // covering columns 3 to 7. The intersect keeps the box inside the bitmap.
            r.right++;
            r.bottom++;
            r.intersect(0, 0, w, h);
        }
        return r;
    }

    /**
     * Saves a picture as a PNG in the app's media folder.
     */
    String saveImage(Bitmap bm) {
        File f = newMediaFile(".png");
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets null and does not make a shape.
            return null;
        }
    }

    /**
     * Crops a new picture, for the background or for a shape.
     */
    void cropImage(String path, boolean background, ImageCropperDialog.OnCropEventListener then) {
        // A new picture starts from a 0 to 100 portion with no rotation, no circle and no flips.
        // Only the background flag differs between the two uses.
        showCropper(new ImageCropperDialog(this, new ImageSource(path), new RectF(0, 0, 100, 100), 0, false, false, false, false, background), then);
    }

    void showCropper(ImageCropperDialog cropper, ImageCropperDialog.OnCropEventListener then) {
        // Every cropper offers the circular crop.
        cropper.setCircularSupported(true);
        cropper.setCropListener(then);
        cropper.show();
    }

    /**
     * A new file name in the app's media folder.
     */
    File newMediaFile(String extension) {
        File dir = new File(getFilesDir(), "media");
        // mkdirs does nothing if the folder already exists.
        dir.mkdirs();
        return new File(dir, newReference() + extension);
    }

    // --- Images from the gallery ---

    public interface ImagePicked {
        void picked(String path);
    }

    /**
     * These are request codes for onActivityResult, which tells the gallery, the camera and the
     * quotes browser apart by them.
     */
    static final int REQUEST_IMAGE = 2, REQUEST_CAMERA = 3;
    private File cameraFile;
    /**
     * Holds only the latest request's callback; a second pickImage replaces the first.
     */
    private ImagePicked imagePicked;

    /**
     * Asks the gallery for a picture; it is copied into the app's storage and handed on as a file.
     */
    public void pickImage(ImagePicked then) {
        // The callback is stored before the gallery opens, so onActivityResult can hand it the
        // copied file.
        imagePicked = then;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
    }

    /**
     * A copy of the picked content in the app's media folder, or null when it cannot be read.
     */
    String copyToStorage(android.net.Uri uri) {
        File target = newMediaFile(".img");
        // Both streams are closed by try-with-resources. Any failure returns null, and
        // onActivityResult then skips the callback.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            commonFuncs.copy(in, out);
            return target.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static final int REQUEST_QUOTE = 1;

    /**
     * A new text in the middle of the canvas, selected.
     */
    void addText(String words) {
        TextComponent t = new TextComponent(this, Color.BLACK, newReference());
        t.setText(words);
        // The text is centred using its measured size after setText.
        t.setX((textContain.getWidth() - t.textWidth) / 2f);
        t.setY((textContain.getHeight() - t.textHeight) / 2f);
        textContain.addText(t);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The quotes browser reports a chosen quote with the result code 12.
        if (requestCode == REQUEST_QUOTE && resultCode == 12 && data != null)
            addText(data.getStringExtra(quotes_browser.QUOTE_EXPORTED));
        // The camera has written to cameraFile, and the picture goes to the background cropper.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.exists())
            setBgPicture(cameraFile.getAbsolutePath());
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null && imagePicked != null) {
            String path = copyToStorage(data.getData());
            // The callback is cleared before it runs, so it runs at most once.
            ImagePicked then = imagePicked;
            imagePicked = null;
            if (path != null) then.picked(path);
        }
    }

    /**
     * Places a copy a little below and to the right of its original.
     */
    static void besides(View original, View copy) {
        // The copy is offset 16dp right and 16dp down, so it does not hide its original.
        copy.setX(original.getX() + commonFuncs.dpToPx(16));
        copy.setY(original.getY() + commonFuncs.dpToPx(16));
    }

    // --- Option panel ---

    /**
     * Whether the open panel left a history step that its cancel may take back: optionExpand takes
     * one for its non-negative actions, -16 and -83, and the editor for the background panels and
     * shape edits.
     */
    private boolean panelSnapshot;

    void openOption(int action, History.ComponentType type, ArrayList<String> references) {
        openOption(action, type, references, false);
    }

    void openOption(int action, History.ComponentType type, ArrayList<String> references, boolean snapshotTaken) {
        // Only one panel can be open at a time; a call while one is open is ignored.
        if (optionFragment != null) return;
        // For example, a background action passes true and gets a snapshot, and so does any action
        // of 0 or more. A negative action other than the two masks gets none unless the caller
        // took one.
        panelSnapshot = snapshotTaken || action >= 0 || action == ACTION_TEXT_MASK || action == ACTION_SHAPE_MASK;
        // the panel's own snapshot covers moves made while it is open
        textContain.recordGestures = false;
        optionFragment = optionExpand.newInstance(action, type, references);
        // The controls are hidden rather than removed, so their tab and state survive the panel.
        getSupportFragmentManager().beginTransaction().hide(controlsHolder)
                .add(R.id.controls_container, optionFragment, "option").commitNow();
    }

    public boolean isOptionExpandOpen() {
        return optionFragment != null;
    }

    public void optionExpandCancelAction() {
        if (optionFragment != null) optionFragment.doCancelAction();
    }

    /**
     * Closes the option panel and any edit panel; calling it again does nothing.
     */
    public void doneEditing() {
        // The tool panels are always reset, even when no option panel is open.
        drawingPanel.setVisibility(View.GONE);
        drawingPanel.clearMe();
        for (View panel : new View[]{bezierPanel, arrowPanel, shapesCreator}) panel.setVisibility(View.GONE);
        bezierPanel.clearMe();
        arrowPanel.clearMe();
        shapesCreator.clearMe();
        perspectiveTool.disable();
        colorPickerTool.disable();
        // Gesture recording turns back on, which openOption had turned off.
        textContain.recordGestures = true;
        if (optionFragment == null) return;
        Fragment f = optionFragment;
        optionFragment = null;
        // commitNow throws once the state is saved, so the panel is left in place then. onCreate
        // removes such a stale panel when the activity is recreated.
        if (!getSupportFragmentManager().isStateSaved())
            getSupportFragmentManager().beginTransaction().remove(f).show(controlsHolder).commitNow();
    }

    /**
     * Takes back the step the open panel left, and only when panelSnapshot says there is one. The
     * flag is then cleared, so a second call does nothing.
     */
    public void undoAddLastHistory() {
        // the snapshot of several objects is a group: it goes whole, down to its marker
        if (panelSnapshot && history.hasHistory() && history.getLast().getBoolean(History.HISTORY_KEEP_GOING)) {
            while (history.getLast().getBoolean(History.HISTORY_KEEP_GOING)) history.undoneLast();
            // Also removes the group's first step, the one without the keep-going flag.
            history.undoneLast();
        } else if (panelSnapshot) history.undoAddLastStep();
        panelSnapshot = false;
    }

    /**
     * One grouped history step holding the state of several objects, so one undo restores all.
     */
    public void saveStatesForReferences(ArrayList<String> references) {
        // The steps added between startGrouping and endGrouping form one group that a single undo
        // reverts.
        history.startGrouping();
        for (String ref : references) {
            TextComponent t = textContain.getTextByRef(ref);
            ShapeComponent s = textContain.getShapeByRef(ref);
            // A reference names either a text or a shape, so at most one step is added for each.
            if (t != null) history.addAction(t.saveToBundle(), HistoryType.text_action, ref);
            if (s != null) history.addAction(s.saveToBundle(), HistoryType.shape_action, ref);
        }
        history.endGrouping();
    }

    /**
     * The background's whole state: the image or fill with its crop and size, the effects and the
     * overlays. recreatePreviewBg restores it.
     */
    public Bundle bgToBundle() {
        Bundle b = new Bundle();
        // Each value has its own key, and recreatePreviewBg reads back the same keys.
        b.putBundle("bgSrc", usedImage.getImageSource().toBundle());
        b.putInt("bgColor", usedImage.getCurrColor());
        b.putString("bgGradient", usedImage.getCurrGradient().convertToStringV2());
        b.putInt("bgType", usedImage.getType());
        b.putInt("bgW", usedImage.getWidth());
        b.putInt("bgH", usedImage.getHeight());
        b.putInt("bgActW", usedImage.getActualWidth());
        b.putInt("bgActH", usedImage.getActualHeight());
        b.putBoolean("bgForced", usedImage.forcedDims);
        b.putInt("bgRot", usedImage.getRotation());
        // The crop portion is stored as a string list through rectFToArr.
        b.putStringArrayList("bgPortion", commonFuncs.rectFToArr(usedImage.getBitmapPortion(true)));
        b.putBoolean("bgCirc", usedImage.isCircular());
        b.putBoolean("bgFlipH", usedImage.isFlipH());
        b.putBoolean("bgFlipV", usedImage.isFlipV());
        b.putIntArray("bgEffects", new int[]{bgHolder.getBrightness(), bgHolder.getContrast(), bgHolder.getSaturation(), bgHolder.getHue()});
        // Both overlays are stored as a visibility flag, an alpha and a repeat count.
        b.putIntArray("bgNoise", new int[]{noise.getVisibility() == View.VISIBLE ? 1 : 0, noise.getEffectAlpha(), noise.getNumberToRepeat()});
        b.putIntArray("bgStripes", new int[]{stripes.getVisibility() == View.VISIBLE ? 1 : 0, stripes.getEffectAlpha(), stripes.getNumberToRepeat()});
        return b;
    }

    public void recreatePreviewBg(Bundle b) {
        usedImage.setOptions(new ImageSource(b.getBundle("bgSrc")), b.getInt("bgColor"), new GradientMaker.GradientFill(b.getString("bgGradient")),
                b.getInt("bgType"), b.getInt("bgW"), b.getInt("bgH"), b.getInt("bgActW"), b.getInt("bgActH"), b.getBoolean("bgForced"),
                b.getInt("bgRot"), commonFuncs.arrToRectF(b.getStringArrayList("bgPortion")), b.getBoolean("bgCirc"),
                b.getBoolean("bgFlipH"), b.getBoolean("bgFlipV"));
        // Expects all three arrays to be present, as bgToBundle always writes them.
        int[] e = b.getIntArray("bgEffects"), n = b.getIntArray("bgNoise"), s = b.getIntArray("bgStripes");
        // The effects are set without a redraw. loadCanvasState calls updateBackground right
        // after.
        bgHolder.setEffectsNoUpdate(e[0], e[1], e[2], e[3]);
        noise.setVisibility(n[0] == 1 ? View.VISIBLE : View.GONE);
        noise.setEffectAlpha(n[1]);
        noise.setNumberToRepeat(n[2]);
        stripes.setVisibility(s[0] == 1 ? View.VISIBLE : View.GONE);
        stripes.setEffectAlpha(s[1]);
        stripes.setNumberToRepeat(s[2]);
    }

    /**
     * A history step that undo turns back into the present background.
     */
    void pushBgStep() {
        // Every background step uses the reference "bg".
        history.addAction(bgToBundle(), HistoryType.bg_action, "bg");
    }

    /**
     * A picture as the new background, cropped first.
     */
    void setBgPicture(final String path) {
        cropImage(path, true, new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int rotation, boolean circular, boolean flipH, boolean flipV, int[] size) {
                // The old background is saved before the picture replaces it.
                pushBgStep();
                usedImage.setAsBitmap(MainActivity.this, path, bounds, rotation);
                applyCrop(circular, flipH, flipV, size);
            }
        });
    }

    void applyCrop(boolean circular, boolean flipH, boolean flipV, int[] size) {
        usedImage.setCircular(circular);
        usedImage.setFlipH(flipH);
        usedImage.setFlipV(flipV);
        // When the cropper gives no size, the dimensions stay as they are.
        if (size != null) usedImage.setForcedDims(size[0], size[1], true, this);
        updateBackground(true);
    }

    // --- Projects and styles ---

    static File storage(String folder) {
        // Projects, styles and the autosave live in folders under pixelLab on external storage.
        return new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "pixelLab/" + folder);
    }

    public void loadPresetFromAsset(String assetDir) {
        try {
            openState(projectData.loadFromAssets(this, assetDir));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A project replaces the canvas; what was there cannot be undone into it.
     */
    void openState(Bundle state) {
        doneEditing();
        // History is cleared, so undo cannot reach back to the canvas that was replaced.
        history.clearHistory();
        loadCanvasState(state);
    }

    public void loadProject(String projectDir) {
        try {
            openState(projectData.load(new File(projectDir)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A removed project or style keeps its folder with a "deleted" mark, which the browsers skip.
     */
    public void removeProject(String projectDir) {
        try {
            // Only a marker file is written; the folder and its data stay.
            new File(projectDir, "deleted").createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        controlsHolder.informPresetsChanged();
    }

    /**
     * Writes the canvas as a project folder: data.plab and a small picture named thumb.
     */
    boolean saveProject(File dir) {
        try {
            // Data first, then a thumbnail of 256 on its long side, then any deleted mark is
            // removed, so saving under a removed name brings that folder back.
            projectData.save(saveCanvasState(), dir);
            saveThumb(renderCanvas(256), dir);
            new File(dir, "deleted").delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void saveThumb(Bitmap picture, File dir) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(dir, "thumb"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Asks for a name, then does the given job with it.
     */
    void askName(int title, final ImagePicked then) {
        final EditText name = new EditText(this);
        new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setView(name)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // A slash becomes an underscore so the name stays a single folder. A blank
                        // name does nothing.
                        String n = name.getText().toString().trim().replace('/', '_');
                        if (!n.isEmpty()) then.picked(n);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Autosaves only when the history asks for it, and marks the autosave done only if the
        // save worked.
        if (history.shouldAutoSave() && saveProject(storage("autosave"))) history.autoSaveDone();
    }

    /**
     * Gives the selected text the style saved in a folder (of the assets or of the device); the
     * text keeps its words, place, size and angle.
     */
    void loadStyle(String path, boolean assets) {
        TextComponent text = textContain.getCurrentText();
        if (text == null) return;
        try {
            Bundle style = assets ? projectData.loadFromAssets(this, path) : projectData.load(new File(path));
            Bundle current = text.saveToBundle();
            // These keys are dropped from the style, so the text keeps its own words, size, angle,
            // reference and earlier container size.
            for (String key : new String[]{"textString", "textSize", "textRotation", "textOldContainerWidth", "textOldContainerHeight", "textReference"})
                style.remove(key);
            ArrayList<String> fonts = style.getStringArrayList("textFonts");
            if (fonts != null && !fonts.isEmpty()) {
                // A font entry is "start;end;font". The first entry's font is kept and spans the
                // whole text; for example, "2;7;F" on a 12-character text becomes "0;12;F".
                String font = fonts.get(0).split(";", 3)[2];
                fonts.clear();
                fonts.add("0;" + text.returnText().length() + ";" + font);
            }
            // Style values overwrite the matching keys of the current state; the other keys stay.
            current.putAll(style);
            // The snapshot is taken just before the style is applied, so one undo restores the
            // text.
            history.addAction(text.saveToBundle(), HistoryType.text_action, text.reference);
            text.applyBundle(current, true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the selected text's style under a name, with a picture of the text.
     */
    void saveStyle(String name) {
        TextComponent text = textContain.getCurrentText();
        if (text == null) return;
        File dir = new File(storage("textstyles"), name);
        try {
            projectData.save(text.saveToBundle(), dir);
            // The thumbnail is the text's own size, at least 1 px on each side.
            Bitmap thumb = Bitmap.createBitmap(Math.max(1, (int) text.textWidth), Math.max(1, (int) text.textHeight), Bitmap.Config.ARGB_8888);
            boolean selected = text.isSelected();
            // The selection frame is turned off while drawing and restored after, so it does not
            // appear in the picture.
            text.toggleSelect(false);
            text.draw(new Canvas(thumb));
            text.toggleSelect(selected);
            saveThumb(thumb, dir);
            new File(dir, "deleted").delete();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.saving_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The canvas as a picture whose longer side has the given size: background, overlays and the
     * objects without their selection frames.
     */
    Bitmap renderCanvas(int longSide) {
        // For example, a canvas of 1000 by 500 with a long side of 256 gives a scale of 0.256, and
        // so a picture of 256 by 128.
        float scale = (float) longSide / Math.max(canvasWidth, canvasHeight);
        return renderCanvas(Math.max(1, Math.round(canvasWidth * scale)), Math.max(1, Math.round(canvasHeight * scale)));
    }

    Bitmap renderCanvas(int width, int height) {
        // The x and y scales are applied separately; the render mode gets the x scale.
        float scale = (float) width / canvasWidth;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(picture);
        c.scale(scale, (float) height / canvasHeight);
        setRenderMode(true, scale);
        // Guides are cleared so they do not appear in the picture.
        textContain.clearGuides();
        // Drawn in order: background, noise, stripes, then the objects. Hidden layers are skipped.
        for (View v : new View[]{bgHolder, noise, stripes, textContain})
            if (v.getVisibility() == View.VISIBLE) v.draw(c);
        setRenderMode(false, 1);
        return picture;
    }

    /**
     * The export dialog: the picture at the chosen size and format goes to the gallery or to a
     * share.
     */
    void export() {
        // Any panel or tool is closed first, so no overlay from it ends up in the export.
        doneEditing();
        final export_image_dialog dialog = new export_image_dialog(this, usedImage.getWidth(), usedImage.getHeight(), usedImage.forcedDims,
                usedImage.getActualWidth(), usedImage.getActualHeight(), bgHolder.hasTransparency());
        dialog.setOnGalleryButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PixelLab");
                File saved = writeExport(dialog, dir);
                Toast.makeText(MainActivity.this, saved != null ? getString(R.string.saved_as) + saved.getAbsolutePath()
                        : getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
                if (saved != null) dialog.dismiss();
            }
        });
        dialog.setOnShareButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(dialog, null);
            }
        });
        dialog.setOnSocialMediaShare(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(dialog, (String) v.getTag());
            }
        });
        dialog.show();
    }

    /**
     * Renders the canvas at the dialog's size into a new file of the folder; null on failure.
     */
    File writeExport(export_image_dialog dialog, File dir) {
        try {
            // The size comes from the dialog's text fields. A field that is not a number throws
            // here, and the method returns null.
            int w = Integer.parseInt(dialog.widthVal.getText().toString()), h = Integer.parseInt(dialog.heightVal.getText().toString());
            Bitmap.CompressFormat format = dialog.getSelectedFormat();
            Bitmap picture = renderCanvas(w, h);
            // JPEG has no alpha, so the picture is laid onto white first.
            if (format == Bitmap.CompressFormat.JPEG) {
                Bitmap flat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(flat);
                c.drawColor(Color.WHITE);
                c.drawBitmap(picture, 0, 0, null);
                picture = flat;
            }
            dir.mkdirs();
            // PNG gets ".png" and any other format gets ".jpg".
            File f = new File(dir, "PixelLab_" + System.currentTimeMillis() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
            try (OutputStream out = new FileOutputStream(f)) {
                picture.compress(format, 95, out);
            }
            return f;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the picture to another app, to the given one when a package is named.
     */
    void share(export_image_dialog dialog, String targetPackage) {
        // The shared file goes into the app's own media folder and leaves through the FileProvider
        // URI with read access.
        File f = writeExport(dialog, new File(getFilesDir(), "media"));
        if (f == null) {
            Toast.makeText(this, R.string.saving_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The MIME type is chosen from the file's extension.
        Intent send = new Intent(Intent.ACTION_SEND).setType(f.getName().endsWith(".png") ? "image/png" : "image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "jalsaro.pixellab.files", f))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (targetPackage != null) send.setPackage(targetPackage);
        try {
            // A named package gets the intent directly; otherwise a chooser opens. If no app takes
            // it, a toast says so.
            startActivity(targetPackage != null ? send : Intent.createChooser(send, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRenderMode(boolean on, float scale) {
        // The same render mode and scale go to the background and to each text or shape.
        bgHolder.setRenderMode(on, scale);
        for (int i = 0; i < textContain.getChildCount(); i++) {
            View o = textContain.getChildAt(i);
            if (o instanceof ShapeComponent) ((ShapeComponent) o).setRenderMode(on, scale);
            else if (o instanceof TextComponent) ((TextComponent) o).setRenderMode(on, scale);
        }
    }

    /**
     * What the objects, panels and dialogs ask of the editor: the canvas size, the background,
     * snapping and the end of a touch gesture.
     */
    public class HelperClass {

        /**
         * The canvas size as last fitted, before a layout pass has caught up with it.
         */
        public int getContainerWidth() {
            return canvasWidth;
        }

        public int getContainerHeight() {
            return canvasHeight;
        }

        public textContainer getTextContain() {
            return textContain;
        }

        public ScrollView getLayerHolderScroll() {
            return layersScroll;
        }

        public Bitmap getUsedBitmapBg() {
            return bgHolder.getCurrentBitmap();
        }

        public CurrImage getUsedImageInfoBg() {
            return usedImage;
        }

        /**
         * The canvas is shown at its own size.
         */
        public float getZoomFactor() {
            return 1;
        }

        /**
         * A touch gesture on the canvas has ended: guides go away and the layer previews catch up.
         */
        public void motionActionUp() {
            // Resets both axes, so the next gesture's first snapMove starts again from the
            // finger's position.
            moving[0] = moving[1] = false;
            textContain.clearGuides();
            refreshLayerRows();
        }

        /**
         * True once the canvas has a size.
         */
        public boolean safetyCheck() {
            return textContain.getWidth() > 0 && textContain.getHeight() > 0;
        }

        public boolean snapEnabled() {
            return true;
        }

        /**
         * With a guide, a point dragged by steps (an arrow's point, a bezier node, handle or
         * centroid) snaps where the finger has taken it; without, the caller passes the finger's
         * own place.
         */
        public float snapPosX(float x, boolean showGuide) {
            // With a guide, the point goes through snapMove with a half size of 0. Without one, it
            // is snapped once and no gesture state is kept.
            return showGuide ? snapMove(0, x, 0, true) : textContain.snap(x, false, false);
        }

        public float snapPosY(float y, boolean showGuide) {
            return showGuide ? snapMove(1, y, 0, true) : textContain.snap(y, true, false);
        }

        /**
         * Through a gesture, where the finger has taken the dragged object's left and top (or
         * point), and where the snapped object is shown: each step moves the finger's place, and
         * that place is snapped, so the object leaves a line once the finger is past the tolerance.
         */
        private final float[] free = new float[2], shown = new float[2];
        /**
         * False on an axis until the first step of a gesture; motionActionUp sets both back to
         * false.
         */
        private final boolean[] moving = new boolean[2];

        public float snapPosX(float left, float halfWidth, boolean showGuide) {
            return snapMove(0, left, halfWidth, showGuide);
        }

        public float snapPosY(float top, float halfHeight, boolean showGuide) {
            return snapMove(1, top, halfHeight, showGuide);
        }

        private float snapMove(int axis, float pos, float half, boolean showGuide) {
            // For example, a first step at 100 sets free to 100, and it may snap to 96. A next
            // step of +5 from the shown 96 arrives as 101, so free becomes 100 + 101 - 96 = 105,
            // and that is what gets snapped.
            free[axis] = moving[axis] ? free[axis] + pos - shown[axis] : pos;
            moving[axis] = true;
            // The snapped result is stored, so the next step can measure the finger's movement
            // from where the object was shown.
            return shown[axis] = textContain.snapObject(free[axis], half, axis == 1, showGuide);
        }
    }
}
