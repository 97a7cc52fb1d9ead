package net.callanor.quranmp3;

/** Attribute arrays for obtainStyledAttributes, in the same (ascending id) order as aapt's R.styleable. */
public final class LayoutResources {
    private LayoutResources() {
    }

    public static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** [0] the drawable drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};

        /** [0] aspect flags (1 width, 2 height), [1] height ratio, [2] parent id, [3] width ratio. */
        public static final int[] AspectRatioImageView = {
            R.attr.ariv_aspect, R.attr.ariv_height_ratio, R.attr.ariv_parent, R.attr.ariv_width_ratio
        };
    }
}
