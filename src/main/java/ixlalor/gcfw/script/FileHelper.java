/*
 * Keeps config.json and the .gs files under baseDir/gs in step with the in-memory script state.
 * loadConfig reads the config, or creates and saves a default one, and then rebuilds gsConfigs
 * from gsList. reloadAll parses every GsConfig and fills the shared jsSources and eventHandlers.
 * reloadIfChanged does both steps only when the fingerprint of the gs directory and config.json
 * has moved. The enable, disable, register, ignore, rename and delete methods edit gsList and
 * ignoredGs together with gsConfigs, but only saveConfig writes them to disk. config stays null
 * until loadConfig or loadDefaultConfig has run, so those must come first.
 */
package ixlalor.gcfw.script;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import app.AppHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 脚本配置管理类 */
public class FileHelper {
    /**
     * Null until loadConfig or loadDefaultConfig runs; every method that reaches
     * config.getGsList() or getIgnoredGs() needs it set first.
     */
    public AppConfig config;
    /**
     * After loadConfig, holds one GsConfig per non-empty gsList entry, in list order; reloadAll
     * drops the entries whose file is missing.
     */
    public ArrayList<GsConfig> gsConfigs;
    /**
     * Holds the .gs names that the last refreshScripts found in neither gsList nor ignoredGs; each
     * scan clears it first.
     */
    public final ArrayList<String> newScripts;
    public final Gson gson;
    public final ArrayList<String> jsSources = new ArrayList<>();//各脚本的 JavaScript 源代码
    /**
     * Maps an event name to the handler function names of every script, in gsConfigs order;
     * reloadAll rebuilds it from scratch.
     */
    public final ArrayMap<String, List<String>> eventHandlers = new ArrayMap<>();
    public final String baseDir;
    /**
     * Holds the fingerprint from the last successful reloadAll; reloadIfChanged compares the
     * current fingerprint against it.
     */
    public long lastFingerprint = -1;
    public final Context context;

    public FileHelper(Context context) {
        this.context = context;
        this.baseDir = AppHelper.getStoragePath(context);
        GsonBuilder builder = new GsonBuilder();
        // Pretty printing keeps the saved config.json readable and editable by hand.
        builder.setPrettyPrinting();
        this.gson = builder.create();
        gsConfigs = new ArrayList<>();
        newScripts = new ArrayList<>();
    }

    public void saveConfig() throws IOException {
        AppHelper.writeFile(baseDir + "/config.json", gson.toJson(config));
    }

    public void loadDefaultConfig(){
        this.config = new AppConfig();
        this.config.setDefault();
    }

    /**
     * Clears the ignored mark first and then adds the path to both gsList and gsConfigs; nothing
     * is saved.
     */
    public void enableScript(String path) {
        removeIgnored(path);
        registerScript(path);
    }

    /**
     * index points into gsList, so an out-of-range index throws before any list changes; the
     * removed path goes to ignoredGs once, with no duplicates.
     */
    public String disableScriptAt(int index) {
        String relativePath = config.getGsList().remove(index);
        if (!config.getIgnoredGs().contains(relativePath)) {
            config.getIgnoredGs().add(relativePath);
        }
        gsConfigs.remove(new GsConfig(relativePath));
        return relativePath;
    }

    public void removeIgnored(String relativePath) {
        config.getIgnoredGs().remove(relativePath);
    }

    /**
     * Adds to each list only if the path is absent, so calling it twice leaves a single entry in
     * each.
     */
    public void registerScript(String relativePath) {
        if (!config.getGsList().contains(relativePath)) {
            config.getGsList().add(relativePath);
        }
        GsConfig gsConfig = new GsConfig(relativePath);
        if (!gsConfigs.contains(gsConfig)) {
            gsConfigs.add(gsConfig);
        }
    }

