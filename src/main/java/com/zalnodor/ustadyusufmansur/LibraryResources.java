package com.zalnodor.ustadyusufmansur;

/** Styleable arrays of the library views. */
public final class LibraryResources {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
