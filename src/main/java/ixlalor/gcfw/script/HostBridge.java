/*
 * Declares what the script host must provide: the floating window's position, size, visibility and
 * flags, screen, battery, volume and vibration state, clipboard, files and paths, installed apps,
 * intents and URLs, config values and GS scripts. Implementations are not shown, so what each call
 * does beyond its signature rests on them.
 */
package ixlalor.gcfw.script;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.mozilla.javascript.NativeArray;

public interface HostBridge {
    Context getContext();

    int getWindowX();

    String getConfig(String key);

    void appendLog(String message);

    void showUiXml();

    List<GsConfig> getGsConfigs();

    List<String> getAppList();

    Map<String, Object> getWindowRect();

    List<Map<String, Object>> listFiles(String dir);

    void cancelVibrate();

    void closeFloatingWindow();

    void setWindowExpanded(boolean expand);

    void setTorchMode(boolean enabled);

    void setMute(int stream, boolean mute);

    void sendMediaKey(int keyCode);

    void setPosition(int x, int y);

    void setVolume(int stream, int percent);

    void setWindowAlpha(float alpha);

    void keepScreenOn(boolean on);

    void setWindowVisible(boolean visible);

    void setWindowFlags(int flags);

    boolean isScreenOn();

    boolean isWindowExpanded();

    boolean isCharging();

    int getWindowY();

    int getViewHeight();

    int getScreenHeight();

    int getScreenWidth();

    int getDisplayRotation();

    int getViewWidth();

    String getStoragePath();

    /**
     * Takes an index, so the caller picks which clipboard item to read.
     */
    String getClipboard(int index);

    boolean isAppInstalled(String pkg);

    boolean openUrl(String url);

    String getAppName(String pkg);

    void appendGs(String name, String text);

    void saveConfig(String key, String value);

    boolean mkdirs(String path);

    void addGs(String name, String src);

    void setClipboard(String text);

    String getCachePath();

    boolean shareFile(String path, String text);

    boolean launchApp(String pkg, String cls);

    boolean appendFile(String path, String text);

    /**
     * Takes Number and Object instead of primitives, so raw script values can be passed;
     * converting them is left to the implementation.
     */
    void vibrate(Number milliseconds, Object amplitude);

    /**
     * The package comes as an Object and the other parts as an iterator, which allows an
     * open-ended list of values from a script.
     */
    void startIntent(Object pkg, Iterator<?> parts);

    int getVolume(int stream);

    /**
     * Returns a ScriptApi from the host.
     */
    ScriptApi getAccessibilityService();

    boolean deleteFile(String path);

    /**
     * Opens url in a WebView. A link that urlFilter accepts goes to the system with the URI that
     * urlMapper gives; pageMapper, which may be null, gives the action for a finished page.
     */
    void webViewJump(
            String url,
            Function<String, Boolean> urlFilter,
            Function<String, String> urlMapper,
            Function<String, String> pageMapper
    );

    /**
     * Takes a Rhino NativeArray, so a JavaScript array from a script can be passed directly as the
     * timings.
     */
    void vibrateWaveform(NativeArray timings, Object amplitudes, int repeat);

    int getBatteryLevel();
}
