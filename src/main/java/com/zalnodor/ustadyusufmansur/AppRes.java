package com.zalnodor.ustadyusufmansur;

/** Styleable arrays of the app's own views. */
public final class AppRes {
    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
