package net.callanor.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's content screens. It sets the content view through {@link #setContentView()},
 * installs the toolbar as the support action bar and handles Up navigation: a detail screen goes
 * up to its parent screen, a top-level screen goes up to {@link HomeActivity}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Runs the delayed ad hook once the window is attached. */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override public void run() {
            // The post runs after onCreate returns; a screen finished meanwhile skips the hook.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names relative to the package of the top-level screens. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that shows one item of a parent screen. */
    protected abstract boolean isDetailActivity();

    /** True when Up (and, for a detail screen, Back) leads to a parent screen. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colours are known. -1 means "none" for both arguments; no swatch is
     * computed here, so the base always passes -1, -1.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /** Called once after onCreate, when the window is attached. Nothing is loaded here. */
    public void onDelayedAdLoad() {
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkConnectivity.init(this);
        // Must come before findViewById, or the toolbar lookup finds nothing and no toolbar is
        // installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, possibly
            // none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar, so the Up arrow goes on the toolbar when one was
        // installed; null when there is no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow shows exactly where onOptionsItemSelected handles Home, since both test
            // isParentReachable().
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // View.post defers the hook past onCreate; it runs on the UI thread once the window is
        // attached.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    /** The subclasses' views exist only after their onCreate, so the colours are handed on here. */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // Without an action bar the title goes to the window instead.
            setTitle(titleResId);
        }
    }

    /** Finishes a subclass's options menu; the menu is shown. Nothing is added here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean offersPreferences) {
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // A Home click on a screen without a reachable parent falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back from a detail screen goes to its parent screen, like Up. */
    @Override public void onBackPressed() {
        // Only detail screens are redirected; Back on a top-level screen keeps its normal
        // behaviour.
        if (isDetailActivity() && isParentReachable()) {
            navigateUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }

    /**
     * Starts the parent screen (the home screen when no parent is found) and finishes this one.
     * CLEAR_TOP with SINGLE_TOP reuses the parent when it is already in the task.
     */
    private void navigateUp() {
        // Top-level screens skip the lookup and always go up to HomeActivity.
        String parent = isDetailActivity() ? ParentNavigator.findParentClassName(this) : null;
        Intent up = new Intent();
        if (parent != null) {
            // The name from findParentClassName is already a full class name, package included.
            up.setClassName(this, parent);
        } else {
            up.setClass(this, HomeActivity.class);
        }
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(up);
        // Finishing covers the case where the parent was not below this screen, which CLEAR_TOP
        // would not remove.
        finish();
    }

    /** Decides whether Up can reach a parent screen. Stateless. */
    public static class ParentNavigator {

        /**
         * With the "material" style every screen has a parent: the home screen for top-level
         * screens. Otherwise only a detail screen whose parent screen is found has one.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return "material".equals(navStyle)
                || (activity.isDetailActivity() && findParentClassName(activity) != null);
        }

        /**
         * Full class name of a detail screen's parent: the manifest's parentActivityName, else the
         * entry of getParentClassNamesArray() that the class name extends with "_" (Podcast37019
         * for Podcast37019_Episode). Null when there is none.
         */
        static String findParentClassName(AndromoActivity activity) {
            try {
                // NavUtils throws IllegalArgumentException when this activity's component cannot
                // be found; null means no parent is declared.
                String declared = NavUtils.getParentActivityName(activity);
                if (declared != null) {
                    return declared;
                }
            } catch (IllegalArgumentException e) {
                // not in the manifest; fall back to the class list
            }
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                String self = activity.getClass().getSimpleName();
                // The first match wins, so order matters when entries nest: "A_B_C" starts with
                // both "A_" and "A_B_".
                for (String name : names) {
                    // The "_" stops "Podcast3" from matching "Podcast37019_Episode"; an empty
                    // entry is skipped rather than matching any name starting with "_".
                    if (name.length() > 0 && self.startsWith(name + "_")) {
                        // Entries are relative, so the app's package name is prefixed to give the
                        // full name setClassName needs.
                        return activity.getPackageName() + "." + name;
                    }
                }
            }
            return null;
        }
    }
}