    /**
     * 扫描 gs 目录，把新发现的脚本记入 newScripts，并从配置中去掉已不存在的脚本。
     */
    public void refreshScripts() {
        // Copies of both lists; every name found on disk is struck off, so whatever remains
        // afterwards has no file.
        ArrayList<String> staleList = new ArrayList<>(getConfig().getGsList());
        ArrayList<String> staleIgnored = new ArrayList<>(config.getIgnoredGs());
        newScripts.clear();
        File gsDir = new File(baseDir + "/gs");
        File[] files = gsDir.listFiles(new FileOnlyFilter());
        // listFiles gives null when the directory is missing or unreadable; then nothing is struck
        // off and every listed or ignored script is dropped below.
        if (files != null) {
            Arrays.asList(files).forEach((file) -> {
                String fileName = file.getName();
                if (!fileName.endsWith(".gs")){
                    return;
                }
                boolean isInList = staleList.contains(fileName);
                if (isInList) {
                    staleList.remove(fileName);
                }
                boolean isIgnored = staleIgnored.contains(fileName);
                if (isIgnored) {
                    staleIgnored.remove(fileName);
                }
                // A file that is both listed and ignored stays enabled: it is dropped only from
                // ignoredGs.
                if (isInList && isIgnored) {
                    config.getIgnoredGs().remove(fileName);
                } else if (!isInList && !isIgnored) {
                    newScripts.add(fileName);
                }
            });
        }
        // Only names with no matching .gs file reach these removals.
        config.getGsList().removeAll(staleList);
        config.getIgnoredGs().removeAll(staleIgnored);
    }

    /**
     * Returns true when it reloaded; loadConfig runs first so gsConfigs matches the current gsList
     * before parsing.
     */
    public boolean reloadIfChanged() throws IOException {
        long fingerprint = computeFingerprint();
        if (fingerprint == lastFingerprint) {
            return false;
        }
        loadConfig();
        reloadAll();
        return true;
    }

    public void reloadAll() {
        // The fingerprint is taken before any file is read, so a file that changes during the
        // reload yields a new fingerprint and causes another reload next time.
        long fingerprint = computeFingerprint();
        // 1. 彻底清空旧状态
        eventHandlers.clear();
        jsSources.clear();
        
        List<GsConfig> failedConfigs = new ArrayList<>();
        ArrayMap<String, List<ScriptParser.ScriptEntry>> parsedEntries = new ArrayMap<>();
        
        // 2. 解析源文件，提取配置与函数
        for (GsConfig gsConfig : gsConfigs) {
            // Each config is reset before it is parsed again.
            gsConfig.reset();
            List<ScriptParser.ScriptEntry> entries = new ArrayList<>();
            // The list is registered under the script name before parsing, so buildEntries still
            // gets whatever entries were parsed before an exception.
            parsedEntries.put(gsConfig.getName(), entries);
            
            try {
                ScriptParser.parseScript(gsConfig, readScriptSource(gsConfig.getName()), entries);
            } catch (FileNotFoundException e) {
                failedConfigs.add(gsConfig);
                continue;
            } catch (Exception e) {
                gsConfig.addIssue(0, e.toString());
            }
            
            String jsSource = gsConfig.getJsSource();
            if (!jsSource.isEmpty()) {
                jsSources.add(jsSource);
            }
            
            // 把本脚本的事件处理函数合并到全局 eventHandlers
            gsConfig.getEvents().forEach((event, functions) -> {
                List<String> allFuncs = eventHandlers.get(event);
                if (allFuncs == null) {
                    allFuncs = new ArrayList<>();
                    eventHandlers.put(event, allFuncs);
                }
                allFuncs.addAll(functions);
            });
        }
        
        // 3. 移除找不到的文件
        gsConfigs.removeAll(failedConfigs);
        
        // 4. 生成各脚本的调用条目
        String defaultFunction = ScriptParser.findDefaultFunction(gsConfigs);
        for (GsConfig gsConfig : gsConfigs) {
            ScriptParser.buildEntries(gsConfig, parsedEntries.get(gsConfig.getName()), defaultFunction);
        }
        
        ScriptParser.checkDuplicateFunctions(gsConfigs);
        // Stored only at the end, after a full reload, so a reload that throws is tried again on
        // the next reloadIfChanged.
        lastFingerprint = fingerprint;
    }

    /**
     * Writes each bundled category resource into the gs directory unless a file of that name
     * already exists, so user edits are kept; a failed write is logged and the other categories
     * still go ahead.
     */
    public void extractDefaults() {
        Category.CATEGORIES.forEach(category -> {
            File target = new File(baseDir + "/gs", category.getFileName());
            if (target.exists()) {
                return;
            }
            try {
                AppHelper.writeRawResource(context, category.resId, target.getPath());
            } catch (IOException e) {
                Log.e("GCFW", e.toString());
            }
        });
    }

