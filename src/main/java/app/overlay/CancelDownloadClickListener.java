/*
 * Dialog button listener that calls cancelDownload on its AppUpdater whichever button is clicked.
 */
package app.overlay;

import android.content.DialogInterface;

// 取消下载的点击事件监听器
public final class CancelDownloadClickListener implements DialogInterface.OnClickListener {
    private final AppUpdater mAppUpdater;

    public CancelDownloadClickListener(AppUpdater updater) {
        mAppUpdater = updater;
    }
    
    @Override
    public final void onClick(DialogInterface d, int i) {
        mAppUpdater.cancelDownload();
    }
}
