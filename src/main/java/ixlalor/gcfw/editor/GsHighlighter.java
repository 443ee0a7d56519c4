/*
 * Paints foreground-color spans over an editable script whose lines are headers, "//" comments or
 * key-separator-value pairs, treating each value and everything after a "#js" line as JavaScript.
 * highlightText splits the text into JavaScript segments, and highlightSegments then runs two
 * passes over them. First, collectDeclarations fills one ScopeNames with function and variable
 * names declared in any segment. Then highlightCode tokenizes each segment and uses
 * classifyIdentifier with those names to pick colors. highlightText and highlightWithLimits first
 * remove earlier CodeColorSpan spans, so repeated calls replace colors rather than stack them.
 * Text length decides, through highlightWithLimits, whether identifier classification and operator
 * coloring run at all.
 */
package ixlalor.gcfw.editor;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import ixlalor.gcfw.R;
import ixlalor.gcfw.script.JsRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GsHighlighter {
    /**
     * Indexes into the color array built by getColors and passed as c or colors to the
     * highlighting methods.
     */
    public static final int   KIND_HEADER   = 0;
    public static final int   KIND_COMMENT  = 1;
    public static final int   KIND_KEYWORD  = 2;
    public static final int   KIND_STRING   = 3;
    public static final int   KIND_NUMBER   = 4;
    public static final int   KIND_LIBRARY  = 5;
    public static final int   KIND_GLOBAL   = 6;
    public static final int   KIND_FUNCTION = 7;
    public static final int   KIND_PROPERTY = 8;
    public static final int   KIND_VARIABLE = 9;
    public static final int   KIND_OPERATOR = 10;
    /**
     * Texts up to this length get full identifier classification; longer ones color only keywords
     * and global names among identifiers.
     */
    public static final int SCOPE_ANALYSIS_LIMIT = 50000;
    /**
     * Operators are colored only for texts up to this length.
     */
    public static final int LOCAL_ANALYSIS_LIMIT = 20000;
    /**
     * Beyond this length highlightWithLimits removes existing colors and applies none.
     */
    public static final int MAX_HIGHLIGHT_LENGTH = 200000;
    /**
     * A run of these characters becomes one operator span, but after its first character a run
     * never extends over '/' or '*'.
     */
    public static final String OPERATOR_CHARS = "(){}[];,.:=+-*/%!<>?&|^~";
    /**
     * Filled lazily by getLibraryNames and reused by later calls; setting it back to null makes
     * the next call rebuild it.
     */
    public static Set<String> libraryNameCache;
    public static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "function", "var", "let", "const", "if", "else", "for", "while", "do",
            "switch", "case", "default", "break", "continue", "return", "new", "delete",
            "typeof", "instanceof", "in", "of", "this", "true", "false", "null",
            "undefined", "try", "catch", "finally", "throw", "class", "extends", "super",
            "void", "yield", "async", "await", "export", "import", "debugger", "with"));
    /**
     * Words after which a '/' opens a regex literal rather than a division, as in "return /x/".
     */
    public static final Set<String> KEYWORDS_BEFORE_EXPRESSION = new HashSet<>(Arrays.asList(
            "return", "typeof", "instanceof", "in", "of", "case", "delete", "void", "new", "do", "else", "yield", "await", "throw"));
    /**
     * These are colored as globals even when scope analysis is off.
     */
    public static final Set<String> GLOBAL_NAMES = new HashSet<>(Arrays.asList(
            "Array", "Boolean", "Date", "Error", "EvalError", "Function", "JSON", "Map", "Math", "NaN", "Number",
            "Object", "Promise", "Proxy", "RangeError", "ReferenceError", "Reflect", "RegExp", "Set", "String",
            "Symbol", "SyntaxError", "TypeError", "URIError", "WeakMap", "WeakSet", "Infinity", "arguments",
            "console", "decodeURI", "decodeURIComponent", "encodeURI", "encodeURIComponent", "eval",
            "globalThis", "isFinite", "isNaN", "parseFloat", "parseInt", "java", "Packages", "importClass", "importPackage"));

    /**
     * Applies no length limits; the one flag switches both identifier classification and operator
     * coloring.
     */
    public static void highlight(Spannable s, int[] colors, boolean allowAnalysis) {
        highlightText(s, colors, allowAnalysis, allowAnalysis);
    }
    /**
     * isJsSection treats the whole text as one JavaScript segment and skips header parsing.
     * Example: a 30000-character text keeps identifier classification but loses operator coloring,
     * since it exceeds only the 20000 limit.
     */
    public static void highlightWithLimits(Spannable s, int[] colors, boolean isJsSection) {
        if (s == null) return;
        if (s.length() > MAX_HIGHLIGHT_LENGTH) {
            clearSpans(s);
            return;
        }
        boolean allowScopeAnalysis = s.length() <= SCOPE_ANALYSIS_LIMIT;
        boolean allowLocalAnalysis  = s.length() <= LOCAL_ANALYSIS_LIMIT;
        if (isJsSection) {
            clearSpans(s);
            if (s.length() == 0) return;
            List<int[]> section = new ArrayList<>(1);
            section.add(new int[]{0, s.length()});
            highlightSegments(s, s.toString(), section, colors, allowScopeAnalysis, allowLocalAnalysis);
        } else {
            highlightText(s, colors, allowScopeAnalysis, allowLocalAnalysis);
        }
    }

    // Header lines are colored as headers; the value after a "->" or "|" separator and
    // everything after a "#js" line are highlighted as JavaScript.
    public static void highlightText(Spannable s, int[] colors, boolean allowScopeAnalysis, boolean allowLocalAnalysis) {
        if (s == null) return;
        clearSpans(s);
        int end = s.length();
        if (end == 0) return;
        String text = s.toString();
        List<int[]> jsSegments = new ArrayList<>();
        int jsSelectStart = -1;
        int cursor = 0;
        // The loop allows cursor == end so a text ending in '\n' still visits its empty last line;
        // the break at lineEnd >= end stops it.
        while (cursor <= end) {
            int lineEnd = text.indexOf('\n', cursor);
            if (lineEnd < 0) lineEnd = end;
            // Trimming lets indented "#" and "//" lines count as headers and comments.
            String line = text.substring(cursor, lineEnd).trim();
            if (line.startsWith("#")) {
                if (isJsHeader(line)) {
                    // Header color stops right after the "#js" marker. Anything after it on that
                    // line is highlighted as JavaScript, along with all later lines, which are no
                    // longer parsed as headers.
                    int codeStart = Math.min(text.indexOf("#js", cursor) + 3, end);
                    applyColor(s, cursor, codeStart, colors[KIND_HEADER]);
                    jsSelectStart = codeStart;
                    break;
                }
                applyColor(s, cursor, lineEnd, colors[KIND_HEADER]);
            } else if (line.startsWith("//")) {
                applyColor(s, cursor, lineEnd, colors[KIND_COMMENT]);
            } else if (!line.isEmpty()) {
                // Example: "key -> value" at cursor 0 gives separatorEnd 6, so "key ->" gets
                // header color and "value", from index 7, becomes a JavaScript segment. A line
                // with no separator is colored entirely as a header.
                int separatorEnd = findSeparator(text, cursor, lineEnd);
                applyColor(s, cursor, separatorEnd < 0 ? lineEnd : separatorEnd, colors[KIND_HEADER]);
                int valueStart = separatorEnd < 0 ? -1 : skipWhitespace(text, separatorEnd, lineEnd);
                // A separator followed only by whitespace adds no segment.
                if (valueStart >= 0 && valueStart < lineEnd) jsSegments.add(new int[]{valueStart, lineEnd});
            }
            if (lineEnd >= end) break;
            cursor = lineEnd + 1;
        }
        if (jsSelectStart >= 0) jsSegments.add(new int[]{jsSelectStart, end});
        highlightSegments(s, text, jsSegments, colors, allowScopeAnalysis, allowLocalAnalysis);
    }

    /**
     * All segments are scanned for declarations before any is colored, so a name declared in a
     * later segment is still known in earlier ones. Names have no scoping: one declared anywhere
     * counts in every segment.
     */
    public static void highlightSegments(Spannable s, String t, List<int[]> segments, int[] c, boolean allowScopeAnalysis, boolean allowLocalAnalysis) {
        if (segments.isEmpty()) return;
        ScopeNames names = new ScopeNames();
        for (int[] r : segments) collectDeclarations(t, r[0], r[1], names);
        for (int[] r : segments) highlightCode(s, t, r[0], r[1], c, allowScopeAnalysis, allowLocalAnalysis, names);
    }
    public static void highlightCode(Spannable s, String t, int start, int end, int[] c, boolean allowScopeAnalysis, boolean allowLocalAnalysis, ScopeNames names) {
        // lastEnd is the index of the last character of the previous token or stray character.
        // Whitespace leaves it unchanged, so it points at the last non-blank character for the
        // property, number and classification checks.
        int i = start, lastEnd = -1;
        while (i < end) {
            char ch = t.charAt(i);
            if (ch==' '||ch=='\t'||ch=='\n'||ch=='\r') { i++; continue; }
            if (ch=='/'&&i+1<end&&t.charAt(i+1)=='/') { int a=i; i=findLineEnd(t,i,end); applyColor(s,a,i,c[KIND_COMMENT]); lastEnd=i-1; continue; }
            if (ch=='/'&&i+1<end&&t.charAt(i+1)=='*') { int a=i; int b=t.indexOf("*/",i+2); i=b<0?end:Math.min(b+2,end); applyColor(s,a,i,c[KIND_COMMENT]); lastEnd=i-1; continue; }
            if(ch=='"'||ch=='\''||ch=='`'){int a=i;i=findStringEnd(t,i,end);applyColor(s,a,i,c[KIND_STRING]);lastEnd=i-1;continue;}
            // When no closing '/' appears on the line, scanRegex returns -1 and the '/' falls
            // through to operator handling.
            if(ch=='/'&&isRegexAllowed(t,i,start)){int e=scanRegex(t,i,end);if(e>i){applyColor(s,i,e,c[KIND_STRING]);i=e;lastEnd=i-1;continue;}}
            // A number is colored only when the previous non-blank character is not an identifier
            // character. Otherwise its digits pass one by one through the final fallback,
            // uncolored.
            if(Character.isDigit(ch)||(ch=='.'&&i+1<end&&Character.isDigit(t.charAt(i+1)))){if(lastEnd<0||!isIdentifierPart(t.charAt(lastEnd))){int a=i;i=scanNumber(t,i,end);applyColor(s,a,i,c[KIND_NUMBER]);lastEnd=i-1;continue;}}
            // A 0 color from classifyIdentifier leaves the word uncolored; so does a palette entry
            // that is itself 0.
            if(isIdentifierStart(ch)){int a=i; i=scanIdentifier(t,i,end); int color=classifyIdentifier(t,a,i,c,allowScopeAnalysis,names,lastEnd); if(color!=0)applyColor(s,a,i,color); lastEnd=i-1; continue;}
            if (allowLocalAnalysis && OPERATOR_CHARS.indexOf(ch) >= 0) {
                int a = i++;
                while (i < end && OPERATOR_CHARS.indexOf(t.charAt(i)) >= 0 && t.charAt(i) != '/' && t.charAt(i) != '*') i++;
                applyColor(s, a, i, c[KIND_OPERATOR]);
                lastEnd = i - 1;
                continue;
            }
            // Any other character, such as '#' or '@', or an operator when local analysis is off,
            // stays uncolored but still becomes the previous character.
            lastEnd=i; i++;
        }
    }
    // Returns 0 when the identifier should stay uncolored.
    public static int classifyIdentifier(String t, int a, int b, int[] c, boolean allowScopeAnalysis, ScopeNames names, int lastEnd) {
        String word = t.substring(a, b);
        if (KEYWORDS.contains(word)) return c[KIND_KEYWORD];
        if (GLOBAL_NAMES.contains(word)) return c[KIND_GLOBAL];
        // Without scope analysis, only keywords and globals are colored.
        if (!allowScopeAnalysis) return 0;
        if (getLibraryNames().contains(word)) return c[KIND_LIBRARY];
        // A word after '.' is a property even when called, so in "obj.run()" run gets property
        // color.
        if(lastEnd>=0&&t.charAt(lastEnd)=='.') return c[KIND_PROPERTY];
        if(names.functionNames.contains(word)) return c[KIND_FUNCTION];
        // isCallAhead looks past the segment end into the whole text.
        if(isCallAhead(t,b)) return c[KIND_FUNCTION];
        if(names.variableNames.contains(word)) return c[KIND_VARIABLE];
        // Example: in "{ a: 1 }" a is a property because '{' precedes it and ':' follows.
        if(isObjectKey(t,a,b)) return c[KIND_PROPERTY];
        return c[KIND_VARIABLE];
    }
    /**
     * Collects names from named function declarations, var/let/const lists, catch parameters and
     * parenthesized arrow parameter lists. Comments and string literals are skipped so words
     * inside them are not collected, while regex literals are scanned as plain text.
     */
    public static void collectDeclarations(String t, int start, int end, ScopeNames names) {
        int i = start;
        while (i < end) {
            char ch = t.charAt(i);
            if (ch=='/' && i+1<end && t.charAt(i+1)=='/'){ i=findLineEnd(t,i,end); continue; }
            if (ch=='/' && i+1<end && t.charAt(i+1)=='*'){ int b=t.indexOf("*/",i+2); i = b<0?end:Math.min(b+2,end); continue; }
            if (ch=='"' || ch=='\'' || ch=='`'){ i=findStringEnd(t,i,end); continue; }
            if (isIdentifierStart(ch)){
                int a=i, b=scanIdentifier(t,i,end);
                String word=t.substring(a,b);
                if ("function".equals(word)){
                    int k=skipWhitespace(t,b,end);
                    if (k<end && isIdentifierStart(t.charAt(k))){
                        b=scanIdentifier(t,k,end);
                        names.functionNames.add(t.substring(k,b));
                        int p=skipWhitespace(t,b,end);
                        if (p<end && t.charAt(p)=='(') collectParams(t,p,end,names);
                    }
                } else if ("var".equals(word)||"let".equals(word)||"const".equals(word)){
                    i=scanVarDeclaration(t,b,end,names); continue;
                } else if ("catch".equals(word)){
                    int k=skipWhitespace(t,b,end);
                    if (k<end && t.charAt(k)=='(') collectParams(t,k,end,names);
                }
                i=b;
                continue;
            }
            if (ch=='(' && isArrowFunction(t,i,end)) collectParams(t,i,end,names);
            i++;
        }
    }
    /**
     * Starts just after the keyword. A name is taken at the first identifier and after each
     * depth-0 comma; brackets raise depth, so commas inside calls or literals are ignored. Returns
     * the index past a depth-0 ';', the index of an unmatched closing bracket for the caller to
     * handle, or end. Example: "a = f(1, 2), b;" records a and b.
     */
    public static int scanVarDeclaration(String t, int i, int end, ScopeNames names) {
        int depth=0; boolean wantName=true;
        for(;i<end;i++){
            char c=t.charAt(i);
            if(c=='('||c=='['||c=='{') {depth++;continue;}
            if(c==')'||c==']'||c=='}') {if(depth==0)break;depth--;continue;}
            if(c==';'&&depth==0)return i+1;
            if(c==','&&depth==0){wantName=true;continue;}
            // Each skip sets i one short of its target because the for loop then increments it.
            if(isIdentifierStart(c)&&wantName){int a=i,b=scanIdentifier(t,i,end);names.variableNames.add(t.substring(a,b));i=b-1;wantName=false;continue;}
            if(c=='/'&&i+1<end&&t.charAt(i+1)=='/'){i=findLineEnd(t,i,end)-1;continue;}
            if(c=='"'||c=='\''||c=='`'){i=findStringEnd(t,i,end)-1;continue;}
        }
        return i;
    }
    // True if the parenthesized list starting at i is followed by "=>".
    public static boolean isArrowFunction(String t, int i, int end) {
        int depth=0;
        for(int j=i+1;j<end;j++) {
            char c=t.charAt(j);
            if(c=='('||c=='['||c=='{') {depth++;continue;}
            if(c==')'||c==']'||c=='}') {
                if(depth==0) {
                    int k=skipWhitespace(t,j+1,end);
                    // Example: "(a, b = 1) => a" reaches ')' at depth 0 and finds "=>" after it.
                    return k+1<end&&t.charAt(k)=='='&&t.charAt(k+1)=='>';
                }
                depth--;
                continue;
            }
            // At depth 0 only names, commas, whitespace and '=' may appear; anything else, like
            // '+' in "(a + b)", marks an ordinary parenthesized expression. Nested bracket
            // contents are not checked.
            if(depth==0&&!(isIdentifierPart(c)||c==','||c==' '||c=='\t'||c=='\n'||c=='\r'||c=='=')) return false;
        }
        return false;
    }
    /**
     * Starts at an opening '(' and stops at its matching closer or end. A depth-0 identifier is
     * recorded when the next non-blank character is ',', ')' or '=', so "(x, y = 2)" records x and
     * y; names inside nested brackets are skipped.
     */
    public static void collectParams(String t, int i, int end, ScopeNames names) {
        int depth=0; i++;
        while(i<end){
            char c=t.charAt(i);
            if(c=='('||c=='['||c=='{') {depth++;i++;continue;}
            if(c==')'||c==']'||c=='}') {if(depth==0)return;depth--;i++;continue;}
            if(depth==0&&isIdentifierStart(c)){int a=i,b=scanIdentifier(t,i,end);int k=skipWhitespace(t,b,end);char next=k<end?t.charAt(k):0;if(next==','||next==')'||next=='=')names.variableNames.add(t.substring(a,b));i=b;continue;}
            i++;
        }
    }
    /**
     * Expects i on an identifier start and returns the index just past the identifier.
     */
    public static int scanIdentifier(String t,int i,int end){while(++i<end&&isIdentifierPart(t.charAt(i)));return i;}
    public static boolean isCallAhead(String t,int i){int j=skipWhitespace(t,i,t.length());return j<t.length()&&t.charAt(j)=='(';}
    /**
     * The word must be followed by ':' and preceded, across whitespace, by '{' or ','. In a
     * ternary "c ? a : b", a fails because '?' precedes it.
     */
    public static boolean isObjectKey(String t,int a,int b){int j=skipWhitespace(t,b,t.length());if(j>=t.length()||t.charAt(j)!=':')return false;int k=a-1;while(k>=0&&Character.isWhitespace(t.charAt(k)))k--;return k>=0&&(t.charAt(k)=='{'||t.charAt(k)==',');}
    /**
     * A backslash skips the escaped character. Quoted strings end at the matching quote or, when
     * unclosed, at the newline, which is included. Template literals may span lines. Returns end
     * if nothing closes the string.
     */
    public static int findStringEnd(String t,int i,int end){char q=t.charAt(i);for(int j=i+1;j<end;j++){char c=t.charAt(j);if(c=='\\'){j++;continue;}if(c==q)return j+1;if(c=='\n'&&q!='`')return j+1;}return end;}
    /**
     * Returns the newline's own index, so a comment span excludes it.
     */
    public static int findLineEnd(String t,int i,int end){int j=t.indexOf('\n',i);return j<0||j>end?end:j;}
    // Returns the index just past a "->" (preferred) or "|" separator within the line, or -1.
    public static int findSeparator(String t,int i,int end){int p=t.indexOf("->",i),c=p<0||p+1>=end?-1:p;int q=t.indexOf('|',i);if(q<0||q>=end)q=-1;if(c>=0)q=c;return q<0?-1:q+(q==c?2:1);}
    public static int skipWhitespace(String t,int i,int end){while(i<end&&(t.charAt(i)==' '||t.charAt(i)=='\t'||t.charAt(i)=='\n'||t.charAt(i)=='\r'))i++;return i;}
    /**
     * Called with a trimmed line; "#json" does not match and stays an ordinary header.
     */
    public static boolean isJsHeader(String l){return l.equals("#js")||l.startsWith("#js ")||l.startsWith("#js\t");}
    /**
     * Handles 0x hex, '_' separators, one fraction, an exponent only when a digit follows its
     * optional sign, and a trailing 'n'. Example: "1e" stops before 'e', giving the span "1",
     * while "12n" spans all three characters.
     */
    public static int scanNumber(String t,int i,int end){if(t.charAt(i)=='0'&&i+1<end&&(t.charAt(i+1)=='x'||t.charAt(i+1)=='X')){i+=2;while(i<end&&(Character.isDigit(t.charAt(i))||Character.toLowerCase(t.charAt(i))>='a'&&Character.toLowerCase(t.charAt(i))<='f'||t.charAt(i)=='_'))i++;return i;}while(i<end&&(Character.isDigit(t.charAt(i))||t.charAt(i)=='_'))i++;if(i<end&&t.charAt(i)=='.'){i++;while(i<end&&(Character.isDigit(t.charAt(i))||t.charAt(i)=='_'))i++;}if(i<end&&(t.charAt(i)=='e'||t.charAt(i)=='E')){int j=i+1;if(j<end&&(t.charAt(j)=='+'||t.charAt(j)=='-'))j++;if(j<end&&Character.isDigit(t.charAt(j))){i=j;while(i<end&&Character.isDigit(t.charAt(i)))i++;}}return i<end&&t.charAt(i)=='n'?i+1:i;}
    // A '/' starts a regex literal unless it follows a value (closing bracket or a non-keyword word).
    public static boolean isRegexAllowed(String t,int i,int start){int j=i-1;while(j>=start&&Character.isWhitespace(t.charAt(j)))j--;if(j<start)return true;char c=t.charAt(j);if(c==')'||c==']'||c=='}')return false;if(isIdentifierPart(c)){int b=j;while(b>start&&isIdentifierPart(t.charAt(b-1)))b--;return KEYWORDS_BEFORE_EXPRESSION.contains(t.substring(b,j+1));}return true;}
    /**
     * A '/' inside a [...] class does not close the literal, and trailing letters are taken as
     * flags. Returns -1 when a line break or the segment end comes first.
     */
    public static int scanRegex(String t,int i,int end){boolean cls=false;for(int j=i+1;j<end;j++){char c=t.charAt(j);if(c=='\\'){j++;continue;}if(c=='\n'||c=='\r')return -1;if(c=='[')cls=true;else if(c==']')cls=false;else if(c=='/'&&!cls){j++;while(j<end&&Character.isLetter(t.charAt(j)))j++;return j;}}return -1;}
    public static void clearSpans(Spannable s) {
        // Only CodeColorSpan instances are removed, so spans of other types on the text are kept.
        CodeColorSpan[] spans = s.getSpans(0, s.length(), CodeColorSpan.class);
        for (CodeColorSpan span : spans) s.removeSpan(span);
    }
    public static Set<String> getLibraryNames() {
        // Built once from the trimmed, non-blank lines of JsRunner.API_NAMES; a null list is
        // cached as an empty set.
        if (libraryNameCache == null) {
            Set<String> names = new HashSet<>();
            String text = JsRunner.API_NAMES;
            if (text != null) {
                for (String line : text.split("\n")) {
                    String name = line.trim();
                    if (!name.isEmpty()) names.add(name);
                }
            }
            libraryNameCache = names;
        }
        return libraryNameCache;
    }
    public static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }
    public static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
    public static void applyColor(Spannable s, int start, int end, int color) {
        // Invalid or empty ranges are ignored, so callers may pass -1 or equal bounds without
        // checking. Exclusive bounds keep text typed at either edge from taking the color.
        if (start < 0 || end > s.length() || end <= start) return;
        s.setSpan(new CodeColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    public static int[] getColors(Context ctx) {
        // Sized 11, with each slot from 0 to 10 filled through its KIND constant.
        int[] c=new int[11];
        c[KIND_HEADER]=ContextCompat.getColor(ctx, R.color.code_header);
        c[KIND_COMMENT]=ContextCompat.getColor(ctx, R.color.code_comment);
        c[KIND_KEYWORD]=ContextCompat.getColor(ctx, R.color.code_keyword);
        c[KIND_STRING]=ContextCompat.getColor(ctx, R.color.code_string);
        c[KIND_NUMBER]=ContextCompat.getColor(ctx, R.color.code_number);
        c[KIND_LIBRARY]=ContextCompat.getColor(ctx, R.color.code_library);
        c[KIND_GLOBAL]=ContextCompat.getColor(ctx, R.color.code_global);
        c[KIND_FUNCTION]=ContextCompat.getColor(ctx, R.color.code_function);
        c[KIND_PROPERTY]=ContextCompat.getColor(ctx, R.color.code_property);
        c[KIND_VARIABLE]=ContextCompat.getColor(ctx, R.color.code_variable);
        c[KIND_OPERATOR]=ContextCompat.getColor(ctx, R.color.code_operator);
        return c;
    }

    /**
     * A new instance is made per highlightSegments call and shared by all its segments.
     */
    public static final class ScopeNames {
        public final Set<String> functionNames = new HashSet<>(), variableNames = new HashSet<>();

        public ScopeNames() {}
    }
    /**
     * A distinct subclass lets clearSpans find and remove only the spans added here.
     */
    public static class CodeColorSpan extends ForegroundColorSpan {
        public final int color;
        public CodeColorSpan(int color) { super(color); this.color=color; }
        public int getColor() { return color; }
    }
}
