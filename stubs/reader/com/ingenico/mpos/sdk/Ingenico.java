// Stand-in for the card reader SDK (not served by any registry): its entry point. Every callback is
// delivered on the main thread, as the app expects. StandInReaders plays the reader hardware.
package com.ingenico.mpos.sdk;

import android.os.Handler;
import android.os.Looper;

public class Ingenico {
    private static Ingenico instance;
    private final ReaderDevice device = new ReaderDevice();
    private final Payment payment = new Payment();
    private final User user = new User();

    public static synchronized Ingenico getInstance() {
        if (instance == null) {
            instance = new Ingenico();
        }
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }

    public ReaderDevice device() {
        return device;
    }

    public Payment payment() {
        return payment;
    }

    public User user() {
        return user;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
