/*
 * Defines a flat set of int action codes, one constant per editor action on text, shapes,
 * background, effects, multi-selection, projects and styles. Every value is distinct, so the codes
 * can serve as switch case labels or map keys without clashing. Values do not ascend in
 * declaration order and some are negative, so look a code up by its value, never by its position
 * in the list.
 */
package jalsaro.pixellab;

public class appActionConstants {
    /**
     * Text codes run without a break from 0 to 15; positive 16 is skipped and the run resumes at
     * 17, while -16 appears as ACTION_TEXT_MASK at the end.
     */
    public static final int ACTION_TEXT_DELETE = 0;
    public static final int ACTION_TEXT_ADD = 1;
    public static final int ACTION_BROWSE_QUOTES = 2;
    public static final int ACTION_TEXT_EDIT = 3;
    public static final int ACTION_TEXT_COLOR = 4;
    public static final int ACTION_TEXT_ROTATE = 5;
    public static final int ACTION_TEXT_SCALE = 6;
    public static final int ACTION_TEXT_BG = 7;
    public static final int ACTION_TEXT_FONT = 8;
    public static final int ACTION_TEXT_ALIGN = 9;
    public static final int ACTION_TEXT_LETTER_SPACING = 10;
    public static final int ACTION_TEXT_STROKE = 11;
    public static final int ACTION_TEXT_SHADOW = 12;
    public static final int ACTION_TEXT_INNER_SHADOW = 13;
    public static final int ACTION_TEXT_COPY = 14;
    public static final int ACTION_TEXT_3D_ROTATE = 15;
    public static final int ACTION_TEXT_REFLECTION = 17;
    public static final int ACTION_TEXT_STYLE = 18;
    public static final int ACTION_TEXT_CURVE = 19;
    public static final int ACTION_TEXT_LINE_SPACING = 20;
    /**
     * Value ranges do not separate text codes from shape codes, e.g. ACTION_TEXT_TO_FRONT is 26,
     * between shape codes 25 and 27.
     */
    public static final int ACTION_SHAPE_STICKER_ADD = 21;
    public static final int ACTION_SHAPE_RESELECT = 22;
    public static final int ACTION_SHAPE_DELETE = 23;
    public static final int ACTION_SHAPE_COPY = 24;
    public static final int ACTION_SHAPE_ROTATE = 25;
    public static final int ACTION_TEXT_TO_FRONT = 26;
    public static final int ACTION_SHAPE_SHADOW = 27;
    public static final int ACTION_SHAPE_TO_FRONT = 28;
    public static final int ACTION_SHAPE_GALLERY_ADD = 29;
    /**
     * A negative code whose magnitude 30 has no positive constant, so the positive run goes from
     * 29 straight to 31; checking the sign separates this and the other eight negative codes from
     * the rest.
     */
    public static final int ACTION_SHAPE_DRAWING_ADD = -30;
    public static final int ACTION_BG_GALLERY = 31;
    public static final int ACTION_BG_CAMERA = 32;
    public static final int ACTION_BG_COLOR = 33;
    /**
     * 34 is not used, so the background codes 31 to 33 are followed directly by 35.
     */
    public static final int ACTION_SHAPE_COLOR_OVERLAY = 35;
    public static final int ACTION_OBJECT_POS = 36;
    public static final int ACTION_OBJECT_RELATIVE_POS = 37;
    public static final int ACTION_OBJECT_RELATIVE_SIZE = 38;
    public static final int ACTION_EFFECT_ROTATE = 39;
    public static final int ACTION_EFFECT_VIGNETTE = 40;
    public static final int ACTION_EFFECT_QUOTE_EFFECT = 41;
    public static final int ACTION_EFFECT_STRIPES = 42;
    public static final int ACTION_BG_IMAGE = 43;
    public static final int ACTION_TEXT_TO_BACK = 44;
    public static final int ACTION_SHAPE_TO_BACK = 45;
    public static final int ACTION_SHAPE_3D_ROTATE = 46;
    public static final int ACTION_TEXT_EMBOSS = 47;
    public static final int ACTION_TEXT_3D = 48;
    public static final int ACTION_TEXT_TEXTURE = 49;
    public static final int ACTION_TEXT_OPACITY = 50;
    public static final int ACTION_SHAPE_PERSPECTIVE = 51;
    public static final int ACTION_SHAPE_REMOVE_COLOR = 52;
    public static final int ACTION_EFFECT_BRIGHTNESS = 53;
    public static final int ACTION_EFFECT_CONTRAST = 54;
    public static final int ACTION_EFFECT_HUE = 55;
    public static final int ACTION_EFFECT_SATURATION = 56;
    public static final int ACTION_SHAPE_OPACITY = 57;
    public static final int ACTION_BG_TRANSPARENT = 58;
    public static final int ACTION_SHAPE_STROKE = 59;
    /**
     * Negative like -30; positive 60 is unused, so the positive run goes from 59 to 61.
     */
    public static final int ACTION_SHAPE_SHAPES = -60;

    public static final int ACTION_SHAPE_EMBOSS = 61;
    public static final int ACTION_SHAPE_INNER = 62;
    public static final int ACTION_SHAPE_3D = 63;
    public static final int ACTION_TEXT_3D_SHADOW = 64;
    public static final int ACTION_IMAGE_SIZE = 65;
    public static final int ACTION_BG_CROP = 66;
    public static final int ACTION_SHAPE_CROP = 67;
    /**
     * No constant has the value 69, so the multi-selection codes jump from 68 to 70.
     */
    public static final int ACTION_MULTIPLE_ROTATE = 68;
    public static final int ACTION_MULTIPLE_SCALE = 70;
    public static final int ACTION_MULTIPLE_LOCK = 71;
    public static final int ACTION_MULTIPLE_HIDE = 72;
    public static final int ACTION_MULTIPLE_POS = 73;
    public static final int ACTION_MULTIPLE_REL_POS = 74;
    /**
     * Project, auto-save and text-style codes continue the positive run up to 81.
     */
    public static final int ACTION_CUSTOM_PROJECTS_BROWSE = 75;
    public static final int ACTION_CUSTOM_PROJECTS_SAVE = 76;
    public static final int ACTION_AUTO_SAVE_BROWSE = 77;
    public static final int ACTION_TEXT_STYLES = 78;
    public static final int ACTION_TEXT_BROWSE_STYLES = 79;
    public static final int ACTION_TEXT_SAVE_STYLES = 80;
    public static final int ACTION_SHAPE_ERASER = 81;
    /**
     * A block of negative codes follows whose magnitudes 82 to 84 and 88 to 90 have no positive
     * counterpart; -89 is declared before -88, so declaration order is not numeric order here.
     */
    public static final int ACTION_SHAPE_BEZIER_ADD = -82;
    public static final int ACTION_SHAPE_MASK = -83;
    public static final int ACTION_SHAPE_ARROW_ADD = -84;
    public static final int ACTION_SHAPE_SHAPES_EDIT = -89;
    public static final int ACTION_SHAPE_BEZIER_EDIT = -88;
    public static final int ACTION_SHAPE_ARROW_EDIT = -90;
    /**
     * Positive codes resume out of order: 91 is declared before 85, 86 and 92, and 87 is not used.
     */
    public static final int ACTION_SHAPE_COLOR_CORRECTION = 91;
    public static final int ACTION_SHAPE_TEXTURE = 85;
    public static final int ACTION_TEXT_PADDING = 86;
    public static final int ACTION_TEXT_PERSPECTIVE = 92;
    /**
     * Negates the value 16 that the text run skips.
     */
    public static final int ACTION_TEXT_MASK = -16;
}
