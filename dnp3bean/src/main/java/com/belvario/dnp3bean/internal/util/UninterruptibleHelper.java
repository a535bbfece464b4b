/*
 * Blocks until the latch reaches zero, even if the thread is interrupted while waiting. It then
 * sets the thread's interrupt status again, so callers still see the interrupt.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.CountDownLatch;

public class UninterruptibleHelper {

    public static void uninterruptibleAwait(CountDownLatch latch) {
        boolean interruptedFlag = false;
        while (true) {
            try {
                latch.await();
                // restore the interrupt flag
                // so that we are properly interrupted afterwards.
                if (interruptedFlag) {
                    Thread.currentThread().interrupt();
                }
                return;
            } catch (InterruptedException e) {
                // The caught interrupt has cleared the thread's status, so the loop can wait
                // again. Setting the status here instead would make every later await throw at
                // once.
                interruptedFlag = true;
            }
        }
    }
}
