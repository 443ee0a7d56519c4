/*
 * Writes gs/ files and config.json into the app's storage and checks what FileHelper makes of
 * them. loadConfig reads config.json or creates it, and reloadAll parses each listed script into a
 * GsConfig and merges the scripts' event handlers and JS sources. The first test covers the script
 * syntax: titles, #ui, entry lines, #on events, top-level function names and the issue each bad
 * line raises. The second covers a first run, where loadConfig writes a default config and the
 * bundled scripts.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.AppHelper;

import ixlalor.gcfw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** gs/ 目录经 FileHelper.loadConfig + reloadAll 解析, 以及首次运行写出默认配置与内置脚本 */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    private Application app;
    private String base;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHelper.init(app);
        base = AppHelper.getStoragePath(app);
    }

    private static String issue(int line, int res, Object... args) {
        String text = AppHelper.getStringRes(res, args);
        return line == 0 ? text : AppHelper.getStringRes(R.string.issue_at_line, line, text);
    }

    @Test
    public void parsesListedScriptsAndDropsMissingOnes() throws Exception {
        // gone.gs is listed but has no file, so only a.gs and b.gs are parsed, in list order.
        AppHelper.writeFile(base + "/config.json",
                "{\"gsList\": [\"a.gs\", \"gone.gs\", \"b.gs\"], \"ignoredGs\": []}");
        // Covers every entry form: "label -> fn" calls fn with no arguments, "|" keeps the
        // expression as written, and a bare label calls the #default function with the label as a
        // string.
        AppHelper.writeFile(base + "/gs/a.gs", "#name 工具\n#default say\n#on onGsClick = clicked\n"
                + "// 注释\n打开 -> open\n问候 | greet(\"hi\")\n你好\n"
                + "#js\nfunction say(t) {}\nfunction open() {}\n  function nested() {}\nfunction clicked() {}");
        AppHelper.writeFile(base + "/gs/b.gs", "#ui none\n#bogus x\n#on onNothing = h\n#on onGsExit = 1x\n"
                + "-> f\n标签\n#js\nfunction open() {}");
        FileHelper helper = new FileHelper(app);
        helper.loadConfig();
        helper.reloadAll();

        assertEquals(2, helper.gsConfigs.size());
        GsConfig a = helper.gsConfigs.get(0);
        GsConfig b = helper.gsConfigs.get(1);
        assertEquals("a.gs", a.getName());
        assertEquals("工具", a.getTitle());
        assertFalse(a.isNoUi());
        List<String> entries = new ArrayList<>();
        a.getEntries().forEach(e -> entries.add(e.getKey() + "=" + e.getValue()));
        assertEquals(List.of("打开=open()", "问候=greet(\"hi\")", "你好=say(\"你好\")"), entries);
        assertEquals(Map.of("onGsClick", List.of("clicked")), a.getEvents());
        // Only unindented function declarations count; the indented nested one is left out.
        assertEquals(List.of("say", "open", "clicked"), a.getFunctions());
        // The source after #js, with a final newline added.
        assertEquals("function say(t) {}\nfunction open() {}\n  function nested() {}\nfunction clicked() {}\n",
                a.getJsSource());
        assertFalse(a.hasIssues());

        // b: 文件名当标题, 每个错误一条问题(带行号), 与 a 重名的函数记在 b 上
        assertEquals("b", b.getTitle());
        // #ui none sets noUi; an arrow line with no label and a label with no function give no
        // entries, only issues.
        assertTrue(b.isNoUi());
        assertTrue(b.getEntries().isEmpty());
        // Issues follow the file's line order, numbered from 1; the duplicate function comes last
        // with no line number and names a.gs.
        assertEquals(List.of(
                issue(2, R.string.issue_unknown_dir, "bogus"),
                issue(3, R.string.issue_unknown_ev, "onNothing"),
                issue(4, R.string.issue_bad_h, "1x"),
                issue(5, R.string.issue_empty_sheet, "-> f"),
                issue(6, R.string.issue_no_fn, "标签"),
                issue(0, R.string.issue_dup_fn, "open", "a.gs")), b.getIssues());
        // 未知事件照样登记, 全部脚本的处理函数合并到 eventHandlers
        assertEquals(List.of("h"), helper.getEventHandlers().get("onNothing"));
        // Handlers from every script, including one for an unknown event, are merged under their
        // event names.
        assertEquals(List.of("clicked"), helper.getEventHandlers().get("onGsClick"));
        assertEquals(2, helper.getJsSources().size());

        // 同一实例重新解析, 结果不叠加
        helper.reloadAll();
        // Counts after a second reloadAll match those from the first parse.
        assertEquals(3, a.getEntries().size());
        assertEquals(6, b.getIssues().size());
    }

    @Test
    public void firstRunWritesDefaultConfigAndBundledScripts() throws Exception {
        // The test expects no config.json before the first loadConfig.
        assertFalse(new File(base + "/config.json").exists());
        FileHelper helper = new FileHelper(app);
        // loadConfig alone writes config.json and every bundled script.
        helper.loadConfig();

        assertTrue(new File(base + "/config.json").exists());
        List<String> names = new ArrayList<>();
        for (Category.CategoryItem item : Category.CATEGORIES) {
            names.add(item.getFileName());
            // Each bundled file holds exactly the text of its raw resource.
            assertEquals(AppHelper.readRawResource(app, item.resId),
                    AppHelper.readFile(base + "/gs/" + item.getFileName()));
        }
        // 重新读取写出的 config.json: 内置脚本全部启用
        FileHelper reread = new FileHelper(app);
        reread.loadConfig();
        // The written config enables every bundled script, in Category order.
        assertEquals(names, reread.getConfig().getGsList());
        reread.reloadAll();
        assertEquals(Category.CATEGORIES.size(), reread.gsConfigs.size());
        for (GsConfig config : reread.gsConfigs) {
            // Bundled scripts must parse with no issues; the script's name serves as the assertion
            // message.
            assertEquals(config.getName(), List.of(), config.getIssues());
        }
    }
}
