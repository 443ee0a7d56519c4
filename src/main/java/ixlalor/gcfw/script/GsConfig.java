/*
 * Collects everything parsing one script yields: optional title, no-UI flag, default function,
 * event bindings, panel entries, declared functions, JS source and issue messages. Equality and
 * hashing use only the file name, so two instances for one file match in sets and lists even while
 * their parse results differ. The collections are final and cleared in place by reset, so lists
 * and maps obtained through the getters remain the live ones after a re-parse.
 */
package ixlalor.gcfw.script;

import app.AppHelper;

import ixlalor.gcfw.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * gs 目录里的一个脚本: 由文件名创建, 按文件名判等; 解析结果由 {@link ScriptParser} 填入,
 * {@link #reset} 回到未解析状态
 */
public class GsConfig {
    public final String name;
    /** #name 指定的标题, 没有时为 null */
    public String title;
    public boolean noUi;
    public String defaultFunction;
    /** 事件名 -> 处理函数名, 按登记顺序 */
    public final Map<String, List<String>> events = new LinkedHashMap<>();
    /**
     * Kept in the order entries are added.
     */
    public final List<Entry> entries = new ArrayList<>();
    /** #js 之后声明的函数名 */
    public final List<String> functions = new ArrayList<>();
    /**
     * Starts as an empty string rather than null, and reset restores that, so it can be read
     * before any parse.
     */
    public String jsSource = "";
    public final List<String> issues = new ArrayList<>();

    public GsConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 没有 #name 时用去掉 .gs 的文件名 */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        // Three is the length of ".gs": "连点器.gs" gives "连点器", and a name without the suffix is
        // returned unchanged.
        return name.endsWith(".gs") ? name.substring(0, name.length() - 3) : name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNoUi() {
        return noUi;
    }

    public void setNoUi(boolean noUi) {
        this.noUi = noUi;
    }

    public String getDefaultFunction() {
        return defaultFunction;
    }

    public void setDefaultFunction(String defaultFunction) {
        this.defaultFunction = defaultFunction;
    }

    public Map<String, List<String>> getEvents() {
        return events;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public String getJsSource() {
        return jsSource;
    }

    public void setJsSource(String jsSource) {
        this.jsSource = jsSource;
    }

    /** 第 0 行表示整个脚本, 其他行号写进问题文字里 */
    public void addIssue(int line, String message) {
        // For a nonzero line the stored text comes from the issue_at_line string resource filled
        // with the line and the message, so this call needs AppHelper's resources to be available.
        issues.add(line == 0 ? message : AppHelper.getStringRes(R.string.issue_at_line, line, message));
    }

    public List<String> getIssues() {
        return issues;
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }

    /** 清空解析结果, 同一个实例可以重新解析 */
    public void reset() {
        // The final name is kept, and title goes back to null so getTitle falls back to the file
        // name.
        title = null;
        noUi = false;
        defaultFunction = null;
        events.clear();
        entries.clear();
        functions.clear();
        jsSource = "";
        issues.clear();
    }

    @Override
    public boolean equals(Object o) {
        // Only the name is compared; a null argument or a non-GsConfig object gives false.
        return o instanceof GsConfig && Objects.equals(name, ((GsConfig) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    /** 面板里的一个条目: 显示名和它执行的 js */
    public static class Entry {
        public final String key;
        public final String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
