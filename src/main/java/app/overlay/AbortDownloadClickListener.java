/*
 * Dialog button listener that calls cancelDownload on its AppUpdater; it serves as the cancel
 * button of AppUpdater's redownload prompt.
 */
package app.overlay;

import android.content.DialogInterface;

// 终止下载的点击事件监听器
public final class AbortDownloadClickListener implements DialogInterface.OnClickListener {

    private final AppUpdater mAppUpdater;

    public AbortDownloadClickListener(AppUpdater updater) {
        mAppUpdater = updater;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        mAppUpdater.cancelDownload();
    }
}
