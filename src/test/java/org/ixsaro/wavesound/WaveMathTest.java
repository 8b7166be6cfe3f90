/*
 * Checks the wave math: the periodic base shapes, gcd and lcm, the phase label, a single
 * Function's value, and the loop FunctionContainer builds from several functions. The container
 * test triggers a regeneration and catches the float samples sent to observers through generate.
 * assertCombined then recomputes them at 48000 samples per second from the same settings.
 */
package org.ixsaro.wavesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WaveMathTest {

    @Test
    public void baseShapesRepeatEveryCycle() {
        // Arguments are in cycles: at 1.25 the saw gives the fraction 0.25, as it does a quarter
        // cycle in.
        assertEquals(0.25, FunctionType.SAW.baseValue(1.25), 1e-12);
        assertEquals(1, FunctionType.SIN.baseValue(0.25), 1e-12);
        assertEquals(-1, FunctionType.SIN.baseValue(1.75), 1e-12);
        assertEquals(1, FunctionType.ABS_SIN.baseValue(0.75), 1e-12);
        // The triangle peaks at 1 at half a cycle and gives 0.5 at both quarter points, here 1.25
        // and 0.75.
        assertEquals(0.5, FunctionType.TRIANGLE.baseValue(1.25), 1e-12);
        assertEquals(1, FunctionType.TRIANGLE.baseValue(0.5), 1e-12);
        assertEquals(0.5, FunctionType.TRIANGLE.baseValue(0.75), 1e-12);
        // The rectangle is exactly 1 in the first half cycle and 0 in the second, and -0.25 wraps
        // to 0.75.
        assertEquals(1, FunctionType.RECT.baseValue(0.25), 0);
        assertEquals(0, FunctionType.RECT.baseValue(0.75), 0);
        assertEquals(0, FunctionType.RECT.baseValue(-0.25), 0);
    }

    @Test
    public void gcdAndLcm() {
        assertEquals(6, Numbers.gcd(12, 18));
        assertEquals(5, Numbers.gcd(5, 0));
        assertEquals(220, Numbers.gcd(new long[] {440, 660, 1100}));
        assertEquals(12, Numbers.lcm(4, 6));
        assertEquals(60, Numbers.lcm(new long[] {4, 6, 10}));
    }

    @Test
    public void phaseTextNamesOnlyPiAndTwoPi() {
        // The argument is in hundredths: only exactly 314 and 628 become π and 2π, so 315 stays
        // 3.15.
        assertEquals("0", Numbers.phaseToString(0));
        assertEquals("\u03C0", Numbers.phaseToString(314));
        assertEquals("2\u03C0", Numbers.phaseToString(628));
        assertEquals("0.25", Numbers.phaseToString(25));
        assertEquals("3.15", Numbers.phaseToString(315));
    }

    @Test
    public void functionValueTakesPhaseInCyclesAndMuteGivesZero() {
        final Function f = new Function(FunctionType.SIN, 2);
        f.setAmplitude(3);
        f.setPhase(0.25);
        // At 2 Hz with phase 0.25, t = 0 lands on a quarter cycle, sine peak 1 times amplitude 3;
        // t = 0.25 s adds half a cycle, reaching 0.75 and -3.
        assertEquals(3, f.value(0), 1e-12);
        assertEquals(-3, f.value(0.25), 1e-12);
        f.setMutted(true);
        assertEquals(0, f.value(0), 0);
    }

    /**
     * The observer is registered before change runs, so the notification it triggers is not
     * missed. The result is null if nothing arrives within 10 seconds or the notification carries
     * null.
     */
    private static float[] generate(FunctionContainer container, Runnable change) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final float[][] result = new float[1][];
        final Observer observer = (o, samples) -> {
            result[0] = (float[]) samples;
            done.countDown();
        };
        container.addObserver(observer);
        change.run();
        done.await(10, TimeUnit.SECONDS);
        // Removed so that later generations in the same test do not write into this call's result.
        container.deleteObserver(observer);
        return result[0];
    }

    /**
     * Recomputes sample i at i/48000 s, summing unmuted values from 0 or multiplying them from 1,
     * and expects the container's samples to match that curve divided by its largest magnitude,
     * within 1e-3.
     */
    private static void assertCombined(FunctionContainerSettings settings, float[] samples) {
        final boolean sum = settings.getCombineOperator() == FunctionContainer.CombineOperator.SUM;
        final double[] expected = new double[samples.length];
        double max = 0;
        for (int i = 0; i < samples.length; i++) {
            double y = sum ? 0 : 1;
            for (Function f : settings.getFunctions()) {
                if (!f.isMutted()) {
                    y = sum ? y + f.value(i / 48000.0) : y * f.value(i / 48000.0);
                }
            }
            expected[i] = y;
            max = Math.max(max, Math.abs(y));
        }
        for (int i = 0; i < samples.length; i++) {
            assertEquals("sample " + i, expected[i] / max, samples[i], 1e-3);
        }
    }

    @Test
    public void containerCombinesUnmutedFunctionsIntoOneLoop() throws Exception {
        final FunctionContainerSettings settings = new FunctionContainerSettings();
        settings.setCombineOperator(FunctionContainer.CombineOperator.SUM);
        settings.getFunctions().add(new Function(FunctionType.SIN, 440));
        final Function triangle = new Function(FunctionType.TRIANGLE, 660);
        triangle.setAmplitude(2);
        settings.getFunctions().add(triangle);
        final Function muted = new Function(FunctionType.RECT, 7);
        muted.setMutted(true);
        settings.getFunctions().add(muted);
        final FunctionContainer container = new FunctionContainer(settings);

        // gcd 220: whole periods of 1/220 s until 0.1 s, 4800 samples.
        float[] samples = generate(container, container::update);
        assertEquals(4800, samples.length);
        assertCombined(settings, samples);

        // Changing only the operator regenerates; the frequencies, and so the 4800-sample length,
        // stay the same.
        samples = generate(container, () -> container.setCombineOperator(FunctionContainer.CombineOperator.MUL));
        assertEquals(4800, samples.length);
        assertCombined(settings, samples);

        // 2 Hz and 3 Hz: gcd 1, so the loop spans the combined wave's whole 1 s period.
        settings.getFunctions().getFirst().setFrequency(2);
        triangle.setFrequency(3);
        samples = generate(container, container::update);
        assertEquals(48000, samples.length);
        assertCombined(settings, samples);

        triangle.setMutted(true);
        settings.getFunctions().getFirst().setMutted(true);
        // The rectangle was muted from the start, so with all three muted no samples come back.
        assertNull(generate(container, container::update));
        container.destroy();
    }
}
