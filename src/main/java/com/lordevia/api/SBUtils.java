/*
 * Splits by 2^31 into {remainder, quotient}: (2L << 31) + 5 gives {5, 2}.
 */
package com.lordevia.api;

public class SBUtils {
    /**
     * Splits value into {message, multiplier} with value = multiplier * 2^31 + message.
     */
    public static int[] multiplexMessage(long value) {
        return new int[]{(int) (value % (1L << 31)), (int) (value / (1L << 31))};
    }
}
