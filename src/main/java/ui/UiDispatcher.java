package ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread: at once when the caller is already on it, posted otherwise.
 */
public final class UiDispatcher {
    private UiDispatcher() {
    }

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the task finishes before this returns. Otherwise this returns
            // before the task has run.
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
