/*
 * Runs the update flow: fetch a remote version text, offer an update dialog, download the APK with
 * a progress dialog, then install it. Network work runs on new threads, and all dialog and
 * progress changes are posted to the handler. The expected order is requestUpdate, then
 * startUpdateCheck, then RetryClickListener, then showDownloadDialog and startDownload, then
 * InstallClickListener, then installOrRequestPermission and installApk. The download thread and
 * cancelDownload share the volatile fields cancelled and downloadStream. A finished download is
 * installed only if its package name and signatures match the installed app.
 */
package app.overlay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import app.AppHelper;
import ixlalor.gcfw.R;

/**
 * 处理应用程序更新功能的类，包括下载更新、安装APK等操作
 */
public class AppUpdater {
    private final Activity activity;
    private final Handler handler;
    private final UpdateCallback callback;
    private AlertDialog updateDialog;
    private AlertDialog confirmDialog;
    private ProgressBar progressBar;
    private Thread downloadThread;
    /**
     * Written by cancelDownload on the caller's thread and read by the download loop, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Published by the download thread so that cancelDownload can close it and unblock a read that
     * is waiting.
     */
    private volatile InputStream downloadStream;
    
    /**
     * showMessage is also called directly from the update-check worker thread, not only from
     * handler posts. installPermissionDenied runs when the app may not request package installs.
     */
    public interface UpdateCallback {
        void showMessage(CharSequence message);
        String getLocalVersion();
        void openUrl(String url);
        void installPermissionDenied();
    }

    public AppUpdater(Activity activity, Handler handler, UpdateCallback callback) {
        this.activity = activity;
        this.handler = handler;
        this.callback = callback;
    }

    // 显示下载进度对话框
    void showDownloadDialog() {
        // With the activity finishing or destroyed, the download still starts, only without a new
        // dialog; progress posts only touch a dialog that is showing.
        if (!isActivityAlive()) {
            startDownload();
            return;
        }

        // The root view of the inflated layout is cast to ProgressBar, so that layout's root must
        // be a ProgressBar.
        progressBar = (ProgressBar) View.inflate(activity, R.layout.dialog_download, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
        builder.setIcon(R.drawable.download);
        builder.setTitle(activity.getString(R.string.dlg_downloading_title));
        updateDialog = builder
                .setView(progressBar)
                .setPositiveButton(activity.getString(R.string.btn_hide), AppUpdater::dismissDialog)
                .setNegativeButton(activity.getString(R.string.btn_cancel), this::onCancelClick)
                .setCancelable(false)
                .create();
        updateDialog.show();

        startDownload();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        cancelDownload();
    }

    private void showToast(CharSequence message) {
        callback.showMessage(message);
    }

    private boolean isActivityAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // 取消下载
    public void cancelDownload() {
        // Cancelling takes three steps: the flag stops the loop after its current read, closing
        // the stream makes a blocked read throw, and the interrupt stops the thread. Because the
        // flag is set first, the resulting exception is treated as a cancel and shows no failure
        // message.
        cancelled = true;
        InputStream inputStream = downloadStream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.w("GCFW", "取消下载时关闭流失败", e);
            }
        }

        Thread thread = downloadThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    // 检查更新
    public void requestUpdate(final boolean silent) {
        // Only a non-silent check, made while a download thread is alive, asks whether to restart
        // or abort. Silent checks go straight to a new check.
        if (!silent) {
            Thread thread = downloadThread;
            if (thread != null && thread.isAlive()) {
                // The stored confirmDialog is dismissed later, when a download completes. Retry
                // cancels the current download before starting a fresh check.
                confirmDialog = DialogHelper.createDialog(activity, R.drawable.download,
                        activity.getString(R.string.dlg_redownload_title),
                        activity.getString(R.string.dlg_redownload_message),
                        activity.getString(R.string.btn_retry_download),
                        (dialog, which) -> {
                            cancelDownload();
                            startUpdateCheck(false);
                        },
                        activity.getString(R.string.btn_cancel_download),
                        new AbortDownloadClickListener(this),
                        true);
                return;
            }
        }

        startUpdateCheck(silent);
    }

    private void startUpdateCheck(final boolean silent) {
        new Thread(() -> {
            try {
                String versionUrl = "https://downloads.example/gcfw/release/versionName.txt";
                String version = AppHelper.httpGet(versionUrl, "utf-8");
                
                // A null or empty response counts as failure. Only a non-silent check reports it.
                if (version == null || version.equals("")) {
                    if (!silent) {
                        showToast(activity.getString(R.string.msg_get_version_failed));
                    }
                    return;
                }

                // A silent check stops as soon as the remote text equals the version the callback
                // reports as local.
                if (silent && version.equals(callback.getLocalVersion())) {
                    return;
                }

                // Only the sign of the result is used. Positive offers the update dialog; in a
                // non-silent check, negative and zero choose between two messages.
                int versionComparison = AppHelper.compareVersion(version, "1.0.9.24");

                if (versionComparison > 0) {
                    handler.post(() -> {
                        // The dialog is built on the handler's thread and is skipped if the
                        // activity has gone. OK starts the download, and the other button hands
                        // the version text to openLink.
                        if (!isActivityAlive()) return;
                        DialogHelper.createDialog(activity, R.mipmap.icon,
                                activity.getString(R.string.dlg_update_title),
                                version,
                                activity.getString(R.string.btn_ok),
                                new RetryClickListener(this),
                                activity.getString(R.string.btn_ignore),
                                new OpenLinkClickListener(this, version),
                                true);
                    });
                } else if (!silent) {
                    CharSequence message = versionComparison < 0 
                            ? activity.getString(R.string.msg_version_newer)
                            : activity.getString(R.string.msg_version_latest);
                    showToast(message);
                }
            } catch (Exception e) {
                Log.w("GCFW", "检查更新失败", e);
            }
        }).start();
    }

