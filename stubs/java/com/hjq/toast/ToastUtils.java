package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Stand-in for ToastUtils of the com.hjq.toast library, which no registry here serves. Written
 * from its callers (FloatingService, ToastOverlay, JsRunner): once initialised with the
 * application, it shows text as a system Toast from any thread.
 */
public final class ToastUtils {
    private static Application application;
    private static Handler handler;

    private ToastUtils() {
    }

    public static void init(Application app) {
        handler = new Handler(Looper.getMainLooper());
        application = app;
    }

    public static boolean isInit() {
        return application != null;
    }

    /** Shows the text on the main thread; before init it is dropped. */
    public static void show(CharSequence text) {
        Application app = application;
        if (app == null || text == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> show(text));
            return;
        }
        Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
    }
}
