/*
 * Splits a message into fragments of at most maxFragmentSize bytes using ceiling division and
 * remainder; a maxFragmentSize of 0 throws ArithmeticException.
 */
package com.belvario.dnp3bean.internal.util;

public final class FragmentCalculator {

    public static int numFragmentsInMessage(int messageSize, int maxFragmentSize) {
        // Rounds up, e.g. 10 bytes with max 4 gives (10 + 3) / 4 = 3 fragments; size 0 gives 0.
        return (messageSize + maxFragmentSize - 1) / maxFragmentSize;
    }

    public static int sizeOfLastFragment(int messageSize, int maxFragmentSize) {
        int remainingBytes = messageSize % maxFragmentSize;
        // A full last fragment is reported as maxFragmentSize, e.g. 10 and 4 give 2, but 8 and 4
        // give 4.
        return remainingBytes == 0 ? maxFragmentSize : remainingBytes;
    }
}