    // 开始下载更新
    void startDownload() {
        // The flag is reset before the new thread starts, so an earlier cancel does not stop this
        // download. downloadThread is then replaced by the new thread.
        cancelled = false;

        downloadThread = new Thread(() -> {
            boolean downloadCompleted = false;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                String apkUrl = "https://downloads.example/gcfw/release/app-release.apk";

                // Without mounted external storage nothing is downloaded; downloadCompleted stays
                // false and no message is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    connection.connect();
                    inputStream = connection.getInputStream();
                    downloadStream = inputStream;

                    // HttpURLConnection returns -1 when the length is unknown; the completion
                    // check below then accepts whatever was read.
                    int fileSize = connection.getContentLength();
                    File apkFile = new File(activity.getExternalCacheDir(), "gcfw.apk");
                    outputStream = new FileOutputStream(apkFile);

                    byte[] buffer = new byte[1024];
                    int totalBytes = 0;
                    int bytesRead;

                    while (!cancelled) {
                        bytesRead = inputStream.read(buffer);
                        if (bytesRead < 0) {
                            break;
                        }

                        totalBytes += bytesRead;
                        // Example: with fileSize 2048, the first 1024-byte chunk gives (1024 /
                        // 2048) × 100 = 50.
                        int progress = (int) ((totalBytes / (float) fileSize) * 100);

                        // Each chunk posts its own captured progress. The check skips the update
                        // once the dialog is hidden or gone.
                        handler.post(() -> {
                            if (updateDialog != null && updateDialog.isShowing() && progressBar != null) {
                                progressBar.setProgress(progress);
                            }
                        });

                        outputStream.write(buffer, 0, bytesRead);
                    }

                    // Success means the download was not cancelled and the byte count equals the
                    // declared length, or no length was declared. A cancelled or short download
                    // deletes the file here, so no partial APK remains.
                    downloadCompleted = !cancelled && (fileSize <= 0 || totalBytes == fileSize);
                    if (!downloadCompleted) {
                        apkFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.w("GCFW", "下载更新失败", e);
                // A broken download leaves no partial file either. Unless it was cancelled, the
                // progress dialog closes and the failure is shown.
                if (outputStream != null) {
                    // A non-null outputStream means the file was already created, so there is
                    // something to delete.
                    new File(activity.getExternalCacheDir(), "gcfw.apk").delete();
                }
                // When cancelDownload closed the stream, the read throws here with cancelled
                // already true, so no failure message is shown.
                if (!cancelled) {
                    handler.post(() -> {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        showToast(activity.getString(R.string.msg_download_failed));
                    });
                }
            } finally {
                // Posted to the handler, so the completion dialog runs later on the handler's
                // thread, while this block goes on to close both streams.
                if (downloadCompleted) {
                    handler.post(() -> {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        progressBar = null;

                        // Closes the redownload prompt from requestUpdate if it is still open.
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }

                        // If the activity has gone, only a message is shown and no install button
                        // is offered.
                        if (isActivityAlive()) {
                            DialogHelper.createSimpleDialog(activity, R.drawable.download,
                                    activity.getString(R.string.dlg_download_done_title), null,
                                    activity.getString(R.string.btn_install),
                                    new InstallClickListener(this));
                        } else {
                            showToast(activity.getString(R.string.dlg_download_done_title));
                        }
                    });
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.w("GCFW", "关闭下载文件失败", e);
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w("GCFW", "关闭下载流失败", e);
                    }
                }

                // The field is cleared only if it still holds this thread's stream, so a newer
                // download's stream is not dropped.
                if (downloadStream == inputStream) {
                    downloadStream = null;
                }
            }
        });
        downloadThread.start();
    }

    // 安装APK
    public void installApk() {
        // Reads the same fixed cache file that startDownload writes. A file that fails the check
        // is deleted, and the only trace is a log line.
        File apkFile = new File(activity.getExternalCacheDir(), "gcfw.apk");
        if (!isSignedLikeThisApp(apkFile)) {
            Log.w("GCFW", "安装包签名与当前应用不一致");
            apkFile.delete();
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the installer as its own task. The read grant lets the installer open
        // the content URI.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The authority must match a FileProvider declared with packageName + ".fileprovider";
        // otherwise getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                apkFile
        );
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        activity.startActivity(installIntent);
    }

    // 校验安装包与当前应用的包名和签名是否一致
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects the file when it cannot be parsed as a package, carries no signatures, or names
        // a different package.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so the
            // arrays must match in both count and order.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 检查安装权限并安装
    final void installOrRequestPermission() {
        // canRequestPackageInstalls reports whether the user has allowed this app to request
        // package installs. If not, the callback handles it and nothing is installed.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            installApk();
        } else {
            callback.installPermissionDenied();
        }
    }

    private final void onInstallClick(DialogInterface d, int i) {
        installOrRequestPermission();
    }

    final void openLink(String url) {
        callback.openUrl(url);
    }
}
