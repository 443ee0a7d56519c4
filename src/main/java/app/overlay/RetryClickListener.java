/*
 * Dialog button listener for the update dialog's OK button: it shows the progress dialog and
 * starts the download.
 */
package app.overlay;

import android.content.DialogInterface;

// 开始下载更新的点击事件监听器
public final class RetryClickListener implements DialogInterface.OnClickListener {

    private final AppUpdater mAppUpdater;

    public RetryClickListener(AppUpdater updater) {
        mAppUpdater = updater;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        mAppUpdater.showDownloadDialog();
    }
}
