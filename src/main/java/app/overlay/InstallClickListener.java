/*
 * Dialog button listener for the download-complete dialog: it installs the APK or reports missing
 * install permission.
 */
package app.overlay;

import android.content.DialogInterface;

// 安装APK的点击事件监听器
public final class InstallClickListener implements DialogInterface.OnClickListener {

    private final AppUpdater mAppUpdater;

    public InstallClickListener(AppUpdater appUpdater) {
        mAppUpdater = appUpdater;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        mAppUpdater.installOrRequestPermission();
    }
}
