package com.lorvedex.musikdjremix;

/**
 * Resource handles used by classes that do not refer to R directly.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Indexes: 0 aspectFlags, 1 aspectHeightRatio, 2 aspectRatioParent, 3 aspectWidthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
