/*
 * Runs the library's helpers under Robolectric against a plain Activity that setUp builds and
 * resumes fresh for each test. It covers share links and intents, the what's-new and welcome
 * dialogs, the run counter, local service binding, permission requests, quiet sleeping and the
 * recommendation flow. Dialogs are shown through posted work, so the helpers idle the main looper
 * before reading ShadowDialog's latest dialog. Stored state is seeded and cleared through the
 * SharedPreferences file named after each helper's class, the same file the helper reads, so a
 * test can start the code at a chosen point.
 */
package org.ixsaro.jandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixsaro.jandroid.dialogs.ShareThisAppBuilder;
import org.ixsaro.jandroid.dialogs.WelcomeDialog;
import org.ixsaro.jandroid.dialogs.WhatsNew;
import org.ixsaro.jandroid.dialogs.recommendation.AbstractEventHandler;
import org.ixsaro.jandroid.dialogs.recommendation.RecommendationDialog;
import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;
import org.ixsaro.jandroid.utils.LocalBinder;
import org.ixsaro.jandroid.utils.LocalServiceConnection;
import org.ixsaro.jandroid.utils.LocalServiceConnectionBuilder;
import org.ixsaro.jandroid.utils.PermsHelper;
import org.ixsaro.jandroid.utils.ThreadQuietly;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library's calls, made as a calling app makes them, on a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Bare store link for the package; appLink and the share text either equal it or extend it
     * with an encoded referrer parameter.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=org.ixsaro.wavesound";
    /**
     * Set in setUp for each test; the controller is kept so a test can change the window focus
     * after setup.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs can be attached
        // to a visible window.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock; work posted with a
     * delay needs idleFor, as the what's-new test shows.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because the dialogs are created by posted work; the cast assumes the latest
     * dialog is an AlertDialog, and the result is null if no dialog was shown.
     */
    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the standard message view, so it only works for dialogs built with a message rather
     * than a custom view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the private preferences file named after the owner class's full name, which is the
     * file the helpers keep their state in.
     */
    private SharedPreferences prefs(Class<?> owner) {
        return activity.getSharedPreferences(owner.getName(), Context.MODE_PRIVATE);
    }

    @Test
    public void shareBuildsTextWithStoreLinkAndFiresAChooser() {
        // The campaign is trimmed, inner white space becomes an underscore and the result is
        // URL-encoded as the value of referrer, so " share menu " gives
        // referrer=utm_source%3Dshare_menu, %3D being the encoded '='.
        assertEquals(STORE + "&referrer=utm_source%3Dshare_menu", ShareThisAppBuilder.appLink(activity, " share menu "));
        // A blank or null campaign adds no referrer at all.
        assertEquals(STORE, ShareThisAppBuilder.appLink(activity, "  "));
        assertEquals(STORE, ShareThisAppBuilder.appLink(activity, null));

        // The builder's text comes first, then a newline and the app link with the app-menu
        // campaign.
        final Intent share = ShareThisAppBuilder.newBuilder(activity, "Try it")
                .appendAppLink(ShareThisAppBuilder.CAMPAIGN_SOURCE_APP_MENU).createIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try it\n" + STORE + "&referrer=utm_source%3Dshare_app_menu", share.getStringExtra(Intent.EXTRA_TEXT));
        // With no subject set, the subject is the application's label.
        assertEquals("Wave Sound", share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());

        // createIntentAndFire wraps the send intent in a chooser and starts it; enableFirebase
        // also logs a share_with_friends analytics event, seen here in the log under the
        // FirebaseAnalytics tag.
        ShareThisAppBuilder.newBuilder(activity, "Try it").enableFirebase().createIntentAndFire();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the send intent in EXTRA_INTENT; its text is only the builder text
        // because no app link was appended.
        assertEquals("Try it", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("share_with_friends")));
    }

    @Test
    public void shareSubjectAndCampaignRules() {
        // Encoding example: '&' becomes %26, the space becomes '_' before encoding, and the
        // non-ASCII letter is written as its two UTF-8 bytes %C3%A9.
        assertEquals(STORE + "&referrer=utm_source%3Da%26b_c%C3%A9", ShareThisAppBuilder.appLink(activity, "a&b c\u00e9"));
        // An explicit subject replaces the label.
        assertEquals("Mine", ShareThisAppBuilder.newBuilder(activity, "x").subject("Mine").createIntent()
                .getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        // Changing the Application class name leaves the subject as it was: it follows the label,
        // not the class name.
        activity.getApplicationInfo().name = "org.ixsaro.wavesound.App";
        assertEquals("Wave Sound", ShareThisAppBuilder.newBuilder(activity, "x").createIntent()
                .getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        // With labelRes cleared there is no label to use, and the intent then carries no subject
        // extra rather than an empty one.
        activity.getApplicationInfo().labelRes = 0;
        assertFalse(ShareThisAppBuilder.newBuilder(activity, "x").createIntent().hasExtra(Intent.EXTRA_SUBJECT));
        // Without enableFirebase, firing the chooser logs no analytics event.
        ShareThisAppBuilder.newBuilder(activity, "x").createIntentAndFire();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    /**
     * Collects the row texts of the latest dialog, assuming its content view is the container
     * whose direct children are the item rows.
     */
    private List<String> whatsNewItems() {
        final ViewGroup root = (ViewGroup) shadowOf(latestDialog()).getView();
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            items.add(((TextView) root.getChildAt(i).findViewById(R.id.whatsnew_item_text)).getText().toString());
        }
        return items;
    }

    @Test
    public void whatsNewListsTheStepsSinceTheStoredVersionOnce() {
        controller.windowFocusChanged(true);
        // Installed version 3 against stored version 1: the items after version 1, for versions 2
        // and 3, are listed, and the item for version 1 is not.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;
        prefs(WhatsNew.class).edit().putInt(activity.getPackageName(), 1).commit();
        final WhatsNew whatsNew = new WhatsNew(activity, org.ixsaro.wavesound.R.xml.whatsnew_test);
        // showIfShould answers true at once but shows the dialog after a delay, so no dialog
        // exists until the clock is advanced by a second.
        assertTrue(whatsNew.showIfShould());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("two", "three"), whatsNewItems());
        // Showing stores the current version, so the same instance and a fresh one both find
        // nothing new.
        assertFalse(whatsNew.showIfShould());
        assertFalse(new WhatsNew(activity, org.ixsaro.wavesound.R.xml.whatsnew_test).shouldShow());

        // With no stored version, as on a first run, nothing is shown by default.
        prefs(WhatsNew.class).edit().clear().commit();
        assertFalse(new WhatsNew(activity, org.ixsaro.wavesound.R.xml.whatsnew_test).shouldShow());
        // Cleared again so the next instance also starts with no stored version.
        prefs(WhatsNew.class).edit().clear().commit();
        // showOnFirstRun makes a first run list every item from the first version on. The builder
        // callback can change the dialog before it is shown, here its title.
        final WhatsNew firstRun = new WhatsNew(activity, org.ixsaro.wavesound.R.xml.whatsnew_test).showOnFirstRun();
        assertTrue(firstRun.showIfShould(builder -> builder.setTitle("New")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("one", "two", "three"), whatsNewItems());
        assertEquals("New", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void welcomeDialogShowsMessageOrLayoutUntilDismissed() {
        // True while no dismissal is stored; the fragment's dialog exists only after the looper
        // has run the fragment transaction.
        assertTrue(WelcomeDialog.shouldShowDialog(activity));
        DialogFragment fragment = WelcomeDialog.showMessageDialog(activity, "Hello");
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Hello", message(dialog));
        // Pressing the positive button stores the dismissal, so the dialog is not offered again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(WelcomeDialog.shouldShowDialog(activity));

        prefs(WelcomeDialog.class).edit().clear().commit();
        // Any layout serves; the row layout is used because it holds a known TextView to look for.
        fragment = WelcomeDialog.showLayoutDialog(activity, R.layout.whatsnew_row);
        idle();
        dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.whatsnew_item_text) instanceof TextView);
        // Cancelling counts as a dismissal just as the positive button does.
        dialog.cancel();
        idle();
        assertFalse(WelcomeDialog.shouldShowDialog(activity));
    }

    @Test
    public void runCountAddsOneLaunchPerProcess() {
        // RunCount keeps its count in the file named RunCount under the package name. Seeded with
        // 4, the first getInstance raises it to 5, and a second call in the same process neither
        // raises it again nor writes 6.
        final SharedPreferences prefs = activity.getSharedPreferences("RunCount", Context.MODE_PRIVATE);
        prefs.edit().putInt(activity.getPackageName(), 4).commit();
        assertEquals(5, RunCount.getInstance(activity).getRunCount());
        assertEquals(5, RunCount.getInstance(activity).getRunCount());
        assertEquals(5, prefs.getInt(activity.getPackageName(), 0));
    }

    /**
     * Service whose binder wraps the service object itself, so a client in the same process gets
     * the instance directly.
     */
    public static class LocalService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return new LocalBinder<>(this);
        }
    }

    @Test
    public void localServiceConnectionBindsUsesAndUnbinds() {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalService service = Robolectric.setupService(LocalService.class);
        final ComponentName name = new ComponentName(app, LocalService.class);
        // Robolectric does not start services on bind; this tells the shadow application which
        // binder to hand to any connection bound to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        final List<LocalService> bound = new ArrayList<>();
        // A one-element array so the lambda can set the flag.
        final boolean[] disconnected = {false};
        final LocalServiceConnectionBuilder<LocalService> builder = new LocalServiceConnectionBuilder<>(app, LocalService.class)
                .addOnBindListener(bound::add)
                .addOnDisconnectListener(() -> disconnected[0] = true);

        // buildAndBind creates a connection carrying the builder's listeners and binds it. The
        // connected callback runs from the looper, so the test idles before checking that each
        // bind listener got the service.
        final LocalServiceConnection<LocalService> connection = builder.buildAndBind();
        idle();
        assertEquals(List.of(service), bound);
        assertSame(service, connection.getService());
        // While bound, doIfBound runs the action with the service and returns true; here the
        // action adds the service a second time.
        assertTrue(connection.doIfBound(bound::add));
        assertEquals(2, bound.size());
        // The second unbind finds the connection already unbound and does nothing, so exactly one
        // unbind is recorded and the action after it never runs.
        connection.unbindService();
        connection.unbindIfBound();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(connection.doIfBound(s -> fail()));

        // The builder can be reused: it builds a new connection with the same listeners.
        final LocalServiceConnection<LocalService> second = builder.buildAndBind();
        idle();
        // Calling onServiceDisconnected directly, as the system does when the service's process
        // dies, notifies the disconnect listeners and clears the service and the bound flag.
        second.onServiceDisconnected(name);
        assertTrue(disconnected[0]);
        assertNull(second.getService());
        assertFalse(second.isBound());
    }

    @Test
    public void permsHelperRequestsOnlyTheMissingPermissions() {
        final String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Only CAMERA is granted, so RECORD_AUDIO is the one missing permission, and the request
        // asks for just that one under the given request code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final String[] missing = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(missing, PermsHelper.missingPermissionsOf(activity, perms));
        assertArrayEquals(missing, PermsHelper.requestMissingPermissionsOf(activity, 7, perms));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(missing, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With every permission granted an empty array comes back and no request is made, so the
        // last request still carries code 7.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, PermsHelper.requestMissingPermissionsOf(activity, 8, perms).length);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void sleepQuietlySleepsAndEndsQuietlyOnInterrupt() {
        long start = System.nanoTime();
        // 30 ms is 30,000,000 ns; the sleep lasts at least that long.
        ThreadQuietly.sleepQuietly(30);
        assertTrue(System.nanoTime() - start >= 30_000_000L);

        // With the interrupt flag already set, Thread.sleep throws at once. sleepQuietly swallows
        // the exception and returns well before 10 s, and the flag, cleared by the throw, is left
        // cleared.
        Thread.currentThread().interrupt();
        start = System.nanoTime();
        ThreadQuietly.sleepQuietly(10_000);
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertFalse(Thread.interrupted());
    }

    @Test
    public void recommendatorIsDueOnlyOnTheRunBeforeTheThreshold() {
        // With threshold 3, the check before each increment sees counts 0, 1, 2 and 3, and only
        // count 2, one below the threshold, is due, so the dialog comes on the third run.
        final Recommendator recommendator = new Recommendator(activity, 3, "me@mail.example");
        final List<Boolean> due = new ArrayList<>();
        for (int run = 0; run < 4; run++) {
            due.add(recommendator.shouldShowDialog());
            recommendator.incRunCount();
        }
        assertEquals(List.of(false, false, true, false), due);
        assertEquals(4, recommendator.getRunsCount());
        // resetRunCount sets the stored count back to 0, and a threshold of 0 is not due at count
        // 0.
        recommendator.resetRunCount();
        assertEquals(0, recommendator.getRunsCount());
        assertFalse(new Recommendator(activity, 0, null).shouldShowDialog());
    }

    @Test
    public void tooShortFeedbackAddressEndsTheFlowAtNo() {
        final List<String> events = new ArrayList<>();
        // With this address there is no feedback step. Answering no to the first question ends the
        // flow without a new dialog, and the handler sees a single event, with question and answer
        // joined by '_'.
        final Recommendator recommendator = new Recommendator(activity, 1, "a@b");
        recommendator.setEventHandler((question, answer) -> events.add(question + "_" + answer));
        recommendator.showDialog(activity);
        final AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(List.of("DO_YOU_LIKE_NEGATIVE"), events);
    }

    @Test
    public void recommendationDialogResumesAtTheStoredStep() {
        final SharedPreferences prefs = prefs(Recommendator.class);
        // The step reached is kept under review_question by question name, and showDialog starts
        // at the stored step.
        prefs.edit().putString("review_question", "PLEASE_RECOMMEND").commit();
        new Recommendator(activity, 1, null).showDialog(activity);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.review_pleaseRecommend), message(dialog));
        // The neutral button leaves the stored step in place and writes review_done as false. The
        // default of true in the read shows that the key was written, not just absent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("PLEASE_RECOMMEND", prefs.getString("review_question", null));
        assertFalse(prefs.getBoolean("review_done", true));

        // An unknown step name falls back to the first question.
        prefs.edit().putString("review_question", "NO_SUCH_STEP").commit();
        new Recommendator(activity, 1, null).showDialog(activity);
        assertEquals(activity.getString(R.string.review_doYouLike), message(latestDialog()));
    }

    @Test
    public void feedbackWithoutAMailAppStillEndsTheFlow() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // mail intent fails; the flow must still be marked done.
        shadowOf(activity.getApplication()).checkActivities(true);
        prefs(Recommendator.class).edit().putString("review_question", "FEEDBACK").commit();
        new Recommendator(activity, 1, "me@mail.example").showDialog(activity);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs(Recommendator.class).getBoolean("review_done", false));
    }

    @Test
    public void eventHandlerFlattensANullAnswerToNone() {
        // An anonymous handler captures the Bundle that event(question, answer) builds. A null
        // answer becomes NONE, and question_and_answer joins the two names with '_'.
        final Bundle[] sent = new Bundle[1];
        new AbstractEventHandler() {
            @Override
            protected void event(Bundle params) {
                sent[0] = params;
            }
        }.event(RecommendationDialog.Question.FEEDBACK, null);
        assertEquals("FEEDBACK", sent[0].getString("question"));
        assertEquals("NONE", sent[0].getString("answer"));
        assertEquals("FEEDBACK_NONE", sent[0].getString("question_and_answer"));
    }
}
