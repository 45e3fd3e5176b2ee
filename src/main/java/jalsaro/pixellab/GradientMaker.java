package jalsaro.pixellab;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class GradientMaker {

    /**
     * A two-colour gradient. The type gives its direction across the filled bounds: 1 top to
     * bottom, 2 left to right, 3 top-left to bottom-right, 4 radial from the centre outwards.
     */
    public static class GradientFill {
        public static final int TYPE_VERTICAL = 1, TYPE_HORIZONTAL = 2, TYPE_DIAGONAL = 3, TYPE_RADIAL = 4;

        private int type = TYPE_VERTICAL;
        private int startColor = Color.parseColor("#2196F3");
        private int endColor = Color.parseColor("#E91E63");

        public GradientFill() {
        }

        public GradientFill(int type, int startColor, int endColor) {
            this.type = type;
            this.startColor = startColor;
            this.endColor = endColor;
        }

        /**
         * Reads the form written by convertToStringV2, "type;start;end". Null or unreadable text
         * leaves the default gradient.
         */
        public GradientFill(String v2) {
            if (v2 == null) return;
            String[] parts = v2.split(";");
            try {
                int t = Integer.parseInt(parts[0]), s = Integer.parseInt(parts[1]), e = Integer.parseInt(parts[2]);
                type = t;
                startColor = s;
                endColor = e;
            } catch (RuntimeException ignored) {
            }
        }

        public String convertToStringV2() {
            return type + ";" + startColor + ";" + endColor;
        }

        public GradientFill copy() {
            return new GradientFill(type, startColor, endColor);
        }

        public int getType() {
            return type;
        }

        public int getStartColor() {
            return startColor;
        }

        public int getEndColor() {
            return endColor;
        }

        /**
         * The colour the gradient shows at the top-left corner of its bounds: the start colour,
         * except for the radial type, whose corners lie outside the circle and take the end one.
         */
        public int getColorAtTopLeft() {
            return type == TYPE_RADIAL ? endColor : startColor;
        }

        public boolean hasAlpha() {
            return Color.alpha(startColor) != 255 || Color.alpha(endColor) != 255;
        }

        public Shader getShader(Rect bounds) {
            return getShader(new RectF(bounds));
        }

        public Shader getShader(RectF b) {
            switch (type) {
                case TYPE_HORIZONTAL:
                    return getShader(b.left, b.centerY(), b.right, b.centerY());
                case TYPE_DIAGONAL:
                    return getShader(b.left, b.top, b.right, b.bottom);
                case TYPE_RADIAL:
                    return new RadialGradient(b.centerX(), b.centerY(), Math.max(1, Math.max(b.width(), b.height()) / 2f),
                            startColor, endColor, Shader.TileMode.CLAMP);
                default:
                    return getShader(b.centerX(), b.top, b.centerX(), b.bottom);
            }
        }

        /**
         * A linear gradient from the first point (start colour) to the second (end colour).
         */
        public Shader getShader(float x0, float y0, float x1, float y1) {
            return new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
        }
    }
}
