/*
 * Runs the app by hand under Robolectric, one scripted tap at a time. start keeps one current
 * activity and a stack of screens below it; act performs a single tap on the current screen or its
 * latest dialog; after each tap the next recorded intent decides whether a screen opens, a
 * permission request waits, or an implicit intent is only printed. The static field asked links
 * the three: start fills it, act answers and clears it, and show reports it while pending. show
 * then prints visible text, dialog contents, any pending request and toast, and writes a
 * screenshot.
 */
package net.callanor.quranmp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would under Robolectric. It resolves the launcher from the
 * manifest, starts it, then for each entry of -Dtaps (separated by ';') clicks the view showing that
 * text (in the open dialog or menu first), or with "hold:" long-presses it, or with "menu:" taps the
 * options menu item of that title, or with "back" presses back, or with "allow" or "deny" answers the
 * system's permission dialog, following any screen that opens and going back to the one below when a screen closes. After each step it prints the screen's text and saves target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The permission request that the system's dialog shows until allow or deny answers it. */
    private static Intent asked;

    /**
     * Each non-blank tap counts as one step, so with -Dtaps="Settings;menu:About;back" the run
     * writes screen-0.png for the first screen and screen-1 to screen-3.png after the taps; an
     * empty property writes only screen-0.png, since its single blank entry is skipped.
     */
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            // Limited to the app's own package, so only its launcher activities match; get(0)
            // takes the first when several do and throws when none does.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            // Setting the resolved class makes the intent explicit, which open needs because it
            // reads the component's class name.
            launch.setClassName(host.app, info.activityInfo.name);
            Activity activity = open(launch);
            // Holds screens that opened another and were not finishing then, so a closing screen
            // can hand control back to the one below.
            java.util.Deque<Activity> below = new java.util.ArrayDeque<>();
            host.settle(3000);
            show(activity, 0);
            String taps = System.getProperty("taps", "");
            int step = 1;
            for (String tap : taps.split(";")) {
                if (tap.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + tap);
                act(activity, tap.trim());
                host.settle(3000);
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is handled once and a later step does not see it again.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // A runtime permission request arrives as a started intent with this action; it is
                // kept for a later allow or deny instead of being opened.
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    asked = next;
                } else if (next != null && next.getComponent() == null) {
                    System.out.println("(sends " + next.getAction() + ": " + next.getStringExtra(Intent.EXTRA_TEXT) + ")");
                } else if (next != null) {
                    // A screen that finished while starting the next is not pushed, so back never
                    // returns to it.
                    if (!activity.isFinishing()) {
                        below.push(activity);
                    }
                    activity = open(next);
                    host.settle(3000);
                } else if (activity.isFinishing() && !below.isEmpty()) {
                    activity = below.pop();
                }
                show(activity, step++);
            }
        } finally {
            host.close();
        }
    }

    /**
     * Needs an explicit intent; setup brings the new activity to the resumed state before it is
     * returned.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Order matters: an item in a showing alert list wins, then any text in the showing dialog,
     * then the hold:, back, allow/deny and menu: forms, and last plain text on the screen.
     */
    private static void act(Activity activity, String tap) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the framework and support AlertDialog are handled; list stays null when the latest
        // dialog is not showing or is another kind, and the loop's null check then skips the
        // search.
        ListView list = dialog instanceof android.app.AlertDialog && dialog.isShowing() ? ((android.app.AlertDialog) dialog).getListView()
                : dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing() ? ((android.support.v7.app.AlertDialog) dialog).getListView() : null;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so an adapter item matches when its
            // toString equals the tap exactly.
            if (tap.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // A dialog's own text beats the keywords below, so a dialog button labelled "back" is
        // clicked rather than pressing back.
        if (dialog != null && dialog.isShowing() && AppHost.findText(dialog.getWindow().getDecorView(), tap) != null) {
            AppHost.findText(dialog.getWindow().getDecorView(), tap).performClick();
        } else if (tap.startsWith("hold:")) {
            View view = AppHost.findText(activity.getWindow().getDecorView(), tap.substring(5));
            // The found text is often a label inside a row, so this walks up to the nearest
            // ancestor that takes long presses, such as the row itself.
            while (!view.isLongClickable()) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        } else if (tap.equals("back")) {
            activity.onBackPressed();
        } else if (tap.equals("allow") || tap.equals("deny")) {
            // As the system's dialog; after a refusal, a new request wants its rationale.
            String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Entries start at 0, which is PERMISSION_GRANTED, so an allow answer leaves every
            // result granted and only deny writes PERMISSION_DENIED.
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                if (tap.equals("allow")) {
                    shadowOf(activity.getApplication()).grantPermissions(names[i]);
                } else {
                    results[i] = PackageManager.PERMISSION_DENIED;
                    // Marking the rationale as wanted makes the app's next request behave as it
                    // would after a real refusal.
                    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
                }
            }
            // Delivered as the activity result for the stored request, in the shape the system's
            // dialog returns; asked is cleared so show stops listing the request.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            asked = null;
        } else if (tap.startsWith("menu:")) {
            // The screens' action bar is their toolbar.
            Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // The item is triggered through its id, which runs the same handler as tapping it on
            // the toolbar.
            menu.performIdentifierAction(findItem(menu, tap.substring(5)).getItemId(), 0);
        } else {
            AppHost.findText(activity.getWindow().getDecorView(), tap).performClick();
        }
    }

    /**
     * Searches depth-first through submenus; contentEquals is used because a title is a
     * CharSequence that may not be a String; null when no title matches.
     */
    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Prints the activity's visible text, then a showing dialog with its list items, then a
     * pending permission request and the latest toast, before drawing the decor view to a PNG.
     */
    private static void show(Activity activity, int step) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog --");
            print(dialog.getWindow().getDecorView());
            // Only a framework AlertDialog's list items are printed here; other dialogs show just
            // their text.
            ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView() : null;
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + list.getAdapter().getItem(i));
            }
        }
        if (asked != null) {
            System.out.println("  -- permission request: allow or deny --\n  " + Arrays.toString(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  (toast: " + ShadowToast.getTextOfLatestToast() + ")");
            // Reset so the same toast is not reported again at the next step.
            ShadowToast.reset();
        }
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1, since Bitmap.createBitmap throws for a zero width or height, as
        // an unlaid-out decor view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a later run overwrites the file of
        // the same step number.
        File file = new File("target/screen-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot " + file + ")");
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out so blank fields do not print as empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
