package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour that a theme attribute such as R.attr.colorPrimary holds, or black without one.
     */
    public static int getAttrColor(Context context, int attrRes)
    {
        return (getColor(context, attrRes, Color.BLACK));
    }

    /**
     * The resource that a theme attribute points to, such as the style of R.attr.toolbar_theme,
     * or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attrRes)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrRes});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return (resId);
    }

    /**
     * The context with the theme resource laid over its own theme.
     */
    public static Context createThemedContext(Context context, int themeRes)
    {
        return (new ContextThemeWrapper(context, themeRes));
    }

    public static int getPrimaryTextColor(Context themed)
    {
        return (getColor(themed, android.R.attr.textColorPrimary, Color.BLACK));
    }

    public static int getSecondaryTextColor(Context themed, int fallbackColor)
    {
        return (getColor(themed, android.R.attr.textColorSecondary, fallbackColor));
    }

    /**
     * For a colour state list, its default colour.
     */
    private static int getColor(Context context, int attrRes, int fallbackColor)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrRes});
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return (color);
    }
}
