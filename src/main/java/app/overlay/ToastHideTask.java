/*
 * Runnable that hides the current ToastOverlay message when run.
 */
package app.overlay;

/**
 * Toast 隐藏任务 - 延时后自动隐藏
 */
public final class ToastHideTask implements Runnable {
    @Override
    public final void run() {
        ToastOverlay.hideTask();
    }
}
