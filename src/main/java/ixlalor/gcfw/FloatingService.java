/*
 * Runs a foreground Android service that keeps an overlay panel on screen and implements
 * HostBridge, the set of host calls that scripts run by JsRunner make into the app. onStartCommand
 * posts the notification, builds the main-thread handler, the script store and the runner, then
 * registers a screen-off receiver and attaches the panel. Panel callbacks reload or rewrite
 * scripts and restart them through jsRunner, and they push event handlers to the accessibility
 * service. Most other methods wrap system services (audio, power, battery, clipboard, torch,
 * vibrator, package manager, files) and report failure as false, -1, 0 or null. onDestroy tears
 * everything down in a fixed order.
 */
package ixlalor.gcfw;


import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.AppHelper;

import app.overlay.OverlayPanel;
import app.overlay.ToastOverlay;
import app.overlay.WebViewHelper;

import com.hjq.toast.ToastUtils;

import ixlalor.gcfw.script.GsConfig;
import ixlalor.gcfw.script.HostBridge;
import ixlalor.gcfw.script.JsRunner;
import ixlalor.gcfw.script.ScriptApi;
import ixlalor.gcfw.script.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.mozilla.javascript.NativeArray;

/**
 * 悬浮窗前台服务：显示悬浮窗面板，并为脚本提供宿主接口。
 */
public class FloatingService extends Service implements HostBridge{
    /**
     * The same id both creates the channel and builds the notification in
     * startForegroundNotification, so the two must stay equal or the notification posts to a
     * channel that does not exist.
     */
    public static final String CHANNEL_ID = "gcfw_floating";
    public static final int NOTIFICATION_ID = 1;

    /** 当前运行的服务实例，停止或销毁时置空。 */
    public static FloatingService instance;
    /** 主线程 Handler：悬浮窗操作统一投递到主线程执行。 */
    public Handler handler;

    /**
     * Created lazily by vibrate or vibrateWaveform; until one of them runs, cancelVibrate finds
     * null and does nothing.
     */
    public Vibrator vibrator;
    /**
     * Null until onStartCommand assigns it, which is why getGsConfigs, getConfig, saveConfig and
     * reconnectAccessibility test it before use.
     */
    public FileHelper configStore;
    /**
     * Assigned in onStartCommand before the screen-off receiver is registered and before the panel
     * is attached, so both of them find it set when they first use it.
     */
    public JsRunner jsRunner;
    /** 悬浮窗面板。 */
    public OverlayPanel floatWindow;
    /**
     * Fetched on the first setTorchMode call and reused afterwards.
     */
    public CameraManager cameraManager;
    /**
     * Fetched on the first setClipboard or getClipboard call and shared by both.
     */
    public ClipboardManager clipboard;
    /**
     * Built once by keepScreenOn(true) and reused; it is not reference counted, so one release
     * undoes any number of acquires.
     */
    public PowerManager.WakeLock screenWakeLock;
    /** 是否已注册息屏广播监听器。 */
    public boolean receiverRegistered;

