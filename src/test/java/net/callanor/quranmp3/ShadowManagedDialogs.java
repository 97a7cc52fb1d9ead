package net.callanor.quranmp3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

/** Prepares a managed dialog each time it is shown, as Android does; Robolectric does it only when it creates one. */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // On the first show there is no dialog yet, and super creates and prepares it, so
        // preparing here as well would run it twice.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, so it is called through reflection.
            callInstanceMethod(Activity.class, activity, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
