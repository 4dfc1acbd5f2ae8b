package com.zalnodor.ustadyusufmansur;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base activity of the app's screens. onCreate lays the screen out through the setContentView()
 * hook and, when isToolbarEnabled(), makes the layout's Toolbar (R.id.toolbar) the action bar.
 * Once the subclass has finished onCreate, onToolbarSwatchReady reports the toolbar's colour.
 * Up goes to the first parent screen named by getParentClassNamesArray() that this app has.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Finds the parent screen for Up navigation: the first class named by the activity's
     * getParentClassNamesArray() that is an activity of this app.
     */
    public static class ParentLookup
    {
        /**
         * The style names the navigation look the screen asks for; every style reaches the same
         * parents.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return (getParentIntent(activity) != null);
        }

        static Intent getParentIntent(AndromoActivity activity)
        {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null)
            {
                for (String className : classNames)
                {
                    Intent intent = new Intent().setClassName(activity, className);
                    if (intent.resolveActivity(activity.getPackageManager()) != null)
                    {
                        return (intent);
                    }
                }
            }
            return (null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates exist when the swatch arrives.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null)
        {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /**
     * Lays out the screen; called by onCreate before anything looks up a view.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Called once the toolbar is up with its background colour and a text colour for content
     * drawn on that background; -1 stands for "none" in either.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
    }

    /**
     * Ends the screen's onCreateOptionsMenu. The base screen adds no items of its own, so the
     * flag changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail)
    {
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = ParentLookup.getParentIntent(this);
            if (intent != null)
            {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return (true);
            }
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Called when ads may be loaded after the screen is up.
     */
    public void onDelayedAdLoad()
    {
    }

    protected boolean isParentReachable()
    {
        return (false);
    }

    /**
     * Class names of the screens that Up may go to, nearest first.
     */
    public String[] getParentClassNamesArray()
    {
        return (new String[0]);
    }

    // Analytics hooks: the app has no analytics service, so nothing reads them.
    protected String getActivityTypeForAnalytics()
    {
        return (getClass().getSimpleName());
    }

    protected String getActivityTitleForAnalytics()
    {
        return (String.valueOf(getTitle()));
    }

    /**
     * True when the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    /**
     * True for a screen that shows one item of a list screen.
     */
    protected boolean isDetailActivity()
    {
        return (false);
    }
}
