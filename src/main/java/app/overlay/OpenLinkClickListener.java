/*
 * Dialog button listener that passes its stored string to AppUpdater.openLink; the update dialog
 * builds it with the version text.
 */
package app.overlay;

import android.content.DialogInterface;

// 将新版本号交给回调处理的点击事件监听器
public final class OpenLinkClickListener implements DialogInterface.OnClickListener {

    private final AppUpdater mAppUpdater;
    private final String mUrl;

    public OpenLinkClickListener(AppUpdater updater, String url) {
        mAppUpdater = updater;
        mUrl = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mAppUpdater.openLink(mUrl);
    }
}
