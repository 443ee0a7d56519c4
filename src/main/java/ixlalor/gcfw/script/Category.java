/*
 * Lists the built-in samples as display name plus raw resource id, and pairs a title with script
 * text once a sample is loaded. CategoryItem.getFileName turns a sample name into the .gs file
 * name that AppConfig.setDefault enables.
 */
package ixlalor.gcfw.script;

import ixlalor.gcfw.R;

import java.util.List;

/** 一个已加载的内置示例脚本: 标题和脚本内容 */
public class Category {
    /** 内置示例脚本, 每个对应一个 raw 资源 */
    public static final List<CategoryItem> CATEGORIES = List.of(
            new CategoryItem("连点器", R.raw.auto_click),
            new CategoryItem("快捷短语", R.raw.quick_word),
            new CategoryItem("悬浮窗", R.raw.floating_window),
            new CategoryItem("系统功能", R.raw.system),
            new CategoryItem("其他示例", R.raw.other_examples),
            new CategoryItem("函数库", R.raw.function_library));

    public final String title;
    public final String script;

    public Category(String title, String script) {
        this.title = title;
        this.script = script;
    }

    public String getTitle() {
        return title;
    }

    /** 脚本内容 */
    public String getScript() {
        return script;
    }

    /** 示例名和它的 raw 资源 */
    public static class CategoryItem {
        public final String name;
        public final int resId;

        public CategoryItem(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }

        /** 保存到 gs 目录时的文件名 */
        public String getFileName() {
            // For example "连点器" becomes "连点器.gs", the same form GsConfig.getTitle strips back when
            // no title is set.
            return name + ".gs";
        }
    }
}