    /** 监听息屏事件：关闭屏幕时中断所有脚本。 */
    public final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        // The filter holds only ACTION_SCREEN_OFF, so every delivery means the screen went off and
        // every running script is stopped.
        @Override
        public void onReceive(Context context, Intent intent) {
            jsRunner.interruptScripts();
        }
    };

    /**
     * 悬浮窗面板的回调：连接面板的界面事件与 JsRunner / 脚本管理。
     */
    public final OverlayPanel.OverlayCallback windowListener = new OverlayPanel.OverlayCallback() {
        // Unlike onDestroy, a long press stops the scripts only; the panel and the service stay
        // up.
        @Override
        public void onLongPress() {
            // 中断所有脚本并提示
            jsRunner.interruptScripts();
            ToastOverlay.showMessage(getString(R.string.enable_mirror_scripts));
        }

        // The configs list is returned on every path, including after an exception, so the panel
        // still gets the last loaded list when a reload fails.
        @Override
        public List<GsConfig> loadConfigs() {
            try {
                // 脚本有变更时重新加载：同步无障碍服务的事件处理，并重启脚本
                if (configStore.reloadIfChanged()) {
                    // The accessibility service gets the new handlers only if it is running at
                    // that moment; otherwise the sync is skipped, and reconnectAccessibility can
                    // push them later.
                    if (IxlalorAccessibility.isServiceRunning())
                        IxlalorAccessibility.instance.setScriptHandlers(configStore.getEventHandlers());
                    // After the restart, the callback dumps jsRunner.source to running.js in the
                    // external cache directory. A write failure is shown as an overlay message and
                    // does not undo the restart.
                    jsRunner.restartScripts(configStore.getJsSources().toArray(new String[0]), () -> {
                        try {
                            AppHelper.writeFile(getExternalCacheDir() + "/running.js", jsRunner.source);
                        } catch (IOException e) {
                            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
                        }
                    });
                }
            } catch (Exception e) {
                ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            }
            return configStore.gsConfigs;
        }

        // Functions run in list order, each posted with an empty argument array. An event type
        // with no entry in the map gives null and is ignored.
        @Override
        public void dispatchEvent(GsConfig config, String eventType) {
            // 依次调用配置中为该事件登记的脚本函数
            List<String> functions = config.getEvents().get(eventType);
            if (functions == null) return;
            for (String function : functions)
                jsRunner.postCallFunction(function, new Object[0]);
        }

        @Override
        public void onEntrySelected(GsConfig.Entry entry) {
            // The entry's value and key go to runEntryWithIt inside the Runnable passed to
            // stopThenPost, so the call happens when the runner executes that Runnable, not here.
            jsRunner.stopThenPost(() -> jsRunner.runEntryWithIt(entry.getValue(), entry.getKey()), null);
        }

        // Writes the file, then puts a fresh GsConfig for the name into the list, reloads
        // everything and restarts all scripts. Unlike loadConfigs, no running.js dump is made. The
        // list is returned even if a step throws.
        @Override
        public List<GsConfig> writeScript(String name, String content) {
            try {
                configStore.writeScript(name, content);
                GsConfig config = new GsConfig(name);

                // 更新或添加列表项
                int index = configStore.gsConfigs.indexOf(config);
                if (index >= 0)
                    configStore.gsConfigs.set(index, config);
                else
                    configStore.gsConfigs.add(config);

                // 重新加载并重启全部脚本
                configStore.reloadAll();
                jsRunner.restartScripts(configStore.getJsSources().toArray(new String[0]), null);
            } catch (Exception e) {
                ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            }
            return configStore.gsConfigs;
        }
    };

    /** 根据文件扩展名推断 MIME 类型。 */
    public static String mimeTypeOf(String path) {
        // Matching is on the lower-cased suffix, so "Clip.MP4" gives video/mp4. Script (.gs), log
        // and json files are shared as text/plain, and any other suffix falls back to
        // application/octet-stream.
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".txt") || lower.endsWith(".gs") || lower.endsWith(".log") || lower.endsWith(".json")) return "text/plain";
        if (lower.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /** 停止悬浮窗：移出窗口、清引用、撤前台通知、自停。 */
    public final void stopFloating() {
        // Only detaches here and keeps the reference. stopSelf then lets the system call
        // onDestroy, which performs the full teardown.
        if (floatWindow != null)
            floatWindow.detach();
        instance = null;
        stopForeground(true);
        stopSelf();
    }

    /** 销毁服务：释放常亮锁 → 中断脚本 → 移出窗口 → 销毁网页窗口 → 注销广播 → 停止前台。 */
    @Override
    public void onDestroy() {
        // The static reference is cleared first, so nothing reaches this service through instance
        // while it is tearing down.
        instance = null;
        // Releases the wake lock if it is held, so a screen-on request made by a script does not
        // outlive the service.
        keepScreenOn(false);
        // jsRunner is null if the service is destroyed before any start command ran.
        if (jsRunner != null) jsRunner.interruptScripts();
        if (floatWindow != null) {
            floatWindow.detach();
            floatWindow = null;
        }
        WebViewHelper.destroyWebView();
        // Guarded by the flag because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(screenOffReceiver);
            receiverRegistered = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    /** 不支持绑定模式，返回 null。 */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 服务启动命令：启动前台通知、初始化组件、检测无障碍服务、显示窗口。 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the rest of the setup, so the service is already in the foreground while the
        // helpers are built.
        startForegroundNotification();
        AppHelper.init(getApplicationContext());
        // 初始化 ToastUtils
        if (!ToastUtils.isInit()) {
            ToastUtils.init(getApplication());
        }
        // Every post from the host methods lands on this main-looper handler. Because it is
        // asynchronous, its messages are not held back by sync barriers.
        handler = Handler.createAsync(getMainLooper());
        // Each start command builds a new FileHelper and a new handler. registerScreenOffReceiver
        // and createWindow guard themselves, so repeated starts do not add a second receiver or a
        // live second panel.
        configStore = new FileHelper(this);
        jsRunner = JsRunner.getInstance(this);
        // 无障碍服务未开启时提示并打开设置页
        runWithAccessibility(FloatingService::noOp);
        instance = this;
        registerScreenOffReceiver();
        createWindow();

        // Returns the base Service result, which is START_STICKY unless start-compatibility mode
        // is on.
        return super.onStartCommand(intent, flags, startId);
    }

    /** 注册息屏广播监听（幂等，避免重复注册）。 */
    public final void registerScreenOffReceiver() {
        if (receiverRegistered) return;
        // The receiver is not exported, but ACTION_SCREEN_OFF comes from the system, so it is
        // still delivered.
        ContextCompat.registerReceiver(this, screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    /** 启动前台通知：注册通知渠道 → 构建通知 → startForeground。 */
    public final void startForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Creating a channel with an id that already exists does not duplicate it, so calling
            // this on every start command is harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.floating_notification_channel), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher_round);
        builder.setContentTitle(getString(R.string.float_ball_off));
        builder.setContentText(getString(R.string.floating_settings_panel));
        builder.setOngoing(true);
        // PRIORITY_MIN covers devices before notification channels existed; the channel's
        // IMPORTANCE_MIN covers newer ones.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** 检测无障碍服务：已开启直接执行 {@code action}，未开启则提示并打开无障碍设置。 */
    public void runWithAccessibility(Runnable action) {
        // When the service is running, the action runs synchronously on the calling thread.
        // Otherwise the action is dropped, not queued for later.
        if (IxlalorAccessibility.isServiceRunning())
            action.run();
        else {
            ToastOverlay.showMessage(getString(R.string.requires_accessibility_service));
            AppHelper.startSettings(getApplicationContext(), Settings.ACTION_ACCESSIBILITY_SETTINGS, false);
        }
    }

    /** 创建悬浮窗实例并 attach（已存在则复用）。 */
    public final void createWindow() {
        // A panel that exists but is no longer attached is replaced by a new OverlayPanel rather
        // than reattached.
        if (floatWindow != null && floatWindow.isAttached()) return;
        floatWindow = new OverlayPanel(this, handler, windowListener);
        floatWindow.attach();
    }

    /** 屏幕配置变化后通知悬浮窗。 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every configuration change reaches onRotationChanged, not only rotations.
        if (floatWindow != null)
            floatWindow.onRotationChanged();
    }

    @Override
    public String getStoragePath() {
        return AppHelper.getStoragePath(this);
    }

    /** 获取已加载的脚本配置列表。 */
    @Override
    public List<GsConfig> getGsConfigs() {
        // Before start this returns a new empty list, so changes a caller makes to it go nowhere;
        // after start it returns the live list itself.
        return configStore == null ? new ArrayList<>() : configStore.gsConfigs;
    }

    /** 将当前脚本的事件处理映射同步到已运行的无障碍服务。 */
    public void reconnectAccessibility() {
        if (configStore != null && IxlalorAccessibility.isServiceRunning()) {
            IxlalorAccessibility.instance.setScriptHandlers(configStore.getEventHandlers());
        }
    }

    /** 在悬浮窗中显示脚本内容。 */
    public final void saveScript(String fileName, String content) {
        try {
            // Shows the content in the panel under fileName plus ".gs"; this method itself writes
            // nothing to disk.
            if (floatWindow != null)
                floatWindow.showConfigs(fileName + ".gs", content);
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
        }
    }

    /** 追加内容到脚本末尾：脚本为空时先写入脚本名称行。 */
    public final void appendToScript(String path, String extra) {
        try {
            // Strips one ".gs" suffix: both "demo" and "demo.gs" become "demo", which is then read
            // back as "demo.gs".
            String scriptName = path;
            if (scriptName.endsWith(".gs")) scriptName = scriptName.substring(0, scriptName.length() - 3);

            // 读取已有内容，读取失败时按空脚本处理
            String existing = "";
            try {
                // A read error leaves existing empty, so the new content then starts with a
                // "#name" header as if the script were new.
                existing = configStore.readScriptSource(scriptName + ".gs");
            } catch (IOException ignored) {
            }

            // 构造新内容：已有脚本追加，空脚本先写入脚本名称
            String newContent = existing.isEmpty() ? "#name " + scriptName + "\n" + extra
                    : (existing.endsWith("\n") ? existing + extra : existing + "\n" + extra);

            // addGs posts again, so when appendToScript runs from appendGs the panel update lands
            // one main-thread message later.
            addGs(scriptName, newContent);
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
        }
    }

    /** 在主线程显示脚本内容。 */
    @Override
    public void addGs(String path, String content) {
        handler.post(() -> saveScript(path, content));
    }

    /** 取消振动。 */
    @Override
    public void cancelVibrate() {
        if (vibrator != null) vibrator.cancel();
    }

    /** 在主线程停止悬浮窗服务。 */
    @Override
    public void closeFloatingWindow() {
        // Posted so that detaching the panel and stopping the service happen on the main thread,
        // whatever thread the script calls from.
        handler.post(this::stopFloating);
    }

    @Override
    public void setWindowExpanded(boolean expand) {
        if (floatWindow != null) floatWindow.postSetExpanded(expand);
    }

    @Override
    public void webViewJump(String url, Function<String, Boolean> urlFilter,
            Function<String, String> urlMapper, Function<String, String> pageMapper) {
        WebViewHelper.openAsync(this, handler, url, urlFilter, urlMapper, pageMapper);
    }

    @Override
    public void showUiXml() {
        if (floatWindow != null) floatWindow.postLoadLayout();
    }

    @Override
    public void setWindowAlpha(float value) {
        if (floatWindow != null) floatWindow.postSetAlpha(value);
    }

    /**
     * Like the other panel getters here, this returns 0 when no panel exists, so a caller cannot
     * tell a missing panel from a real zero.
     */
    @Override
    public int getScreenHeight() {
        return floatWindow == null ? 0 : floatWindow.getScreenHeight();
    }

    @Override
    public int getViewWidth() {
        return floatWindow == null ? 0 : floatWindow.getViewWidth();
    }

    @Override
    public boolean isWindowExpanded() {
        return floatWindow != null && floatWindow.isExpanded();
    }

    @Override
    public int getWindowX() {
        return floatWindow == null ? 0 : floatWindow.getWindowX();
    }

    @Override
    public int getWindowY() {
        return floatWindow == null ? 0 : floatWindow.getWindowY();
    }

    /** 追加一行到外部缓存目录的脚本日志。 */
    @Override
    public void appendLog(String message) {
        // A null message is dropped. If the file does not exist, length() returns 0, so the first
        // write creates it.
        if (message == null) return;
        try {
            File log = new File(getCachePath(), "script.log");
            // 日志超过 512 KB 时删除后重写
            if (log.length() > 512 * 1024L && !log.delete())
                Log.w("GCFW", "脚本日志过大且删不掉");
            try (FileOutputStream fos = new FileOutputStream(log, true)) {
                fos.write(message.concat("\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("GCFW", "写脚本日志失败", e);
        }
    }

    /** 查询目录下文件列表（不递归），返回 Map 列表（name/path/dir/size/modified）。 */
    @Override
    public List<Map<String, Object>> listFiles(String path) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Only the direct children are listed. An empty list can mean an empty folder, a missing
        // path or an unreadable directory, because listFiles returns null for the last two.
        if (path == null || path.isEmpty()) return result;
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File child : children) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", child.getName());
            item.put("path", child.getPath());
            item.put("dir", child.isDirectory());
            // size is in bytes and modified is in milliseconds since the epoch; File reports 0 for
            // either when the value cannot be read.
            item.put("size", child.length());
            item.put("modified", child.lastModified());
            result.add(item);
        }
        return result;
    }

    /** 获取外部缓存目录路径，不可用时使用内部缓存目录。 */
    @Override
    public String getCachePath() {
        File cache = getExternalCacheDir();
        // Falls back to the internal cache when external storage is unavailable, so appendLog
        // always has a directory to write to.
        return cache != null ? cache.getPath() : getCacheDir().getPath();
    }

    /** Number 转 long。 */
    public static long unboxLong(Object obj) {
        // Throws ClassCastException for a non-Number and NullPointerException for null;
        // vibrateWaveform uses it to turn Rhino array items into long timings.
        return ((Number) obj).longValue();
    }

    /** 判断指定包名的应用是否安装。 */
    @Override
    public boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            // Any exception, including NameNotFoundException for an unknown package, is reported
            // as not installed.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 根据包名获取应用显示名称。 */
    @Override
    public String getAppName(String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            return String.valueOf(getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return null;
        }
    }

    /** 返回所有已安装应用的包名列表（已排序）。 */
    @Override
    public List<String> getAppList() {
        List<String> result = new ArrayList<>();
        try {
            // If getInstalledApplications throws, the caught error leaves the list empty, and the
            // empty list is still sorted and returned.
            for (ApplicationInfo app : getPackageManager().getInstalledApplications(0))
                result.add(app.packageName);
        } catch (Exception e) {
            Log.w("GCFW", "读取应用列表失败", e);
        }
        Collections.sort(result);
        return result;
    }

    /** 启动指定应用的主界面（或指定 Activity）。 */
    @Override
    public boolean launchApp(String packageName, String className) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            // The launcher intent is used only when no class name is given. The explicit
            // setClassName path is taken whenever that lookup is skipped or returns null.
            Intent intent = (className == null || className.isEmpty())
                    ? getPackageManager().getLaunchIntentForPackage(packageName) : null;
            if (intent == null) {
                intent = new Intent();
                intent.setClassName(packageName, className);
            }
            // NEW_TASK is required because the activity is started from a Service context, which
            // has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 设置指定音频流的静音状态。 */
    @Override
    public void setMute(int stream, boolean mute) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        int direction = mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
        try {
            // Flags 0 mean no volume UI is shown and no sound is played when the mute changes.
            audio.adjustStreamVolume(stream, direction, 0);
        } catch (Exception e) {
            Log.w("GCFW", "静音失败", e);
        }
    }

    /** 将文本写入系统剪贴板。 */
    @Override
    public void setClipboard(String text) {
        if (clipboard == null)
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip has a null label; only the text is placed on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** 获取第 index 项剪贴板数据，优先返回文本，其次返回 URI 字符串，无数据返回 \"null\"。 */
    @Override
    public String getClipboard(int index) {
        if (clipboard == null)
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Text wins over URI for the same item. An index at or beyond the item count, an empty
        // clipboard, or an item with neither text nor URI returns the string "null" rather than
        // null.
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > index) {
                ClipData.Item item = clip.getItemAt(index);
                if (item.getText() != null)
                    return item.getText().toString();
                if (item.getUri() != null)
                    return item.getUri().toString();
            }
        }
        return "null";
    }

    /** 查询屏幕亮屏状态。 */
    @Override
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /** 设置屏幕常亮（SCREEN_BRIGHT_WAKE_LOCK）。 */
    @Override
    public void keepScreenOn(final boolean on) {
        try {
            if (on) {
                // The lock is created once; later calls only acquire or release it.
                if (screenWakeLock == null) {
                    final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    if (pm == null) return;
                    screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "gcfw:screen");
                    screenWakeLock.setReferenceCounted(false);
                }
                // acquire has no timeout, so the screen stays on until keepScreenOn(false).
                // onDestroy makes that call.
                if (!screenWakeLock.isHeld()) screenWakeLock.acquire();
            } else if (screenWakeLock != null && screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
        } catch (Exception e) {
            Log.w("GCFW", "设置屏幕常亮失败", e);
        }
    }

    /** 判断设备是否正在充电。 */
    @Override
    public boolean isCharging() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }

    /** 发送媒体按键（按下与抬起）。 */
    @Override
    public void sendMediaKey(int keyCode) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        try {
            // Both events share one timestamp and a repeat count of 0, forming a single press and
            // release of the key.
            long now = SystemClock.uptimeMillis();
            audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        } catch (Exception e) {
            Log.w("GCFW", "发送媒体按键失败", e);
        }
    }

    /** 查询指定流当前音量，返回百分比（0-100），失败返回 -1。 */
    @Override
    public int getVolume(int stream) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return -1;
        try {
            int max = audio.getStreamMaxVolume(stream);
            // A stream with no volume steps reports 0 instead of dividing by zero.
            if (max <= 0) return 0;
            int current = audio.getStreamVolume(stream);
            // Example: current 7 of max 15 gives 7 * 100 / 15 = 46.67, which rounds to 47.
            return Math.round(current * 100f / max);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 设置指定流音量，value（0-100）按比例换算到系统档位后写入。 */
    @Override
    public void setVolume(int stream, int value) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        try {
            int max = audio.getStreamMaxVolume(stream);
            // 百分比 → 系统档位（四舍五入）
            int target = Math.round(Math.max(0, Math.min(100, value)) / 100f * max);
            audio.setStreamVolume(stream, target, 0);
        } catch (Exception e) {
            Log.w("GCFW", "设置音量失败", e);
        }
    }

    /** 获取电池电量百分比，失败返回 -1。 */
    @Override
    public int getBatteryLevel() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // -1 covers only a missing BatteryManager; whatever getIntProperty returns is passed
        // through unchanged.
        return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** 空操作。 */
    public static void noOp() {
    }

    public static void noOpAlt() {
    }

    /** 检查目标文件读取权限，无权限则提示并打开所有文件访问权限设置。 */
    public final void checkFileAccess(File file) {
        // Only shows a prompt and opens the all-files-access settings; the caller goes on and
        // builds its intent even without read access.
        if (!file.canRead()) {
            ToastOverlay.showMessage(getString(R.string.permission_denied_read_file));
            AppHelper.startSettings(getApplicationContext(), Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, true);
        }
    }

    /** 确保目录存在，不存在时创建。 */
    @Override
    public boolean mkdirs(String path) {
        if (path == null || path.isEmpty()) return false;
        File file = new File(path);
        // 已是目录，或创建目录成功即视为可用
        return file.isDirectory() || file.mkdirs();
    }

    @Override
    public int getScreenWidth() {
        return floatWindow == null ? 0 : floatWindow.getScreenWidth();
    }

    /** 在主线程把内容追加到脚本（路径可带或不带 .gs 后缀）。 */
    @Override
    public void appendGs(String path, String content) {
        // Posted so the file is read and the window updated on the main thread. The read happens
        // when the message runs, not when appendGs is called.
        handler.post(() -> appendToScript(path, content));
    }

    @Override
    public int getDisplayRotation() {
        return floatWindow == null ? 0 : floatWindow.getDisplayRotation();
    }

    @Override
    public int getViewHeight() {
        return floatWindow == null ? 0 : floatWindow.getViewHeight();
    }

    /**
     * 按 Iterator 中依次给出的方法名与参数构造 Intent 并启动。
     * 以 "$f" 开头的数据表示外部存储中的文件，经 FileProvider 转为 URI。
     */
    @SuppressWarnings("unchecked")
    @Override
    public void startIntent(Object component, Iterator parts) {
        // 方法名在列表中的下标对应下方 switch 的分支
        List<String> methods = Arrays.asList("addCategory", "addFlags", "putExtra", "setAction",
                "setComponent", "setData", "setDataAndType", "setFlags", "setPackage", "setType");
        try {
            Intent intent = null;
            // Only a non-empty String selects a package's launcher intent; any other component
            // value, or a failed lookup, leads to a blank intent.
            if (component instanceof String && !component.equals("")) {
                try {
                    // 以该包的启动 Intent 为基础
                    intent = getPackageManager().getLaunchIntentForPackage((String) component);
                } catch (Exception e) {
                    Log.d("GCFW", "获取启动 Intent 失败: " + component, e);
                }
            }

            // 没有启动 Intent 时使用空 Intent
            // A launch intent already carries NEW_TASK; a blank one needs it too, to start from a
            // Service.
            if (intent == null) {
                intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            while (parts.hasNext()) {
                String method = (String) parts.next();
                int index = methods.indexOf(method);
                switch (index) {
                    case 0 -> intent.addCategory(((String) parts.next()));
                    // Script numbers arrive as Double, so flags are cast from Double; any other
                    // type throws and ends up in the outer catch.
                    case 1 -> intent.addFlags(((Double) parts.next()).intValue());
                    case 2 -> {
                        String name = (String) parts.next();
                        Object value = parts.next();
                        // Only Boolean, Double and String extras are stored. An integer from a
                        // script is stored as a double extra, and a value of any other type is
                        // consumed and dropped.
                        if (value instanceof Boolean) intent.putExtra(name, (boolean) value);
                        else if (value instanceof Double) intent.putExtra(name, (double) value);
                        else if (value instanceof String) intent.putExtra(name, (String) value);
                    }
                    case 3 -> intent.setAction((String) parts.next());
                    // Java evaluates arguments left to right, so the first item read is the
                    // package and the second is the class name.
                    case 4 -> intent.setComponent(new ComponentName((String) parts.next(), (String) parts.next()));
                    case 5 -> {
                        String value = parts.next().toString();
                        if (value.startsWith("$f")) {
                            // The two-character prefix is cut off and the rest is resolved under
                            // external storage; for example "$fDCIM/a.jpg" becomes the file
                            // DCIM/a.jpg there, shared through the FileProvider authority.
                            File file = new File(Environment.getExternalStorageDirectory(), value.substring(2));
                            checkFileAccess(file);
                            intent.setData(FileProvider.getUriForFile(getApplicationContext(),
                                    "ixlalor.gcfw.fileprovider", file));
                        } else intent.setData(Uri.parse(value));
                    }
                    case 6 -> {
                        String value = parts.next().toString();
                        if (value.startsWith("$f")) {
                            File file = new File(Environment.getExternalStorageDirectory(), value.substring(2));
                            checkFileAccess(file);
                            // The MIME type is the item after the data string, in both the file
                            // and the plain-URI branch.
                            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),
                                    "ixlalor.gcfw.fileprovider", file), (String) parts.next());
                        } else intent.setDataAndType(Uri.parse(value), (String) parts.next());
                    }
                    // setFlags replaces every flag already on the intent, NEW_TASK included;
                    // addFlags keeps them.
                    case 7 -> intent.setFlags(((Double) parts.next()).intValue());
                    case 8 -> intent.setPackage(((String) parts.next()));
                    case 9 -> intent.setType((String) parts.next());
                }
            }
            // Any failure along the way (a wrong cast, running out of items, no matching activity)
            // is caught below and shown with an "IllegalArgument" prefix, so nothing is started.
            startActivity(intent);
        } catch (Exception e) {
            ToastOverlay.showMessage("IllegalArgument\n" + e);
        }
    }

    /** Number 转换辅助。 */
    public static int unboxIntValue(Object number) {
        // Same cast rules as unboxLong: a non-Number throws ClassCastException and null throws
        // NullPointerException.
        return ((Number) number).intValue();
    }

    public static long unboxLongValue(Object number) {
        return ((Number) number).longValue();
    }

    /** 用系统默认方式打开 URL。 */
    @Override
    public boolean openUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            // The system picks the handler for the URL's scheme. With no handler, startActivity
            // throws and false is returned after the message.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            return false;
        }
    }

    /** 向文件追加一行文本，必要时创建父目录。 */
    @Override
    public boolean appendFile(String path, String content) {
        // Missing parent directories are created first, and a failed mkdirs returns false before
        // anything is written. A null content writes an empty line.
        if (path == null || path.isEmpty()) return false;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs())
                return false;
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write((content == null ? "" : content).concat("\n").getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            Log.w("GCFW", "追加文件失败: ".concat(path), e);
            return false;
        }
    }

    /** 设置手电筒。 */
    @Override
    public void setTorchMode(boolean enabled) {
        if (cameraManager == null) cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Always targets camera id "0". Only CameraAccessException is caught, so other
            // exceptions from setTorchMode reach the caller.
            cameraManager.setTorchMode("0", enabled);
        } catch (CameraAccessException e) {
            Log.w("GCFW", "切换手电筒失败", e);
        }
    }

    /** 通过系统分享面板分享文件，可附带文本。 */
    @Override
    public boolean shareFile(String path, String content) {
        if (path == null || path.isEmpty()) return false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                ToastOverlay.showMessage(getString(R.string.file_not_found_msg, path));
                return false;
            }
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; the catch below turns that into a message and false.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "ixlalor.gcfw.fileprovider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeTypeOf(path));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            if (content != null && !content.isEmpty())
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            // The read grant is set on both the inner intent and the chooser so the receiving app
            // can open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_menu_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
            return true;
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            return false;
        }
    }

    /** 读取脚本配置变量，无配置时返回 null。 */
    @Override
    public String getConfig(String key) {
        return configStore == null ? null : configStore.getConfig().getVar(key);
    }

    /** 删除指定路径的文件。 */
    @Override
    public boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) return false;
        try {
            // File.delete removes a directory only when it is empty; otherwise it returns false.
            return new File(path).delete();
        } catch (Exception e) {
            return false;
        }
    }

    /** 写入脚本配置变量并保存。 */
    @Override
    public void saveConfig(String key, String value) {
        if (configStore == null || key == null || key.isEmpty()) return;
        try {
            // The value is set outside the lock; only the save is serialized, and only against
            // other code that also locks configStore.
            configStore.getConfig().putVar(key, value);
            synchronized (configStore) {
                configStore.saveConfig();
            }
        } catch (Exception e) {
            Log.w("GCFW", "保存配置失败: ".concat(key), e);
        }
    }

    public static int unboxInt(Object obj) {
        return ((Number) obj).intValue();
    }

    /**
     * 按时序数组振动；设备支持振幅控制且给出振幅数组时一并使用。
     */
    @Override
    public void vibrateWaveform(NativeArray times, Object values, int repeat) {
        if (vibrator == null)
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 将 NativeArray(rhino) 转换为 long[](Vibrator)
        long[] timings = times.stream().mapToLong(FloatingService::unboxLong).toArray();
        VibrationEffect effect;
        // Amplitudes are used only when an array is passed and the hardware supports them;
        // otherwise the timings alone drive the pattern. A repeat of -1 plays the pattern once.
        if (values instanceof NativeArray && vibrator.hasAmplitudeControl()) {
            // 将 NativeArray(rhino) 转换为 int[](Vibrator)
            int[] amplitudes = ((NativeArray) values).stream().mapToInt(FloatingService::unboxInt).toArray();
            effect = VibrationEffect.createWaveform(timings, amplitudes, repeat);
        } else
            effect = VibrationEffect.createWaveform(timings, repeat);
        vibrator.vibrate(effect);
    }

    /**
     * 单次振动；设备支持振幅控制且给出振幅时使用该振幅，否则使用默认振幅。
     */
    @Override
    public void vibrate(Number times, Object value) {
        if (vibrator == null)
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        VibrationEffect effect;
        // With amplitude support, the given number is used as the amplitude; without it, or when
        // value is not a Number, the default amplitude applies. times is the duration in
        // milliseconds.
        if (value instanceof Number && vibrator.hasAmplitudeControl()) {
            effect = VibrationEffect.createOneShot(times.longValue(), ((Number) value).intValue());
        } else
            effect = VibrationEffect.createOneShot(times.longValue(), VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(effect);
    }

    /**
     * 获取悬浮窗在屏幕上的边界（left/top/right/bottom），不可用时返回 null。
     */
    @Override
    public Map<String, Object> getWindowRect() {
        if (floatWindow == null) return null;
        // The bounds array is read as left, top, right, bottom by position, and the LinkedHashMap
        // keeps the keys in that order for the script.
        int[] bounds = floatWindow.getBoundsOnScreen();
        if (bounds == null) return null;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("left", bounds[0]);
        map.put("top", bounds[1]);
        map.put("right", bounds[2]);
        map.put("bottom", bounds[3]);
        return map;
    }

    /**
     * 设置面板可见性。
     */
    @Override
    public void setWindowVisible(boolean visible) {
        if (floatWindow != null) floatWindow.postSetVisible(visible);
    }

    /**
     * 设置面板位置。
     */
    @Override
    public void setPosition(int x, int y) {
        if (floatWindow != null) floatWindow.postSetPosition(x, y);
    }

    @Override
    public void setWindowFlags(int value) {
        if (floatWindow != null) floatWindow.postSetFlags(value);
    }

    /**
     * 返回无障碍服务实例。
     */
    @Override
    public ScriptApi getAccessibilityService() {
        // Unlike runWithAccessibility, this does not check isServiceRunning; callers get whatever
        // the static field holds.
        return IxlalorAccessibility.instance;
    }

    @Override
    public Context getContext() {
        return this;
    }

}
