/*
 * Runs a short review flow: ask whether the user likes the app, then either ask for a store
 * recommendation or offer to send feedback by email. onCreateDialog reads the current question
 * from the SharedPreferences file that Recommendator also uses. onClick reports the answer to the
 * EventHandler and saves the next question and a done flag there. It then rebuilds and shows a
 * follow-up AlertDialog in the same fragment, so one visit can pass through two questions.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.ixsaro.jandroid.R;

public class RecommendationDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = "RecommendationDialog";
    /**
     * The default handler discards events, so event() can be called even when no handler was
     * supplied.
     */
    private EventHandler eventHandler = new AbstractEventHandler() {
        @Override
        protected void event(Bundle params) {
        }
    };
    private SharedPreferences sharedPreferences;
    private String email;
    /**
     * Holds the question currently on screen; onClick branches on it and changes it before showing
     * a follow-up dialog.
     */
    private Question question = Question.DO_YOU_LIKE;
    /**
     * Kept from onCreateDialog because onClick needs it to start the mail and store activities.
     */
    private Activity activity;

    public AlertDialog buildDialog() {
        // The generic yes/no buttons set first stay in place for PLEASE_RECOMMEND and FEEDBACK;
        // DO_YOU_LIKE replaces them with its own labels. Only PLEASE_RECOMMEND gets a neutral
        // button, so BUTTON_NEUTRAL can only arrive for that question.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.review_yes, this);
        builder.setNegativeButton(R.string.review_no, this);
        switch (question) {
            case DO_YOU_LIKE:
                builder.setMessage(R.string.review_doYouLike);
                builder.setPositiveButton(R.string.review_likeYes, this);
                builder.setNegativeButton(R.string.review_likeNo, this);
                break;
            case PLEASE_RECOMMEND:
                builder.setMessage(R.string.review_pleaseRecommend);
                builder.setNeutralButton(R.string.review_notNow, this);
                break;
            case FEEDBACK:
                builder.setMessage(R.string.review_pleaseFeedback);
                break;
        }
        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the same file name as Recommendator, so the run counter and the review state share
        // one preferences file.
        sharedPreferences = getActivity().getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        final Bundle args = getArguments();
        // A missing email leaves email null, and then a "no" to DO_YOU_LIKE ends the flow instead
        // of moving on to FEEDBACK.
        this.email = args != null ? args.getString("email") : null;

        final String questionName = sharedPreferences.getString("review_question", Question.DO_YOU_LIKE.name());
        activity = getActivity();
        try {
            // A stored name that matches no constant throws here, and the flow restarts at
            // DO_YOU_LIKE.
            question = Question.valueOf(questionName);
        } catch (IllegalArgumentException e) {
            question = Question.DO_YOU_LIKE;
        }

        return buildDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Question nextQuestion = null;
        boolean done = false;

        // Examples: "yes" to DO_YOU_LIKE saves PLEASE_RECOMMEND with done false and shows the
        // recommend dialog at once. "No" with no email saves nothing new for the question (null is
        // skipped in save), so DO_YOU_LIKE is asked again on a later visit.
        switch (question) {
            case DO_YOU_LIKE:
                // Do you love this app ?
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // yes
                    // ask to please recommend
                    nextQuestion = Question.PLEASE_RECOMMEND;
                } else {
                    // if no
                    if (email != null) {
                        // ask to send feedback
                        nextQuestion = Question.FEEDBACK;
                    }
                }
                event(question, which);
                save(nextQuestion, done);
                break;
            case FEEDBACK:
                // Send feedback
                // exit
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Let the user pick a mail app
                    final ApplicationInfo applicationInfo = activity.getApplicationInfo();
                    int stringId = applicationInfo.labelRes;
                    // An app with no label resource has a literal label instead; if that is empty,
                    // the package name is used in the subject.
                    String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : activity.getString(stringId);
                    if (appName.length() == 0) {
                        appName = activity.getPackageName();
                    }

                    final String subject = activity
                            .getResources()
                            .getString(R.string.review_emailSubject, appName);
                    final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // A mailto URI with ACTION_SENDTO limits the chooser to mail apps and fills in
                    // the recipient.
                    mailIntent.setData(Uri.parse("mailto:" + email));
                    mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No mail app to send feedback", e);
                    }
                }
                // Both answers end the flow. Passing a null question keeps the stored FEEDBACK
                // name and only sets done to true.
                event(question, which);
                save(nextQuestion, true);
                break;
            case PLEASE_RECOMMEND:
                // Please recommend
                // exit
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // Tries the store app's market scheme first; if no app handles it, the
                        // same listing is opened as a web page.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                    done = true;
                    save(nextQuestion, done);
                }
                // ask again next time
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // "Not now" saves PLEASE_RECOMMEND again with done false, so the next visit
                    // opens on this question.
                    done = false;
                    save(question, done);
                }
                // never
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    nextQuestion = null;
                    done = true;
                    save(nextQuestion, done);
                }
                event(question, which);
                break;
        }

        // The current dialog is closed before any follow-up, so at most one of them is on screen.
        dialog.dismiss();

        if (nextQuestion != null) {
            question = nextQuestion;
            // The new AlertDialog keeps this fragment as its listener, and the updated question
            // field sends its click to the right branch.
            buildDialog().show();
        }
    }

    private void save(final Question question, boolean done) {
        Log.d(TAG, "Save question:" + question + " isDone:" + done);
        final SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // The done flag is always written. The question is written only when one is given, so a
        // null question keeps the stored one.
        editor.putBoolean("review_done", done);
        if (question != null) {
            editor.putString("review_question", question.name());
        }
        editor.apply();
    }

    private void event(Question question, int which) {
        final EventHandler.Answer result;
        // Translates the DialogInterface button constants to Answer; any other value is passed on
        // as null.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                result = EventHandler.Answer.POSITIVE;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                result = EventHandler.Answer.NEUTRAL;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                result = EventHandler.Answer.NEGATIVE;
                break;
            default:
                result = null;
        }
        eventHandler.event(question, result);
    }

    //region -------------------------- GETTERS/SETTERS -------------------------------------------

    void setEventHandler(final EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    //endregion -----------------------------------------------------------------------------------

    public enum Question {DO_YOU_LIKE, PLEASE_RECOMMEND, FEEDBACK}

}
