/*
 * Shows short text messages as a TextView that fades in over an activity's content view. When no
 * live activity is available, it falls back to the ToastUtils library instead. Callers register an
 * activity with setActivity and unregister it with clearActivity; a weak reference is kept, so the
 * overlay does not hold the activity alive. Each show runs on the main thread and first hides the
 * previous message. It then adds a new view and schedules the shared hide task, with the view, its
 * parent and the pending hide held in static fields.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;

import java.lang.ref.WeakReference;

public final class ToastOverlay {
    /**
     * Display times are in milliseconds and chosen by text length in displayIn. FADE_DURATION is
     * used for both the fade-in and the fade-out.
     */
    public static final long SHORT_DELAY = 2000L;
    public static final long LONG_DELAY = 3500L;
    public static final long FADE_DURATION = 180L;

    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in hide cancels whichever hide is still pending.
     */
    public static final Runnable hideRunnable = new ToastHideTask();
    public static final WeakReference<Activity> EMPTY_ACTIVITY_REF = new WeakReference<>(null);

    public static WeakReference<Activity> activityRef = EMPTY_ACTIVITY_REF;
    public static TextView currentView;
    public static ViewGroup currentParent;

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Clears only when the given activity is the registered one, so tearing down an older activity
     * cannot unregister a newer one.
     */
    public static void clearActivity(Activity activity) {
        if (activityRef.get() == activity) {
            activityRef = EMPTY_ACTIVITY_REF;
        }
    }

    public static void showMessage(CharSequence msg) {
        showInternal(activityRef.get(), msg);
    }

    public static void showObject(Object msg) {
        showInternal(activityRef.get(), msg != null ? msg.toString() : "null");
    }

    public static void showWithActivity(Activity activity, CharSequence msg) {
        showInternal(activity, msg);
    }

    public static void showInternal(Activity activity, CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Calls from other threads are re-posted to the main thread, since views may only be
        // touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> showInternal(activity, text));
            return;
        }
        ViewGroup parent = findContentView(activity);
        if (parent == null) {
            // With no usable activity, ToastUtils shows the text; if that library was never
            // initialised, the message is dropped.
            if (ToastUtils.isInit()) {
                ToastUtils.show(text);
            }
            return;
        }
        displayIn(parent, text);
    }

    public static ViewGroup findContentView(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    public static void displayIn(ViewGroup parent, CharSequence text) {
        // Hides any message still on screen first, so a new message replaces it instead of
        // stacking.
        hide();
        Context context = parent.getContext();
        TextView toast = createTextView(context);
        toast.setText(text);

        ViewGroup.LayoutParams layoutParams;
        // Only FrameLayout params carry gravity; other parents place the view by their own layout
        // rules.
        if (parent instanceof FrameLayout) {
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
        } else {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        parent.addView(toast, layoutParams);
        currentView = toast;
        currentParent = parent;

        toast.setAlpha(0f);
        toast.animate().alpha(1f)
                .setDuration(FADE_DURATION)
                .start();

        // Example: a 21-character message stays for 3500 ms, while a 20-character one stays for
        // 2000 ms.
        long delay = text.length() > 20 ? LONG_DELAY : SHORT_DELAY;
        handler.postDelayed(hideRunnable, delay);
    }

    public static void hideTask() {
        hide();
    }

    public static void hide() {
        handler.removeCallbacks(hideRunnable);
        TextView view = currentView;
        ViewGroup parent = currentParent;
        // State is cleared before the fade-out, so a new message shown during the fade starts
        // fresh. The old view is removed from its captured parent when the animation ends.
        currentView = null;
        currentParent = null;
        if (view == null) {
            return;
        }
        view.animate().alpha(0f)
                .setDuration(FADE_DURATION)
                .withEndAction(() -> removeView(parent, view))
                .start();
    }

    public static void removeView(ViewGroup parent, TextView view) {
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public static TextView createTextView(Context context) {
        TextView toast = new TextView(context);
        toast.setTextColor(0xEEFFFFFF);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        toast.setGravity(Gravity.CENTER);
        toast.setMaxLines(5);

        int horizontal = dpToPx(context, 24);
        int vertical = dpToPx(context, 16);
        toast.setPaddingRelative(horizontal, vertical, horizontal, vertical);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0x88000000);
        background.setCornerRadius(dpToPx(context, 10));
        toast.setBackground(background);
        toast.setElevation(dpToPx(context, 3));
        toast.setClickable(false);
        toast.setFocusable(false);
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return toast;
    }

    /**
     * The cast truncates toward zero: at density 2.625, 10 dp gives 26.25 and returns 26 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
