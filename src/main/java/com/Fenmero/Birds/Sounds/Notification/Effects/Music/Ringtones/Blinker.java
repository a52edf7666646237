package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. Callers start it by posting
 * runnable on handler after interval and setting running; stop() ends it.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
