package net.callanor.quranmp3;

/** Attribute arrays for obtainStyledAttributes: aapt's R.styleable arrays, in the index order the views read. */
public final class LayoutResources {
    private LayoutResources() {
    }

    public static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** [0] the drawable drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        /** [0] aspect flags (1 width, 2 height), [1] height ratio, [2] parent id, [3] width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
