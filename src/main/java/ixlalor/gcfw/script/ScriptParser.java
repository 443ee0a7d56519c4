/*
 * Turns .gs text into GsConfig data in two phases. parseScript reads # directive lines up to #js,
 * collects mapping lines from before #js as ScriptEntry items, and keeps everything after #js as
 * JavaScript, recording problems as issues with 1-based line numbers. Once every script is parsed,
 * findDefaultFunction picks one shared default from the no-UI scripts, buildEntries turns each
 * entry into a GsConfig.Entry call, and checkDuplicateFunctions flags function names declared by
 * more than one script. buildEntries needs both the parsed list and the shared default, so it runs
 * last.
 */
package ixlalor.gcfw.script;

import app.AppHelper;

import ixlalor.gcfw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 脚本源码解析器:
 * <ul>
 * <li>扫描 {@code #} 指令行 (name / ui / default / on)</li>
 * <li>扫描映射行 ({@code 名称 -> 函数})</li>
 * <li>抽取 {@code function} 函数清单</li>
 * <li>把没有目标函数的映射行改写为默认函数的调用</li>
 * </ul>
 */
public final class ScriptParser {

    /**
     * A null content is parsed as an empty script.
     */
    public static void parseScript(GsConfig config, String content, List<ScriptEntry> entries) {
        if (content == null) {
            content = "";
        }
        // 去掉开头的 BOM
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        // The -1 limit keeps trailing empty strings, so the array indexes match the file's lines;
        // CR is stripped per line, so CRLF files also work.
        String[] lines = content.split("\n", -1);
        int totalLines = lines.length;
        // 解析 # 指令, 遇到 #js 停止
        int js = -1;
        // Directives are applied wherever they appear before #js, even between mapping lines;
        // anything after #js is never treated as a directive.
        for (int i = 0; i < totalLines; i++) {
            String line = trimLine(lines[i]);
            if (line.startsWith("#")) {
                String text = line.substring(1).trim();
                int sep = indexOfSeparator(text);
                // Example: "#name: Foo" gives text "name: Foo", sep=4, key "name" and value "Foo";
                // a bare "#name" gives value "" and an issue.
                String key = sep < 0 ? text : text.substring(0, sep).trim();
                String value = sep < 0 ? "" : skipSeparators(text.substring(sep + 1));
                // The key check ignores case, so "#JS" also starts the JavaScript part.
                if (key.equalsIgnoreCase("js")) {
                    js = i;
                    break;
                }
                applyDirective(config, key, value, i + 1);
            }
        }
        // Only lines before #js can be mappings.
        int bodyLimit = js < 0 ? totalLines : js;
        for (int i = 0; i < bodyLimit; i++) {
            String trim = trimLine(lines[i]);
            if (trim.isEmpty() || trim.startsWith("//") || trim.startsWith("#")) {
                continue;
            }
            parseMapping(config, trim, i + 1, entries);
        }
        // 收集 #js 之后的 JavaScript 源码
        if (js >= 0) {
            StringBuilder jsSource = new StringBuilder();
            // Text after the separator on the #js line becomes the first JS line: "#js: var a=1;"
            // gives after "js: var a=1;", anchor 2 and jsText "var a=1;"; a bare "#js" adds
            // nothing.
            String after = trimLine(lines[js]).substring(1).trim();
            int anchor = indexOfSeparator(after);
            String jsText = anchor < 0 ? "" : after.substring(anchor + 1);
            jsText = jsText.trim();
            if(!jsText.isEmpty()){
                jsSource.append(jsText).append('\n');
            }
            // The JS lines keep their indentation and lose only a trailing CR, so the source runs
            // as written; each line is also checked for a function declaration.
            for (int i = js + 1; i < totalLines; i++) {
                String line = stripCarriageReturn(lines[i]);
                jsSource.append(line).append('\n');
                registerFunctionName(config, line);
            }
            config.setJsSource(jsSource.toString());
        }
    }

    public static void applyDirective(GsConfig config, String key, String value, int lineNo) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        switch (key.toLowerCase(Locale.ROOT)) {
            case "name":
                if (value.isEmpty()) {
                    config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_name_empty));
                } else {
                    config.setTitle(value);
                }

                break;
            case "default":
                if (isValidIdentifier(value)) {
                    config.setDefaultFunction(value);
                } else {
                    config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_bad_default, value));
                }

                break;
            case "ui":
                // An empty value or "common" means a UI, "none" means no UI, and anything else
                // leaves the setting unchanged and adds an issue.
                if (value.isEmpty() || value.equalsIgnoreCase("common")) {
                    config.setNoUi(false);
                } else if (value.equalsIgnoreCase("none")) {
                    config.setNoUi(true);
                } else {
                    config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_bad_ui, value));
                }
                break;
            case "on":
                parseOnDirective(config, value, lineNo);
                break;
            // An unknown key adds an issue, and parsing goes on.
            default:
                // 未知指令
                config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_unknown_dir, key));
        }
    }

    /**
     * "->" is checked before "|", so "a|b -> f" gives pattern "a|b" and target "f". A line with
     * neither becomes an entry with a null body, which buildEntries later fills with the default
     * function.
     */
    public static void parseMapping(GsConfig config, String line, int lineNo, List<ScriptEntry> entries) {
        String pattern;
        String target;
        int arrow = line.indexOf("->");
        int pipe = line.indexOf('|');
        if (arrow >= 0) {
            pattern = line.substring(0, arrow).trim();
            target = line.substring(arrow + 2).trim();
        } else if (pipe >= 0) {
            pattern = line.substring(0, pipe).trim();
            target = line.substring(pipe + 1).trim();
        } else {
            entries.add(new ScriptEntry(lineNo, line, null));
            return;
        }
        // A mapping with an empty pattern or target adds an issue and no entry.
        if (pattern.isEmpty()) {
            config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_empty_sheet, line));
            return;
        }
        if (target.isEmpty()) {
            config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_empty_map, line));
            return;
        }
        // A bare name becomes a call: "open" gives "open()", while "open(1)" stays as it is.
        String call = target.contains("(") ? target : target + "()";
        entries.add(new ScriptEntry(lineNo, pattern, call));
    }

    /**
     * Example: "start onStart" gives event "start" and handler "onStart". An unknown event only
     * warns and is still registered; an invalid handler name is not registered.
     */
    public static void parseOnDirective(GsConfig config, String value, int lineNo) {
        int sep = indexOfSeparator(value);
        String event = sep < 0 ? "" : value.substring(0, sep).trim();
        String handler = sep < 0 ? "" : skipSeparators(value.substring(sep + 1));
        if (event.isEmpty() || handler.isEmpty()) {
            config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_bad_on));
            return;
        }
        if (!EventNames.isKnownEvent(event)) {
            config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_unknown_ev, event));
        }
        if (!isValidIdentifier(handler)) {
            config.addIssue(lineNo, AppHelper.getStringRes(R.string.issue_bad_h, handler));
            return;
        }
        config.getEvents().computeIfAbsent(event, new EventListFactory()).add(handler);
    }

    /**
     * Returns the index of the first space, tab, ASCII colon, full-width colon or '=', or -1 if
     * there is none.
     */
    public static int indexOfSeparator(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t' || c == ':' || c == '：' || c == '=') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips the leading run of separators and then trims, so " = foo" gives "foo".
     */
    public static String skipSeparators(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '=' && c != ':' && c != '：' && c != ' ' && c != '\t') {
                break;
            }
            ++i;
        }
        return text.substring(i).trim();
    }

    /**
     * The pattern is anchored and the line is not trimmed, so only declarations that start at
     * column 0 are recorded, one per line.
     */
    public static void registerFunctionName(GsConfig config, String line) {
        Matcher matcher = FUNCTION_PATTERN.matcher(line);
        if (matcher.find()) {
            config.getFunctions().add(matcher.group(1));
        }
    }

    public static String stripCarriageReturn(String value) {
        return value.endsWith("\r") ? value.substring(0, value.length() - 1) : value;
    }

    public static String trimLine(String value) {
        return stripCarriageReturn(value).trim();
    }

    /**
     * Only no-UI scripts with their own #default count; the first in list order wins, a later
     * different value adds a clash issue to its script, and an equal value is silent. Returns null
     * when no such script exists.
     */
    public static String findDefaultFunction(List<GsConfig> configs) {
        String firstDefault = null;
        String firstName = null;
        for (GsConfig config : configs) {
            String defaultFunction = config.getDefaultFunction();
            if (!config.isNoUi() || defaultFunction == null) {
                continue;
            }
            if (firstDefault == null) {
                firstDefault = defaultFunction;
                firstName = config.getName();
                continue;
            }
            if (!firstDefault.equals(defaultFunction)) {
                config.addIssue(0, AppHelper.getStringRes(R.string.issue_dflt_clash, firstName, firstDefault));
            }
        }
        return firstDefault;
    }

    public static void buildEntries(GsConfig config, List<ScriptEntry> parsed, String defaultFunction) {
        if (parsed == null) {
            return;
        }
        // The script's own default takes precedence over the shared one.
        String fallback = config.getDefaultFunction() != null ? config.getDefaultFunction() : defaultFunction;
        for (ScriptEntry entry : parsed) {
            if (entry.body != null) {
                config.getEntries().add(new GsConfig.Entry(entry.name, entry.body));
            } else if (fallback == null) {
                config.addIssue(entry.line, AppHelper.getStringRes(R.string.issue_no_fn, entry.name));
            } else {
                // The mapping line itself becomes a quoted argument: with fallback run, the line
                // say "hi" becomes run("say \"hi\"").
                String call = fallback + "(" + quoteJs(entry.name) + ")";
                config.getEntries().add(new GsConfig.Entry(entry.name, call));
            }
        }
    }

    /**
     * The first script in list order to declare a name owns it, and each later script declaring it
     * gets an issue; repeats within one script are not flagged.
     */
    public static void checkDuplicateFunctions(List<GsConfig> configs) {
        Map<String, String> owner = new HashMap<>();
        for (GsConfig config : configs) {
            for (String fn : config.getFunctions()) {
                String previous = owner.get(fn);
                if (previous == null) {
                    owner.put(fn, config.getName());
                } else if (!previous.equals(config.getName())) {
                    config.addIssue(0, AppHelper.getStringRes(R.string.issue_dup_fn, fn, previous));
                }
            }
        }
    }

    /**
     * Character.isLetter accepts non-ASCII letters, so names such as Chinese identifiers pass;
     * reserved words are not checked.
     */
    public static boolean isValidIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        char first = value.charAt(0);
        if (!Character.isLetter(first) && first != '_' && first != '$') {
            return false;
        }
        for (int i = 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                return false;
            }
        }
        return true;
    }

    /**
     * Escapes the double quote, backslash, newline, CR and tab, and copies every other character
     * unchanged.
     */
    public static String quoteJs(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /** 新建一个空列表 */
    public static List<ScriptEntry> listOf(String ignored) {
        return new ArrayList<>();
    }

    /**
     * Each call returns a new list, so events never share a handler list.
     */
    public static List<String> listFor(String event) {
        return new ArrayList<>();
    }

    /**
     * 解析阶段的一条映射行, 之后由 {@link #buildEntries} 生成真正的条目
     */
    public static final class ScriptEntry {
        /**
         * line is the 1-based source line, used for issues; a null body marks a mapping line that
         * still needs the default function.
         */
        public final int line;
        public final String name;
        public final String body;

        public ScriptEntry(int line, String name, String body) {
            this.line = line;
            this.name = name;
            this.body = body;
        }
    }

    /** 匹配一行脚本里声明的函数名 */
    public static final Pattern FUNCTION_PATTERN = Pattern.compile("^function\\s+([\\p{L}\\p{N}_$]+)");
}
