/*
 * Builds the wave-sound screen around one FunctionContainer, whose settings come from the saved
 * state or, on a fresh start, from three default functions combined with MUL. WaveView observes
 * the container and draws it, a FunctionAdapter lists its functions, and two radio buttons switch
 * its combine operator. ModDialog changes functions only through addFunction, updateFunction and
 * removeFunction, and each of these calls update on the container and then refreshes the list
 * rows. The container is started in onResume, stopped in onPause and destroyed in onDestroy. A
 * banner ad is hidden once BillingHelper reports premium, and the options menu mutes all waves or
 * starts purchases.
 */
package org.ixsaro.wavesound;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import org.ixsaro.jandroid.dialogs.WelcomeDialog;
import org.ixsaro.jandroid.dialogs.recommendation.FirebaseEventHandler;
import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate, then read by the menu callbacks and closed in onDestroy, so it
     * must exist before any menu opens.
     */
    private BillingHelper billingHelper;

    private FunctionContainer functionContainer;

    private ListView listView;

    @Override
    @AddTrace(name = "onCreateTrace")
    protected void onCreate(final Bundle savedInstanceState) {
        // Started before any setup and stopped as the last step of onCreate, so the trace covers
        // the whole method.
        final Trace onCreateTrace = FirebasePerformance.startTrace("onCreateTrace");

        super.onCreate(savedInstanceState);

        FunctionContainerSettings settings = null;
        // The key must match the one written in onSaveInstanceState; a missing bundle or missing
        // entry both fall through to the defaults.
        if (savedInstanceState != null) {
            settings = (FunctionContainerSettings) savedInstanceState.getSerializable("settings");
        }
        if (settings == null) {

            // The welcome dialog is only considered on a fresh start, never when settings were
            // restored.
            if (WelcomeDialog.shouldShowDialog(this)) {
                WelcomeDialog.showMessageDialog(this, R.string.welcome);
            }

            // Default setup: a SIN with amplitude -3, a RECT with phase 0.3 and amplitude 3, and
            // an ABS_SIN with amplitude 2, multiplied together.
            settings = new FunctionContainerSettings();
            Function fn;

            fn = new Function(FunctionType.SIN, 300);
            fn.setAmplitude(-3);
            settings.getFunctions().add(fn);

            fn = new Function(FunctionType.RECT, 1);
            fn.setPhase(0.3);
            fn.setAmplitude(3);
            settings.getFunctions().add(fn);

            fn = new Function(FunctionType.ABS_SIN, 2);
            fn.setAmplitude(2);
            settings.getFunctions().add(fn);
            settings.setCombineOperator(FunctionContainer.CombineOperator.MUL);
        }

        // Built before the layout is inflated because WaveView, the adapter and the radio buttons
        // below all read it.
        functionContainer = new FunctionContainer(settings);

        setContentView(R.layout.activity_main);

        final Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setTitleTextColor(Color.WHITE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float xdpi = displayMetrics.xdpi;

        final AdView adView = new AdView(this);

        AdSize size = AdSize.SMART_BANNER;

        // xdpi and ydpi are physical pixels per inch. For example, xdpi 500 gives FULL_BANNER,
        // xdpi 400 with ydpi 450 gives LARGE_BANNER, and xdpi 400 with ydpi 400 keeps
        // SMART_BANNER.
        if (xdpi > 468) {
            size = AdSize.FULL_BANNER;
        } else if (xdpi >= 320 && displayMetrics.ydpi > 440) {
            size = AdSize.LARGE_BANNER;
        }

        Log.i("AD_VIEW", "Screen " + displayMetrics.xdpi + "," +
                displayMetrics.ydpi+ " -> " + size.toString());

        adView.setAdSize(size);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setLayoutParams(params);

        final LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
        adViewLayout.addView(adView, params);
        adView.loadAd(new AdRequest.Builder().build());

        final WaveView wv = findViewById(R.id.waveView);
        // Registering as observer makes container notifications redraw the view, and
        // setFunctionContainer must run before the first onDraw because onDraw dereferences it.
        functionContainer.addObserver(wv);
        wv.setFunctionContainer(functionContainer);

        listView = findViewById(R.id.list);
        listView.setAdapter(new FunctionAdapter(this, functionContainer));

        final RadioButton mul = findViewById(R.id.combilneBtnMul);
        mul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionContainer.setCombineOperator(FunctionContainer.CombineOperator.MUL);
            }
        });
        // The checked state mirrors the current settings, so a restored SUM choice shows as SUM;
        // clicks write the operator straight into the container.
        mul.setChecked(functionContainer.getSettings().getCombineOperator() == FunctionContainer.CombineOperator.MUL);


        final RadioButton sum = findViewById(R.id.combilneBtnSum);
        sum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionContainer.setCombineOperator(FunctionContainer.CombineOperator.SUM);
            }
        });
        sum.setChecked(functionContainer.getSettings().getCombineOperator() == FunctionContainer.CombineOperator.SUM);

        if (billingHelper == null) {
            // The listener may report premium changes at any time, and setupPremium turns each one
            // into a visibility change of the ad area.
            billingHelper = new BillingHelper(this, new BillingHelper.PremiumInAppPurchaseListener() {
                @Override
                public void onChange(boolean hasPremium) {
                    setupPremium(hasPremium);
                }
            });
        }

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final Recommendator recommendator = new Recommendator(this, 3, "feedback@mail.example");
        recommendator.setEventHandler(new FirebaseEventHandler(firebaseAnalytics));
        // The dialog check runs before the run count is incremented, and the count reported as the
        // "runCount" user property already includes this run.
        if (recommendator.shouldShowDialog()) {
            recommendator.showDialog(this);
        }
        recommendator.incRunCount();
        firebaseAnalytics.setUserProperty("runCount", Integer.toString(recommendator.getRunsCount()));

        // Subscribes to the "all" messaging topic; the completion callback only logs.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Subscribed to 'all'";
                        Log.d(MyFirebaseMessagingService.TAG, msg);
                    }
                });

        onCreateTrace.stop();
    }

    private void setupPremium(final boolean hasPremium) {
        // runOnUiThread lets the listener call this from any thread. INVISIBLE keeps the ad area's
        // space in the layout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.adViewLayout).setVisibility(hasPremium ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }


    void removeFunction(final Function function) {
        // Each mutator calls update on the container so observers such as WaveView redraw, then
        // invalidateViews rebuilds the list rows from the changed settings.
        functionContainer.remove(function);
        functionContainer.update();
        listView.invalidateViews();
    }

    void addFunction(final Function function) {
        functionContainer.add(function);
        functionContainer.update();
        listView.invalidateViews();
    }

    void updateFunction(final Function function) {
        // The dialog has already edited the function in place, so only the refresh steps are
        // needed here.
        functionContainer.update();
        listView.invalidateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        if (menu != null) {
            // The minimum-version argument of 1 means any installed Play services counts; any
            // other result disables both purchase items below.
            final boolean isGoogleServicesAvailable =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, 1) == ConnectionResult.SUCCESS;

            final MenuItem action_mute_all = menu.findItem(R.id.action_mute_all);
            // Mute all is enabled only while the container reports at least one wave.
            action_mute_all.setEnabled(functionContainer.anyWaves());

            final MenuItem purchase_premium= menu.findItem(R.id.purchase_premium);
            purchase_premium.setVisible(!billingHelper.hasPremium());
            purchase_premium.setVisible(false);

            if (!isGoogleServicesAvailable) {
                purchase_premium.setEnabled(false);
                final MenuItem purchase_donation = menu.findItem(R.id.purchase_donation1);
                purchase_donation.setEnabled(false);
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == R.id.action_mute_all) {
            boolean changed = false;
            for (Function fn: functionContainer.getSettings().getFunctions()) {
                // Only unmuted functions are flipped, and update runs only if one actually
                // changed, so repeated taps cause no redundant updates.
                if (!fn.isMutted()) {
                    fn.setMutted(true);
                    changed = true;
                }
            }
            if (changed) {
                functionContainer.update();
                findViewById(R.id.list).invalidate();
            }
            return true;
        }

        if (id == R.id.action_add_new) {
            (new ModDialog()).show(getFragmentManager(), "DLG_ADD");
        }

        if (id == R.id.purchase_donation1) {
            billingHelper.makeDonation();
            return true;
        }

        if (id == R.id.purchase_premium) {
            billingHelper.purchasePremium();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start and stop are paired with resume and pause, so the container runs only while the
        // activity is in the foreground.
        functionContainer.start();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole settings object as a Serializable; onCreate reads it back under the
        // same key.
        outState.putSerializable("settings", functionContainer.getSettings());
    }

    @Override
    protected void onPause() {
        super.onPause();
        functionContainer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the container and the billing connection when the activity ends.
        functionContainer.destroy();
        billingHelper.close();
    }
}
