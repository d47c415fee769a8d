/*
 * Gives the audio screens a shared lifecycle. onCreate asks the subclass to set its content view,
 * installs the toolbar as the support action bar, turns on Up when a parent is declared, and posts
 * onDelayedAdLoad to run later on the main thread. onPostCreate then reads the toolbar's
 * background colour and passes it to onToolbarSwatchReady. Up presses are resolved by
 * findDeclaredActivity, which checks the manifest for the subclass's parent class names.
 * ReachabilityHelper uses the same lookup, so the Up arrow is shown exactly when
 * onOptionsItemSelected can handle it.
 */
package com.lorvedex.musikdjremix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * Base class of the audio screens. It sets the subclass's content view, puts the toolbar in place
 * of the action bar, shows Up when the parent screen is reachable, and hands the toolbar colour to
 * the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Read once per onCreate to decide whether the Up arrow is shown.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the possible parent screens, the first one the app declares is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the content view; the layout holds a Toolbar with id toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the subclass's views exist. swatch is the toolbar's background colour and
     * darkVibrantSwatch a colour for views drawn on it; -1 means none, and the subclass takes the
     * colour from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatch, int darkVibrantSwatch) {
    }

    /** Called once the first frame is drawn; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because the toolbar lookup below and the subclass's own onCreate
        // need the inflated views.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar, if it has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can be null when the theme has no action bar and no toolbar was
        // installed. In that case no Up arrow is set.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // post queues the call on the main thread's message queue, so it runs after the subclass's
        // onCreate has returned as well.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the subclass's onCreate, when its views (the inflated player controls too) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 is the 'no colour' value that onToolbarSwatchReady expects. It stays -1 when there is
        // no toolbar, or when the toolbar's background is any drawable other than a plain
        // ColorDrawable.
        int swatch = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatch = ((ColorDrawable) background).getColor();
            }
        }
        // No palette is taken from an image here, so the dark vibrant colour is always -1.
        onToolbarSwatchReady(swatch, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The overload subclasses return from onCreateOptionsMenu(Menu) after filling the menu.
     * withBaseItems asks for the base class's own items; this app's base class has none.
     * Returns true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again on every Up press instead of being cached.
            String parent = findDeclaredActivity(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP brings an existing parent instance in the task to the front and
                // finishes the screens above it, instead of stacking a second copy of the parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing this screen too means it does not stay in the back stack above the
                // parent.
                finish();
                return true;
            }
        }
        // Items other than Up, and an Up press with no declared parent, fall through to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /** The first of classNames that the app's manifest declares as an activity, or null. */
    static String findDeclaredActivity(Context context, String[] classNames) {
        // A null array counts as having no parent at all.
        if (classNames == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        for (String className : classNames) {
            try {
                // getActivityInfo throws NameNotFoundException for a component the manifest lacks.
                // Its return value is not needed, only the fact that the call succeeds. With
                // classes A and B both declared, A is returned because the array is walked in
                // order.
                pm.getActivityInfo(new ComponentName(context, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared, try the next one
            }
        }
        return null;
    }

    /**
     * Tells a screen whether Up can take it to its parent: the parent is reachable when the app
     * declares one of the screen's parent classes. navigationStyle names the app's navigation
     * ("material": a toolbar with Up); it is the only style, so it does not change the answer.
     */
    public static class ReachabilityHelper {

        public ReachabilityHelper() {
        }

        public boolean isReachable(Context context, String navigationStyle) {
            // Any other Context, such as the application context, counts as unreachable because it
            // has no parent class list.
            return context instanceof AndromoActivity && findDeclaredActivity(context,
                    ((AndromoActivity) context).getParentClassNamesArray()) != null;
        }
    }
}
