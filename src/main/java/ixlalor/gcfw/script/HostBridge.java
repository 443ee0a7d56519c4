package ixlalor.gcfw.script;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.mozilla.javascript.NativeArray;

/**
 * Host operations that script code reaches through this interface. The host supplies every
 * implementation.
 */
public interface HostBridge {
    Context getContext();

    int getDepth();

    String formatText(String text);

    void notifyText(String message);

    void clearAll();

    List<GsConfig> getGsConfigs();

    List<String> getNames();

    Map<String, Object> getSettings();

    List<Map<String, Object>> queryRows(String sql);

    void refresh();

    void reset();

    void setActive(boolean active);

    void setEnabled(boolean enabled);

    void setFlagAt(int index, boolean value);

    void setLimit(int maxId);

    void setPosition(int x, int y);

    void setRange(int width, int height);

    void setScale(float scale);

    void setVisible(boolean visible);

    void setAutoSave(boolean value);

    void setMode(int mode);

    boolean isReady();

    boolean isOpen();

    boolean isRunning();

    int getSize();

    int getViewHeight();

    int getWidth();

    int getOffset();

    int getPriority();

    int getHeight();

    String getTitle();

    String getLabel(int index);

    boolean isBlocked(String id);

    boolean isAvailable(String id);

    String getValue(String key);

    void saveValue(String key, String value);

    void putValue(String key, String value);

    boolean hasItem(String key);

    void putPair(String key, String value);

    void removeItem(String key);

    String getCachePath();

    boolean matchesPair(String first, String second);

    boolean equalsValue(String first, String second);

    boolean matchesPrefix(String value, String needle);

    void setNumber(Number number, Object fallback);

    void fillFrom(Object target, Iterator<?> source);

    int adjustCount(int delta);

    ScriptApi getResult();

    boolean deleteFile(String path);

    /**
     * Each event name gets three callbacks on a String input: a Boolean check, a conversion and a
     * fallback.
     */
    void registerHandler(
            String eventName,
            Function<String, Boolean> validator,
            Function<String, String> converter,
            Function<String, String> fallback
    );

    void setElement(NativeArray array, Object index, int value);

    int getIndex();
}
