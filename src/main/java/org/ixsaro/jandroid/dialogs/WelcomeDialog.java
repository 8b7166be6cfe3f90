/*
 * Shows a welcome dialog once, with a title, a close button and either a message or an inflated
 * layout. A caller checks shouldShowDialog and then uses one of the show methods. These methods
 * put the content into the fragment arguments, which the framework keeps across recreation. Any
 * dismissal stores false under the package name in a preferences file named after the class, and
 * after that shouldShowDialog returns false.
 */
package org.ixsaro.jandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import org.ixsaro.jandroid.R;

public class WelcomeDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_TEXT = "text";
    private static final String KEY_LAYOUT_ID = "layoutId";
    /**
     * Set only by showDialog; after the system recreates the fragment it is null, so readers fall
     * back to getActivity().
     */
    private Context ctx;

    public static boolean shouldShowDialog(Context context) {

        final String name = WelcomeDialog.class.getName();

        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // Defaults to true: until a dismissal has been recorded, the dialog should be shown.
        return prefs.getBoolean(context.getPackageName(), true);
    }

    private static DialogFragment showDialog(Activity activity, Bundle bundle) {

        final WelcomeDialog welcomeDialog = new WelcomeDialog();
        welcomeDialog.ctx = activity;
        welcomeDialog.setArguments(bundle);
        // The fragment tag combines the activity's simple class name with a suffix, e.g.
        // MainActivity-welcomeDialog.
        welcomeDialog.show(activity.getFragmentManager(), activity.getClass().getSimpleName() + "-welcomeDialog");
        return welcomeDialog;
    }

    public static DialogFragment showMessageDialog(Activity activity, int messageResId) {
        final Bundle bundle = new Bundle();
        // The resource text is stored as a String, so any styling spans in it are lost.
        bundle.putString(KEY_TEXT, activity.getResources().getText(messageResId).toString());
        return showDialog(activity, bundle);
    }

    public static DialogFragment showMessageDialog(Activity activity, String message) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_TEXT, message);
        return showDialog(activity, bundle);
    }

    public static DialogFragment showLayoutDialog(Activity activity, int layoutId) {
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_LAYOUT_ID, layoutId);
        return showDialog(activity, bundle);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.welcome_close, this);
        builder.setTitle(R.string.welcome_title);
        final Bundle args = getArguments();
        final String text = args.getString(KEY_TEXT);
        // Non-blank text takes precedence over a layout id; whitespace-only text counts as absent
        // and falls through to the layout check.
        if (text != null && text.trim().length() > 0) {
            builder.setMessage(text);
        } else if (args.containsKey(KEY_LAYOUT_ID)) {
            int layoutId = args.getInt(KEY_LAYOUT_ID);
            // ctx is not restored when the fragment is recreated
            final LayoutInflater inflater = LayoutInflater.from(ctx != null ? ctx : getActivity());
            final View view = inflater.inflate(layoutId, null);
            builder.setView(view);
        } else {
            throw new IllegalStateException("Bundle has no text nor layoutId.");
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final Context ctx;
        if (this.ctx != null) {
            // The stored context is reduced to its application context; without one the hosting
            // activity is used, and if that is null once detached, the exception below is thrown.
            ctx = this.ctx.getApplicationContext();
        } else {
            ctx = getActivity();
        }
        if (ctx == null) {
            throw new IllegalStateException("Context 'ctx' is null!");
        }
        final String name = WelcomeDialog.class.getName();

        SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);

        final SharedPreferences.Editor ed = prefs.edit();
        // This runs for every dismissal path, whether the close button, back press or touching
        // outside, so the flag is written however the dialog ends.
        ed.putBoolean(ctx.getPackageName(), false);
        ed.apply();

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The close button only dismisses; recording happens in onDismiss.
        dialog.dismiss();
    }
}
