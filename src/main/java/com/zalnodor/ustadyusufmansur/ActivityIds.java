package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ids and names of the app's screens. A screen's id is the number in its class name (56182 for
 * Audio56182); its name is the label that the manifest gives the first activity with that id.
 */
public final class ActivityIds
{
    private static final Pattern ID_PATTERN = Pattern.compile("\\d+");

    private ActivityIds()
    {
    }

    /**
     * The id of the screen that the context is, or -1 when its class name has no number.
     */
    public static int getId(Context context)
    {
        return (idOf(context.getClass().getName()));
    }

    /**
     * The id of the screen with that class name, or -1 when its name has no number.
     */
    public static int getId(Context context, String className)
    {
        return (idOf(className));
    }

    /**
     * The readable name of the screen with that id, or the app's name when no screen has it.
     */
    public static String getName(Context context, int id)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities)
            {
                if (id != -1 && idOf(info.name) == id)
                {
                    return (info.loadLabel(pm).toString());
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Our own package is always there
        }
        return (context.getApplicationInfo().loadLabel(pm).toString());
    }

    private static int idOf(String className)
    {
        Matcher matcher = ID_PATTERN.matcher(className.substring(className.lastIndexOf('.') + 1));
        return (matcher.find() ? Integer.parseInt(matcher.group()) : -1);
    }
}
