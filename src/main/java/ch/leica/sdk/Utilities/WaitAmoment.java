package ch.leica.sdk.Utilities;

/**
 * Sleeps the calling thread; an interruption only ends the wait early.
 */
public class WaitAmoment {
    public void waitAmoment(int milliseconds) {
        try {
            // The interruption is swallowed, and the thread's interrupt flag stays cleared after
            // return.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // the wait ends early
        }
    }
}
