/*
 * Counts app runs in a private preferences file, keyed by package name, and decides when to show
 * the review dialog. The caller increments the count with incRunCount and checks shouldShowDialog,
 * then calls showDialog. showDialog builds a RecommendationDialog with the feedback email and the
 * event handler. The dialog reads and writes its own state in the same file.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Recommendator {
    private final Context context;
    private final int showAfterRuns;
    private final String packageName;
    private final String feedbackEmail;
    private EventHandler eventHandler;

    /**
     * The package name is read once here and used as the key of the run counter.
     */
    public Recommendator(final Context context, int showAfterRuns, final String feedbackEmail) {
        this.context = context;
        this.showAfterRuns = showAfterRuns;
        this.packageName = context.getPackageName();
        this.feedbackEmail = feedbackEmail;
    }

    public boolean shouldShowDialog() {
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        int counter = sharedPreferences.getInt(packageName, 0);
        // True only when the next run reaches the threshold exactly. With showAfterRuns 5, a
        // stored count of 4 gives true; counts of 3 or 6 give false, so once passed it stays false
        // until resetRunCount.
        return counter + 1 == showAfterRuns;
    }

    public int getRunsCount() {
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(packageName, 0);
    }

    public void incRunCount() {
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        // A missing key counts as 0, so the first call stores 1.
        int counter = sharedPreferences.getInt(packageName, 0) + 1;
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(packageName, counter);
        editor.apply();
    }

    public void resetRunCount() {
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(packageName, 0);
        editor.apply();
    }

    public DialogFragment showDialog(final Activity activity) {
        final RecommendationDialog dialog = new RecommendationDialog();
        // An address of three characters or fewer is treated as absent, and the dialog then skips
        // the feedback question.
        final String email = this.feedbackEmail != null && this.feedbackEmail.length() > 3 ? this.feedbackEmail : null;

        final Bundle args = new Bundle();
        if (email != null) {
            args.putCharSequence("email", email);
        }
        dialog.setArguments(args);
        // Without a handler, the dialog keeps its built-in handler that discards events.
        if (this.eventHandler != null) {
            dialog.setEventHandler(this.eventHandler);
        }
        // The tag is taken from the activity's class name, so each activity shows the dialog under
        // its own tag.
        dialog.show(activity.getFragmentManager(), activity.getClass().getSimpleName() + "-review");
        return dialog;
    }

    //region -------------------------- GETTERS/SETTERS -------------------------------------------

    public void setEventHandler(final EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    //endregion -----------------------------------------------------------------------------------

}
