/*
 * Keeps three pieces of state: the enabled script file names in panel order, the names the user
 * turned off, and string values saved by scripts. setDefault fills a fresh instance by enabling
 * every built-in sample. The var accessors also work on an instance whose map was never created.
 */
package ixlalor.gcfw.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** config.json 的内容(经 Gson 读写) */
public class AppConfig {
    /** 启用的脚本文件名, 按面板顺序 */
    public ArrayList<String> gsList;
    /** 用户停用的脚本文件名 */
    public ArrayList<String> ignoredGs;
    /** 脚本用 saveConfig 保存的值 */
    public Map<String, String> vars;

    public ArrayList<String> getGsList() {
        return gsList;
    }

    public void setGsList(ArrayList<String> gsList) {
        this.gsList = gsList;
    }

    public ArrayList<String> getIgnoredGs() {
        return ignoredGs;
    }

    public void setIgnoredGs(ArrayList<String> ignoredGs) {
        this.ignoredGs = ignoredGs;
    }

    public String getVar(String key) {
        // Returns null both when no map exists yet and when the key is absent, so callers cannot
        // tell these cases apart.
        return vars == null ? null : vars.get(key);
    }

    public void putVar(String key, String value) {
        // vars can still be null on an instance that never went through setDefault or got a map,
        // so the map is created on the first write.
        if (vars == null) {
            vars = new HashMap<>();
        }
        vars.put(key, value);
    }

    /** 首次运行: 启用全部内置脚本 */
    public void setDefault() {
        gsList = new ArrayList<>();
        // Each sample contributes its name plus ".gs", in CATEGORIES order, so the first-run panel
        // order follows that list.
        Category.CATEGORIES.forEach(item -> gsList.add(item.getFileName()));
        ignoredGs = new ArrayList<>();
        vars = new HashMap<>();
    }
}
