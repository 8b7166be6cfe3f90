/*
 * Integer helpers for gcd and lcm of pairs and arrays, plus a label for a phase held in
 * hundredths.
 */
package org.ixsaro.wavesound;

public class Numbers {

    public static long gcd(final long p, final long q) {
        // Euclid's method: gcd(12, 18) goes to gcd(18, 12), then gcd(12, 6), then gcd(6, 0),
        // giving 6.
        return q <= 0 ? p : gcd(q, p % q);
    }

    public static long gcd(final long[] numbers) {
        long result = numbers[0];
        for (int i = 1; i < numbers.length; i++) {
            result = gcd(result, numbers[i]);
        }
        return result;
    }

    public static long lcm(final long a, final long b) {
        // Dividing before multiplying keeps the product smaller: lcm(4, 6) = 4 * (6 / 2) = 12.
        return a * (b / gcd(a, b));
    }

    public static long lcm(final long[] numbers) {
        // Both array versions read numbers[0], so an empty array throws.
        long result = numbers[0];
        for (int i = 1; i < numbers.length; i++) {
            result = lcm(result, numbers[i]);
        }
        return result;
    }

    public static String phaseToString(int p) {
        switch (p) {
            case 0: return "0";
            case 628: return "2\u03C0";
            case 314: return "\u03C0";
            default: return Double.toString(p/100.0);
        }
    }
}