    /**
     * Sorting by name makes the result independent of listFiles order; the name, modification time
     * and length of every file, plus those of config.json, feed a 31-based hash. With no files and
     * no config.json, File gives 0 for both fields: 17 → 527 → 16337.
     */
    public long computeFingerprint() {
        long hash = 17;
        File gsDir = new File(baseDir + "/gs");
        File[] files = gsDir.listFiles(new ValidFileFilter());
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            for (File file : files) {
                hash = 31 * hash + file.getName().hashCode();
                hash = 31 * hash + file.lastModified();
                hash = 31 * hash + file.length();
            }
        }
        File configFile = new File(baseDir + "/config.json");
        hash = 31 * hash + configFile.lastModified();
        hash = 31 * hash + configFile.length();
        return hash;
    }

    /**
     * The script is dropped from both lists even when the file delete fails; the return value is
     * the name on success and null otherwise.
     */
    public String deleteScript(String name) {
        gsConfigs.remove(new GsConfig(name));
        config.getGsList().remove(name);
        return new File(baseDir + "/gs/" + name).delete() ? name : null;
    }

    public AppConfig getConfig() {
        return config;
    }

    public ArrayMap<String, List<String>> getEventHandlers() {
        return eventHandlers;
    }

    public ArrayList<String> getJsSources() {
        return jsSources;
    }

    /**
     * relativePath is resolved under baseDir/gs.
     */
    public String readScriptSource(String relativePath) throws IOException {
        return AppHelper.readFile(String.format("%s/gs/%s",baseDir,relativePath));
    }

    public boolean hasScript(String relativePath) {
        return new File(String.format("%s/gs/%s",baseDir,relativePath)).exists();
    }

    /**
     * Adds the path once and leaves gsList untouched, so the script can be both listed and ignored
     * until refreshScripts settles it.
     */
    public void ignoreScript(String scriptPath) {
        if (!config.getIgnoredGs().contains(scriptPath)) {
            config.getIgnoredGs().add(scriptPath);
        }
    }
    public void loadConfig() throws IOException{
        File configFile = new File(baseDir + "/config.json");
        try {
            // A missing file, bad JSON or an empty file, for which Gson returns null, all leave
            // config null and lead to the default below.
            this.config = gson.fromJson(AppHelper.readFile(configFile.getPath()), AppConfig.class);
        } catch (FileNotFoundException e) {
            // 首次运行还没有 config.json, 配置为空时下面写入默认配置
        } catch (JsonSyntaxException e) {
            // 解析失败只记录警告, 配置为空时下面会退回默认配置
            Log.w("GCFW", "配置文件解析失败, 将使用默认配置", e);
        }
        // Only when no usable config was read are the defaults saved and the bundled scripts
        // extracted.
        if (this.config == null) {
            loadDefaultConfig();
            saveConfig();
            extractDefaults();
        }

        // 配置中缺少列表字段时补空列表
        if (this.config.getGsList() == null) {
            this.config.setGsList(new ArrayList<>());
            saveConfig();
        }

        if (this.config.getIgnoredGs() == null) {
            this.config.setIgnoredGs(new ArrayList<>());
            saveConfig();
        }
        // gsConfigs is rebuilt from gsList each time, and null or empty names are skipped.
        gsConfigs.clear();
        for (String script : this.config.getGsList()) {
            if (script != null && !script.isEmpty()) {
                gsConfigs.add(new GsConfig(script));
            }
        }
    }
    /**
     * Keeps the old position in gsList; if the old path is absent, the new one is appended unless
     * it is already listed. The replacement GsConfig is new, so it holds no parse results until
     * the next reloadAll.
     */
    public void renameScript(String oldRelativePath, String newRelativePath) {
        int index = config.getGsList().indexOf(oldRelativePath);
        if (index >= 0) {
            config.getGsList().set(index, newRelativePath);
        } else if (!config.getGsList().contains(newRelativePath)) {
            config.getGsList().add(newRelativePath);
        }

        int gsConfigIndex = gsConfigs.indexOf(new GsConfig(oldRelativePath));
        if (gsConfigIndex >= 0) {
            gsConfigs.set(gsConfigIndex, new GsConfig(newRelativePath));
        }
    }

    public void writeScript(String relativePath, String content) throws IOException {
        AppHelper.writeFile(String.format("%s/gs/%s", baseDir, relativePath), content);
    }
}
