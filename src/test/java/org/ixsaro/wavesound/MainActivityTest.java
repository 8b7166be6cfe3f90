package org.ixsaro.wavesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        BillingClient.resetForTest();
        ShadowFloatAudioTrack.lastTrack = null;
        ShadowFloatAudioTrack.lastWritten = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheDefaultWaveWithMulChecked() {
        start();
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Frequency: 300 Hz", rowText(0, R.id.txtFreq));
        assertEquals("Amplitude: -3.0", rowText(0, R.id.txtAmplitude));
        assertEquals("Frequency: 1 Hz", rowText(1, R.id.txtFreq));
        assertEquals("Phase: 0.3", rowText(1, R.id.txtPhase));
        assertEquals("Amplitude: 3.0", rowText(1, R.id.txtAmplitude));
        assertEquals("Frequency: 2 Hz", rowText(2, R.id.txtFreq));
        assertEquals("Amplitude: 2.0", rowText(2, R.id.txtAmplitude));
        assertTrue(((RadioButton) activity.findViewById(R.id.combilneBtnMul)).isChecked());
        assertTrue(activity.getSupportActionBar() != null);
    }
}
