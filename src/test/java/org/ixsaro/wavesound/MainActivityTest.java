/*
 * Drives MainActivity under Robolectric through the default function list, row editing and muting,
 * the combine operator, audio playback and the wave plot, the options menu, billing, ads, the
 * welcome and rating dialogs, state restore and the messaging subscription. Playback is observed
 * through ShadowFloatAudioTrack, whose static fields hold the last track created and the last
 * samples written. That work runs on its own thread, so tests poll with await and then idle the
 * main looper. Each launch goes through start(), which destroys any earlier activity first, and
 * setUp clears the billing and audio statics so nothing carries over from an earlier test.
 */
package org.ixsaro.wavesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The tall screen lets the list lay out all rows, so getChildAt(row) finds a view for each
 * function, up to the four in the add test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
    /**
     * Centre colours of the type icons, compared exactly with the pixel read from each drawable.
     */
    private static final int SIN_BLUE = Color.rgb(33, 150, 243);
    private static final int SAW_ORANGE = Color.rgb(255, 152, 0);
    private static final int RECT_BROWN = Color.rgb(121, 85, 72);
    private static final int MODSIN_TEAL = Color.rgb(0, 150, 136);
    /**
     * Centre colours of the speaker drawable on a row's mute button, for sounding and for muted.
     */
    private static final int SPEAKER_ON = Color.rgb(46, 160, 67);
    private static final int SPEAKER_OFF = Color.rgb(200, 40, 40);

    /**
     * Null before the first start and after a test that destroys the activity itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clears owned purchases and the last track and samples, so a wave written in an earlier
        // test is never taken for one written in this test.
        BillingClient.resetForTest();
        ShadowFloatAudioTrack.lastTrack = null;
        ShadowFloatAudioTrack.lastWritten = null;
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity and cleared the controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The previous activity is destroyed first so its playback thread and dialogs end. Stored
     * preferences are kept, so each call counts as another launch, which the welcome, rating and
     * run-count tests depend on.
     */
    private void start() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s in all, because samples are written from another
     * thread. It then idles the main looper so posted UI work runs, and fails if the condition
     * still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the samples of the first wave written.
     */
    private static float[] awaitWave() throws InterruptedException {
        await(() -> ShadowFloatAudioTrack.lastWritten != null);
        return ShadowFloatAudioTrack.lastWritten;
    }

    /**
     * Waits for an array other than old, compared by identity, so a rebuilt wave is detected even
     * when its values repeat the old ones.
     */
    private static void awaitNewWave(float[] old) throws InterruptedException {
        await(() -> ShadowFloatAudioTrack.lastWritten != null && ShadowFloatAudioTrack.lastWritten != old);
    }

    /**
     * True only while the most recently created track is playing; an older track does not count.
     */
    private static boolean playing() {
        final AudioTrack track = ShadowFloatAudioTrack.lastTrack;
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    /**
     * The child index equals the row's position only while the list is unscrolled, which the tall
     * screen ensures.
     */
    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Assumes the drawable is a BitmapDrawable and reads its middle pixel, where the icon colour
     * is solid.
     */
    private static int centerPixel(Drawable drawable) {
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The line is drawn anti-aliased: a visible pixel of about the line's colour. */
    private static boolean near(int pixel, int color) {
        // Visible means alpha above 64 of 255, and each colour channel must be within 3 of the
        // target.
        return Color.alpha(pixel) > 64 && Math.abs(Color.red(pixel) - Color.red(color)) < 4
                && Math.abs(Color.green(pixel) - Color.green(color)) < 4 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 4;
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the click so the dialog's result is applied before the next assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static SeekBar seekBar(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void startShowsTheDefaultWaveWithMulChecked() {
        start();
        // There are three functions by default; row 0 shows amplitude -3.0 and the multiply
        // operator is checked.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Frequency: 300 Hz", rowText(0, R.id.txtFreq));
        assertEquals("Amplitude: -3.0", rowText(0, R.id.txtAmplitude));
        assertEquals("Frequency: 1 Hz", rowText(1, R.id.txtFreq));
        assertEquals("Phase: 0.3", rowText(1, R.id.txtPhase));
        assertEquals("Amplitude: 3.0", rowText(1, R.id.txtAmplitude));
        assertEquals("Frequency: 2 Hz", rowText(2, R.id.txtFreq));
        assertEquals("Amplitude: 2.0", rowText(2, R.id.txtAmplitude));
        assertTrue(((RadioButton) activity.findViewById(R.id.combilneBtnMul)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.combilneBtnSum)).isChecked());
        assertTrue(activity.getSupportActionBar() != null);
    }

    @Test
    public void welcomeDialogOpensOnTheFirstStartOnly() {
        start();
        // The welcome fragment is found by its tag and shows the welcome string. After the
        // positive button, the second start adds no fragment because the dismissal is stored.
        final DialogFragment welcome = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MainActivity-welcomeDialog");
        final AlertDialog dialog = (AlertDialog) welcome.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.welcome), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("MainActivity-welcomeDialog"));
    }

    @Test
    public void resumePlaysTheWaveScaledToPeakOneAndPauseStopsIt() throws Exception {
        start();
        await(MainActivityTest::playing);
        // The wave holds one second of audio: as many samples as SAMPLE_RATE, scaled so the
        // largest magnitude is 1 within 1e-6. The performance trace logs the length, 48000.
        final float[] samples = ShadowFloatAudioTrack.lastWritten;
        assertEquals(FunctionContainer.SAMPLE_RATE, samples.length);
        float peak = 0;
        for (float v : samples) {
            peak = Math.max(peak, Math.abs(v));
        }
        assertEquals(1f, peak, 1e-6f);
        assertTrue(logged("FirebasePerformance", "trace generateWave"));
        assertTrue(logged("FirebasePerformance", "{length=48000}"));

        // Pause stops the current track; resume builds a new track, a different object, and plays
        // it.
        final AudioTrack track = ShadowFloatAudioTrack.lastTrack;
        controller.pause();
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        controller.resume();
        await(() -> ShadowFloatAudioTrack.lastTrack != track && playing());

        // The play-wave thread count is taken before destroying and compared with one less
        // afterwards, so the check does not depend on how many such threads already exist.
        final long players = playThreads();
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        await(() -> playThreads() == players - 1);
    }

    private static long playThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("play-wave")).count();
    }

    @Test
    public void waveViewPlotsTheCurrentSamples() throws Exception {
        start();
        final float[] samples = awaitWave();
        // Each column's expected point follows the plot's mapping y = mid - 0.9 * mid * sample, so
        // a sample of 1 reaches 90% of the half height. delta is the number of samples per pixel
        // column, for example 48 if 48000 samples span 1000 pixels.
        final WaveView view = activity.findViewById(R.id.waveView);
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        final int color = activity.getColor(R.color.colorPrimary);
        final float mid = view.getHeight() / 2;
        final float delta = (float) samples.length / view.getWidth();
        int checked = 0;
        for (int x = 1; x < view.getWidth() / 2; x++) {
            final float y0 = mid - mid * 0.9f * samples[Math.round((x - 1) * delta)];
            final float y1 = mid - mid * 0.9f * samples[Math.round(x * delta)];
            if (Math.abs(y0 - mid) < 3 || Math.abs(y1 - mid) < 3) {
                continue; // the grey middle line covers it
            }
            boolean drawn = false;
            // The line between two consecutive points may fall in either of two columns, so the
            // span between their heights, plus one pixel on each side, is searched in column x and
            // in column x - 1.
            for (int y = (int) Math.min(y0, y1) - 1; y <= Math.max(y0, y1) + 1; y++) {
                drawn |= near(bitmap.getPixel(x, y), color) || near(bitmap.getPixel(x - 1, y), color);
            }
            assertTrue("column " + x, drawn);
            checked++;
        }
        // Requiring over 30 checked columns keeps the test from passing when almost every column
        // was skipped.
        assertTrue(checked > 30);
    }

    @Test
    public void rowsShowTheTypeIconAndSpeaker() {
        start();
        // Rows 0 to 2 are sine, rectangle and the modulated sine; index 1 of the compound
        // drawables is the top one, the speaker icon.
        final int[] icons = {SIN_BLUE, RECT_BROWN, MODSIN_TEAL};
        for (int row = 0; row < icons.length; row++) {
            final View view = list().getChildAt(row);
            assertEquals(icons[row], centerPixel(((ImageView) view.findViewById(R.id.ftype)).getDrawable()));
            final Button mute = view.findViewById(R.id.buttonMute);
            assertEquals("Mute", mute.getText().toString());
            assertEquals(SPEAKER_ON, centerPixel(mute.getCompoundDrawables()[1]));
        }
        // A zero phase is shown as plain 0.
        assertEquals("Phase: 0", rowText(0, R.id.txtPhase));

        // invalidateViews rebinds every row, and the first function must still have one observer
        // afterwards, so rebinding a row does not register another observer each time. The
        // function list is read from the saved state under settings.
        list().invalidateViews();
        idle();
        final Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(1, ((FunctionContainerSettings) state.getSerializable("settings")).getFunctions().get(0).countObservers());
    }

    @Test
    public void muteButtonFlipsTheRowAndRebuildsTheWave() throws Exception {
        start();
        final float[] before = awaitWave();
        final Button mute = list().getChildAt(0).findViewById(R.id.buttonMute);
        // Muting flips the label and icon and rebuilds the wave from the remaining two functions.
        mute.performClick();
        assertEquals("Unmute", mute.getText().toString());
        assertEquals(SPEAKER_OFF, centerPixel(mute.getCompoundDrawables()[1]));
        awaitNewWave(before);
        // Without the 300 Hz sine the product of the rectangle and |sine| is never negative.
        for (float v : ShadowFloatAudioTrack.lastWritten) {
            assertTrue(v >= 0);
        }

        final float[] muted = ShadowFloatAudioTrack.lastWritten;
        // Unmuting restores the label and rebuilds the wave again.
        mute.performClick();
        assertEquals("Mute", mute.getText().toString());
        awaitNewWave(muted);
    }

    @Test
    public void tappingARowEditsUpdatesCancelsOrRemovesIt() throws Exception {
        start();
        final float[] before = awaitWave();
        // The edit dialog is prefilled from row 1. Amplitude is progress minus 10, so 3.0 is 13,
        // and phase is progress divided by 100, so 0.3 is 30.
        list().getChildAt(1).performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(((ToggleButton) dialog.findViewById(R.id.imageButtonRect)).isChecked());
        assertFalse(((ToggleButton) dialog.findViewById(R.id.imageButtonSin)).isChecked());
        assertEquals("1", ((EditText) dialog.findViewById(R.id.editTextFreq)).getText().toString());
        assertEquals(13, seekBar(dialog, R.id.editAmpl).getProgress());
        assertEquals(30, seekBar(dialog, R.id.editPhase).getProgress());

        // The type toggles act as one group: checking saw unchecks rectangle.
        dialog.findViewById(R.id.imageButtonSaw).performClick();
        assertFalse(((ToggleButton) dialog.findViewById(R.id.imageButtonRect)).isChecked());
        ((EditText) dialog.findViewById(R.id.editTextFreq)).setText("5");
        // Progress 4 gives amplitude -6, and progress 314, a phase of 3.14, is shown as the pi
        // sign.
        seekBar(dialog, R.id.editAmpl).setProgress(4);
        seekBar(dialog, R.id.editPhase).setProgress(314);
        assertEquals("-6", ((TextView) dialog.findViewById(R.id.modalDisAmpl)).getText().toString());
        assertEquals("\u03C0", ((TextView) dialog.findViewById(R.id.modalDisPhase)).getText().toString());
        // Confirming updates row 1's texts and icon and rebuilds the wave.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Frequency: 5 Hz", rowText(1, R.id.txtFreq));
        assertEquals("Phase: \u03C0", rowText(1, R.id.txtPhase));
        assertEquals("Amplitude: -6.0", rowText(1, R.id.txtAmplitude));
        assertEquals(SAW_ORANGE, centerPixel(((ImageView) list().getChildAt(1).findViewById(R.id.ftype)).getDrawable()));
        awaitNewWave(before);

        list().getChildAt(1).performClick();
        dialog = latestDialog();
        // Progress 29 is shown as 0.29, and reopening the dialog restores the stored 29.
        seekBar(dialog, R.id.editPhase).setProgress(29);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Phase: 0.29", rowText(1, R.id.txtPhase));

        list().getChildAt(1).performClick();
        dialog = latestDialog();
        assertEquals(29, seekBar(dialog, R.id.editPhase).getProgress());
        ((EditText) dialog.findViewById(R.id.editTextFreq)).setText("9");
        // Cancelling discards the frequency that was typed.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Frequency: 5 Hz", rowText(1, R.id.txtFreq));

        list().getChildAt(1).performClick();
        // The neutral button removes the function, and the rows below move up, so row 1 now shows
        // the former 2 Hz row.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Frequency: 2 Hz", rowText(1, R.id.txtFreq));
    }

    @Test
    public void menuAddOpensTheEmptyDialogAndAddsAFunction() throws Exception {
        start();
        final float[] before = awaitWave();
        // A new function starts as a 2000 Hz sine with progress 20 (amplitude 10), phase 0 and no
        // remove button.
        shadowOf(activity).clickMenuItem(R.id.action_add_new);
        final AlertDialog dialog = latestDialog();
        assertTrue(((ToggleButton) dialog.findViewById(R.id.imageButtonSin)).isChecked());
        assertEquals("2000", ((EditText) dialog.findViewById(R.id.editTextFreq)).getText().toString());
        assertEquals(20, seekBar(dialog, R.id.editAmpl).getProgress());
        assertEquals(0, seekBar(dialog, R.id.editPhase).getProgress());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ((EditText) dialog.findViewById(R.id.editTextFreq)).setText("");
        // An empty frequency is refused with a toast and nothing is added.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.freqInvalid), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_add_new);
        // Confirming the defaults appends a fourth row.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(4, list().getAdapter().getCount());
        assertEquals("Frequency: 2000 Hz", rowText(3, R.id.txtFreq));
        assertEquals("Amplitude: 10.0", rowText(3, R.id.txtAmplitude));
        assertEquals(SIN_BLUE, centerPixel(((ImageView) list().getChildAt(3).findViewById(R.id.ftype)).getDrawable()));
        awaitNewWave(before);
    }

    @Test
    public void radioButtonsSwitchTheCombineOperator() throws Exception {
        start();
        // At 0.45 s the rectangle is 0 and |sin(2 Hz)| is not: the product is 0, the sum is not.
        final int at = (int) (0.45 * FunctionContainer.SAMPLE_RATE);
        final float[] mul = awaitWave();
        // The product is exactly 0 there, with no tolerance.
        assertEquals(0f, mul[at], 0f);
        // Switching to sum rebuilds the wave with a clearly nonzero sample at that index, and
        // switching back to multiply returns it to 0.
        activity.findViewById(R.id.combilneBtnSum).performClick();
        awaitNewWave(mul);
        final float[] sum = ShadowFloatAudioTrack.lastWritten;
        assertTrue(Math.abs(sum[at]) > 0.1f);

        activity.findViewById(R.id.combilneBtnMul).performClick();
        awaitNewWave(sum);
        assertEquals(0f, ShadowFloatAudioTrack.lastWritten[at], 0f);
    }

    @Test
    public void menuMuteAllMutesEveryFunctionAndStopsTheSound() throws Exception {
        start();
        await(MainActivityTest::playing);
        // Muting all marks every row Unmute, and with nothing left to sound, playback stops.
        shadowOf(activity).clickMenuItem(R.id.action_mute_all);
        for (int row = 0; row < 3; row++) {
            assertEquals("Unmute", rowText(row, R.id.buttonMute));
        }
        await(() -> !playing());
    }

    @Test
    public void menuStateFollowsWavesAndPlayServices() {
        start();
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A PopupMenu supplies a Menu to fill. Both callbacks are called as the framework calls
        // them before showing the options panel, and item state is read afterwards.
        Menu menu = new PopupMenu(activity, toolbar).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        // Mute-all is enabled while some function sounds; premium stays hidden, and the donation
        // is disabled while Google Play services is not installed.
        assertTrue(menu.findItem(R.id.action_mute_all).isEnabled());
        assertFalse(menu.findItem(R.id.purchase_premium).isVisible());
        assertFalse(menu.findItem(R.id.purchase_donation1).isEnabled());

        // Installing a package under the Play services name, with its own ApplicationInfo, is
        // enough to enable the donation item; muting everything then disables mute-all.
        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = 1;
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        shadowOf(activity).clickMenuItem(R.id.action_mute_all);
        menu = new PopupMenu(activity, toolbar).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertFalse(menu.findItem(R.id.action_mute_all).isEnabled());
        assertFalse(menu.findItem(R.id.purchase_premium).isVisible());
        assertTrue(menu.findItem(R.id.purchase_donation1).isEnabled());
    }

    @Test
    public void donationIsUnpaidUntilOwnedThenConsumedAndThanked() {
        start();
        // The first purchase attempt ends in USER_CANCELED, which is logged, and shows no toast.
        shadowOf(activity).clickMenuItem(R.id.purchase_donation1);
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(logged(BillingHelper.TAG, "onPurchasesUpdated(" + BillingClient.BillingResponse.USER_CANCELED));

        // Once the donation product is owned, the same click completes with OK and a thank-you
        // toast.
        BillingClient.ownForTest(new Purchase("donation_1usd", BillingClient.SkuType.INAPP));
        shadowOf(activity).clickMenuItem(R.id.purchase_donation1);
        idle();
        assertEquals(activity.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertTrue(logged(BillingHelper.TAG, "Result:" + BillingClient.BillingResponse.OK));
    }

    @Test
    public void ownedPremiumHidesTheAdArea() {
        // An owned premium subscription at launch makes the ad area invisible; without it the area
        // is visible again.
        BillingClient.ownForTest(new Purchase("premium_1w", BillingClient.SkuType.SUBS));
        start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());

        BillingClient.resetForTest();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());
    }

    @Test
    public void adAreaHoldsOneLoadedBannerSizedByDensity() {
        start();
        LinearLayout ads = activity.findViewById(R.id.adViewLayout);
        // At the default density, one smart banner fills the width and is 50 pixels high.
        assertEquals(1, ads.getChildCount());
        assertEquals(ads.getWidth(), ads.getChildAt(0).getWidth());
        assertEquals(50, ads.getChildAt(0).getHeight());
        assertTrue(logged("AdView", "ad loaded: SMART_BANNER"));

        // At xxxhdpi, density 4, the full banner's 468 by 60 dp becomes 1872 by 240 pixels.
        RuntimeEnvironment.setQualifiers("+xxxhdpi");
        start();
        ads = activity.findViewById(R.id.adViewLayout);
        final AdView ad = (AdView) ads.getChildAt(0);
        assertEquals(468 * 4, ad.getWidth());
        assertEquals(60 * 4, ad.getHeight());
        assertTrue(logged("AdView", "ad loaded: FULL_BANNER"));
    }

    /**
     * There is no rating dialog after two launches and one after the third, tagged
     * MainActivity-review.
     */
    private DialogFragment startThreeTimes() {
        start();
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("MainActivity-review"));
        start();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("MainActivity-review");
    }

    @Test
    public void ratingOnTheThirdStartLeadsALikingUserToTheStore() {
        final AlertDialog dialog = (AlertDialog) startThreeTimes().getDialog();
        assertEquals(activity.getString(R.string.review_doYouLike), message(dialog));
        // Yes leads to the recommend question, and its yes opens the store page for the package,
        // marks the review done and logs an analytics event for each answer.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        final AlertDialog recommend = latestDialog();
        assertEquals(activity.getString(R.string.review_pleaseRecommend), message(recommend));
        click(recommend, DialogInterface.BUTTON_POSITIVE);
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.ixsaro.wavesound", store.getDataString());
        assertTrue(activity.getSharedPreferences(Recommendator.class.getName(), 0).getBoolean("review_done", false));
        assertTrue(logged("FirebaseAnalytics", "event ReviewDialog"));
        assertTrue(logged("FirebaseAnalytics", "question_and_answer=DO_YOU_LIKE_POSITIVE"));
        assertTrue(logged("FirebaseAnalytics", "question_and_answer=PLEASE_RECOMMEND_POSITIVE"));
    }

    @Test
    public void ratingLeadsADislikingUserToFeedbackMail() {
        // No leads to the feedback question, and its yes starts a SENDTO mail intent to the
        // feedback address with a subject naming the app.
        click((AlertDialog) startThreeTimes().getDialog(), DialogInterface.BUTTON_NEGATIVE);
        final AlertDialog feedback = latestDialog();
        assertEquals(activity.getString(R.string.review_pleaseFeedback), message(feedback));
        click(feedback, DialogInterface.BUTTON_POSITIVE);
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Feedback on Wave Sound", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(logged("FirebaseAnalytics", "question_and_answer=DO_YOU_LIKE_NEGATIVE"));
        assertTrue(logged("FirebaseAnalytics", "question_and_answer=FEEDBACK_POSITIVE"));
    }

    @Test
    public void functionsSurviveRecreation() {
        start();
        // The sum operator and row 2's muting must both come back after recreate, along with each
        // row's values.
        activity.findViewById(R.id.combilneBtnSum).performClick();
        list().getChildAt(2).findViewById(R.id.buttonMute).performClick();
        controller.recreate();
        activity = controller.get();
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Frequency: 1 Hz", rowText(1, R.id.txtFreq));
        assertEquals("Phase: 0.3", rowText(1, R.id.txtPhase));
        assertEquals("Amplitude: 2.0", rowText(2, R.id.txtAmplitude));
        assertEquals("Unmute", rowText(2, R.id.buttonMute));
        assertTrue(((RadioButton) activity.findViewById(R.id.combilneBtnSum)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.combilneBtnMul)).isChecked());
    }

    @Test
    public void startSubscribesToAllAndReportsTheRunCount() {
        start();
        // A start subscribes to the all topic and logs it under the messaging service's tag; the
        // runCount user property is 1 on the first start and 2 on the second.
        assertTrue(logged("FirebaseMessaging", "subscribed to topic all"));
        assertTrue(logged(MyFirebaseMessagingService.TAG, "Subscribed to 'all'"));
        assertTrue(logged("FirebaseAnalytics", "userProperty runCount=1"));
        start();
        assertTrue(logged("FirebaseAnalytics", "userProperty runCount=2"));
    }
}
