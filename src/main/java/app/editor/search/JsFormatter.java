package app.editor.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lightweight JavaScript formatter driven by a token stream. It lays out
 * whitespace, line breaks and indentation; it does not parse a full grammar.
 *
 * The emitter knows only structure:
 * - a block {@code {} is followed by a new, indented line; an object literal brace stays inline
 * - {@code ;} ends a statement, except inside a for header
 * - {@code ,} and {@code ;} are followed by a single space
 * - a closing brace ends the block and dedents
 * - lines inside parentheses or brackets, lines starting with a dot and lines
 *   following an operator get one extra indentation level.
 *
 * Formatting gives up on blank input or too many tokens.
 * Blank lines from the original source are preserved as single separators.
 */
public final class JsFormatter {

    public static final int INDENT_SIZE = 4;
    public static final int MAX_TOKENS = 200_000;

    public static final String PUNCTUATION_CHARS = ";,)]}.:([?+-*/%=<>!&|^~";
    public static final String OPERATOR_CHARS = "=+-*/%<>&|^~?!:,.";

    // Token types.
    public static final int TYPE_PUNCTUATION = 0;
    public static final int TYPE_WORD = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_REGEX = 3;
    public static final int TYPE_LINE_COMMENT = 4;
    public static final int TYPE_BLOCK_COMMENT = 5;

    // Kinds of the last emitted token, deciding the next line break.
    public static final int KIND_NONE = 0;
    public static final int KIND_STATEMENT_END = 1;
    public static final int KIND_BLOCK_OPEN = 2;
    public static final int KIND_BLOCK_CLOSE = 3;
    public static final int KIND_LINE_COMMENT = 4;

    // Keywords after which a '{' gets a space before it.
    public static final Set<String> KEYWORDS_SPACE_BEFORE_BRACE = new HashSet<>(Arrays.asList(
        "else", "try", "do", "finally", "return"));
    public static final Set<String> BLOCK_KEYWORDS =new HashSet<>(Arrays.asList(
        "else", "try", "do", "finally"));

    public static final Set<String> CONTROL_KEYWORDS =new HashSet<>(Arrays.asList(
        "if", "for", "while", "switch", "catch", "return", "typeof", "delete",
        "void", "new", "function", "instanceof", "in", "of"));

    public static final Set<String> CONTINUATION_KEYWORDS = new HashSet<>(Arrays.asList(
        "else", "catch", "finally", "while"));
    // Keywords after which a '/' starts a regex literal.
    public static final Set<String> REGEX_PRECEDING_KEYWORDS = new HashSet<>(Arrays.asList(
        "return", "typeof", "instanceof", "in", "of", "new", "delete", "void",
        "do", "else", "case", "yield", "await", "throw"));

    public static final class Token {
        public final int type;
        public final String text;
        public final int line;
        public final int start;
        public final int end; // exclusive source end

        public Token(int type, String text, int line, int start, int end) {
            this.type = type;
            this.text = text;
            this.line = line;
            this.start = start;
            this.end = end;
        }

        public boolean matches(String s) {
            return text.equals(s);
        }
    }

    /** Result plus the mapping between formatted lines and the original source. */
    public static final class FormatResult {
        /** Formatted text (no trailing newline). */
        public final String formatted;
        /** Formatted text after a leading newline. */
        public final String formattedLines;
        /** Source code the formatted text was produced from (the trimmed input). */
        public final String source;
        /** Number of leading whitespace characters skipped in the raw input. */
        public final int baseOffset;

        /** Source line of each formatted line; entry 0 is 0. */
        public final int[] sourceLines;
        /** Start of each formatted line in {@link #formattedLines}; the last entry is its length. */
        public final int[] lineStarts;
        /** Source offset of the first token on each formatted line (-1 for blank lines). */
        public final int[] sourceOffsets;

        public FormatResult(String formatted, String formattedLines, String source, int baseOffset,
            int[] sourceLines, int[] lineStarts, int[] sourceOffsets) {
            this.formatted = formatted;
            this.formattedLines = formattedLines;
            this.source = source;
            this.baseOffset = baseOffset;
            this.sourceLines = sourceLines;
            this.lineStarts = lineStarts;
            this.sourceOffsets = sourceOffsets;
        }

        public int getLineCount() {
            return sourceLines.length;
        }

        public int toFormattedOffset(int srcCurOffset) {
            // Maps an absolute offset to an offset in formattedLines: the last formatted
            // line whose source start is at or before it is picked, its indentation is
            // skipped and the distance from the line's source start is added, clamped
            // to the end of that line.

            int offset = Math.min(srcCurOffset - baseOffset, source.length());
            int line = 1;
            for (int i = 1; i < sourceOffsets.length; i++)
                if (sourceOffsets[i] >= 0 && sourceOffsets[i] <= offset)
                    line = i;
            int currentStart = lineStarts[line];
            int lineEnd = Math.max(currentStart, lineStarts[line + 1] - 1);
            int formattedStart = currentStart - 1;
            int indent = 0;
            while (formattedStart + indent < formatted.length() && formatted.charAt(formattedStart + indent) == ' ') indent++;
            return Math.max(1, Math.min(currentStart + indent + Math.max(0, offset - sourceOffsets[line]), lineEnd));
        }

        /** First formatted line whose source line is at or after the given one, else the last line. */
        public int findLine(int sourceLine) {
            int i=1;
            while (i<sourceLines.length && sourceLines[i] < sourceLine) i++;
            return i==sourceLines.length ? i-1 : i;
        }
    }

    /** Appends {@link #INDENT_SIZE} spaces per indentation level. */
    public static void appendIndent(StringBuilder builder, int levels) {
        for (int i = 0; i < levels * INDENT_SIZE; i++) {
            builder.append(' ');
        }
    }

    /**
     * Format JavaScript source. Returns {@code null} for null or blank input
     * or when the source has too many tokens.
     */
    public static FormatResult format(String rawSource) {
        if (rawSource == null) return null;
        int lead = 0;
        while (lead < rawSource.length() && isWhitespace(rawSource.charAt(lead))) lead++;
        if (lead >= rawSource.length()) return null;
        String source = rawSource.substring(lead).trim();
        if (source.isEmpty()) return null;

        List<Token> tokens = tokenize(source);
        if (tokens == null) return null;

        StringBuilder out = new StringBuilder(source.length() + 64);
        StringBuilder line = new StringBuilder();
        ArrayList<Integer> sourceLines = new ArrayList<>();
        ArrayList<Integer> lineOffsets = new ArrayList<>();
        ArrayList<Integer> sourceOffsets = new ArrayList<>();

        char[] openers = new char[32]; // '{', '(' or '[' per open level; the innermost one sits at depth - 1
        boolean[] forParens = new boolean[32]; // '(' that opens a for header
        boolean[] literalBraces = new boolean[32]; // '{' that opens an object literal rather than a block
        int depth = 0;
        boolean inForHeader = false; // set right after "for", so the next '(' opens its header
        int lineSourceLine = 0;
        int lineSourceOffset = -1;
        int lineEnd = 0;
        int consumed = 0;
        Token prev = null;
        int lastKind = KIND_NONE;

        for (int index = 0; index < tokens.size(); index++) {
            Token feed = tokens.get(index);
            consumed = feed.end;
            boolean isBlockClose = isClosingToken(feed);
            boolean isLiteralOpen = feed.text.equals("{") && !isBlockStart(tokens, index, prev);
            // a closer whose opener is an object literal brace
            boolean matchedClose = isBlockClose && depth > 0 && literalBraces[depth -1];
            int prevEnd = prev==null ? 0 : prev.line + countNewlines(prev.text);
            boolean sameLine = prev!=null && feed.line == prevEnd;
            boolean lineBreak = feed.line > lineEnd
                || lastKind != KIND_NONE
                    && !(lastKind == KIND_BLOCK_CLOSE && isContinuation(feed))
                    && !(sameLine && feed.type == TYPE_LINE_COMMENT);
            // a '}' closing a block starts its own line
            if (feed.text.equals("}") && line.length() > 0 && !matchedClose)
                lineBreak = true;
            // an empty {} stays together
            if (feed.text.equals("}") && sameLine) if (prev.text.equals("{")) lineBreak = false;

            if (lineBreak) {
                int blanks = feed.line - lineEnd >=2 ? 1 : 0;
                flushLine(out, line, sourceLines, lineOffsets, sourceOffsets, lineSourceLine, lineSourceOffset);
                if (blanks != 0) {
                    sourceLines.add(lineEnd);
                    lineOffsets.add(out.length());
                    sourceOffsets.add(-1);
                    out.append('\n');
                }
            }
            if (line.length() == 0) {
                int indent = leadingIndent(openers, literalBraces, depth, tokens, index, prev);
                appendIndent(line, indent);
                lineSourceLine = feed.line;
                lineSourceOffset = feed.start;
            } else {
                String gap = (sameLine && !lineBreak) ? source.substring(prev.end, feed.start) : "";
                line.append(gap);
                if (line.length()>0 && isWhitespace(line.charAt(line.length()-1)))
                    ;
                else if (feed.matches("{") && (prev.matches(")") || KEYWORDS_SPACE_BEFORE_BRACE.contains(prev.text)))
                    line.append(' ');
                else if (feed.matches("(") && CONTROL_KEYWORDS.contains(prev.text)) {
                    line.append(' ');
                }
                else if (prev.matches("}") && CONTINUATION_KEYWORDS.contains(feed.text))
                    line.append(' ');
                else if (prev.matches(",") || prev.matches(";"))
                    line.append(' ');
            }
            line.append(feed.text);
            lineEnd = feed.line + countNewlines(feed.text);

            // a multi-line block comment ends the output line
            if (feed.type == TYPE_BLOCK_COMMENT && feed.text.indexOf('\n') >= 0)
                flushLine(out, line, sourceLines, lineOffsets, sourceOffsets, lineSourceLine, lineSourceOffset);

            if (feed.matches("{") || feed.matches("(") || feed.matches("[")) {
                if (depth == openers.length) {
                    int cap = depth *2;
                    openers = Arrays.copyOf(openers, cap);
                    forParens = Arrays.copyOf(forParens, cap);
                    literalBraces = Arrays.copyOf(literalBraces, cap);
                }
                openers[depth] = feed.text.charAt(0);
                forParens[depth] = inForHeader && feed.matches("(");
                literalBraces[depth] = isLiteralOpen;
                depth++;
                inForHeader = false;
            }
            else if (isBlockClose && depth > 0) {
                depth--;
                inForHeader = false;
            }
            else if (feed.type == TYPE_WORD) {
                // Track a for header so that ";" inside it never ends a statement.
                inForHeader = feed.text.equals("for");
            }
            else if (!feed.matches(";"))
                inForHeader = false;

            // how the token will determine subsequent line breaks and indentation
            if (feed.matches("{"))
                lastKind = isLiteralOpen ? KIND_NONE : KIND_BLOCK_OPEN; // a block brace breaks the line, a literal one does not
            else if (feed.matches("}"))
                lastKind = KIND_BLOCK_CLOSE;
            else if (feed.matches(";") && (depth <= 0 || !forParens[depth-1]))
                lastKind = KIND_STATEMENT_END;
            else if (feed.type == TYPE_LINE_COMMENT)
                lastKind = KIND_LINE_COMMENT;
            else lastKind = KIND_NONE;

            prev = feed;
        }

        String trailing = consumed < source.length() ? source.substring(consumed) : "";
        flushLine(out, line, sourceLines, lineOffsets, sourceOffsets, lineSourceLine, lineSourceOffset);
        if (!trailing.isEmpty())
            out.append(trailing);
        while (out.length() > 0 && isWhitespace(out.charAt(out.length() - 1)))
            out.deleteCharAt(out.length() - 1); // lines are end-trimmed while added

        String formatted = out.toString();
        String formattedLines = "\n" + formatted;
        int[] lines = new int[sourceLines.size() + 1];
        int[] starts = new int[sourceLines.size() + 2];
        int[] offsets = new int[sourceLines.size() + 1];
        lines[0] = 0;
        starts[0] = 0;
        offsets[0] = -1;
        for (int i = 0; i < sourceLines.size(); i++) {
            lines[i + 1] = sourceLines.get(i);
            starts[i + 1] = lineOffsets.get(i) + 1;
            offsets[i + 1] = sourceOffsets.get(i);
        }
        starts[lines.length] = formattedLines.length();
        return new FormatResult(formatted, formattedLines, source, lead, lines, starts, offsets);
    }

    public static int countNewlines(String s) {
        int n=0;
        for (int i=0; i<s.length(); i++) if (s.charAt(i)=='\n') n++;
        return n;
    }


    /**
     * Emits the current line with its trailing whitespace trimmed and records its
     * source line, its start in the output and its source offset. An empty line
     * is not emitted.
     */
    public static void flushLine(StringBuilder out, StringBuilder line,
            List<Integer> sourceLines, List<Integer> lineOffsets, List<Integer> sourceOffsets,
            int sourceLine, int sourceOffset) {
        if (line.length() == 0) return;
        // trim trailing whitespace from the emitted part only
        int e = line.length();
        while (e > 0 && isWhitespace(line.charAt(e - 1))) e--;
        lineOffsets.add(out.length());
        sourceLines.add(sourceLine);
        sourceOffsets.add(sourceOffset);
        out.append(line, 0, e);
        out.append('\n');
        line.setLength(0);
    }

    /**
     * Indentation (in block levels) for a line whose first token is at {@code index}:
     * the {@code {} levels still open once the line's leading closing tokens are
     * taken off, plus one for a continuation line.
     */
    public static int leadingIndent(char[] openers, boolean[] literalBraces, int depth,
            List<Token> tokens, int index, Token prev) {
        // Leading closing tokens dedent; counting stops after the first '}'.
        int leading = 0;
        for (int i = index; i < tokens.size(); i++) {
            if (!isClosingToken(tokens.get(i))) break;
            leading++;
            if (tokens.get(i).matches("}")) break;
        }
        int level = Math.max(0, depth - leading);
        // Count block openers still open at that level.
        int blocksOnStack = 0;

        for (int i = 0; i < level; i++) if (openers[i] == '{') blocksOnStack++;

        if (!isClosingToken(tokens.get(index))) {
            char opener = level>0 ? openers[level-1] : (char)0;
            // the innermost opener is an object literal brace
            boolean inLiteral = level > 0 && opener == '{' && literalBraces[level - 1];
            // Lines inside parentheses or brackets and lines starting with "." continue the previous one.
            boolean continuation = opener == '(' || opener == '['
                    || tokens.get(index).text.equals(".");
            // So do lines after an operator, except after a "," inside an object literal.
            if (!continuation && prev != null && prev.type == TYPE_PUNCTUATION && prev.text.length() == 1
                    && OPERATOR_CHARS.indexOf(prev.text.charAt(0)) >= 0)
                continuation = !inLiteral || !prev.text.equals(",");
            if (continuation)
                ++blocksOnStack;
        }
        return blocksOnStack;
    }

    /**
     * Whether a {@code {} at {@code index} starts a block rather than an object literal.
     * Decided by the previous token: none at all, a keyword that introduces a body,
     * "class" or a class name, or one of ")", "}", ";", "{" and an arrow.
     */
    public static boolean isBlockStart(List<Token> tokens, int index, Token prev) {
        if (prev == null) return true;
        if (prev.type == TYPE_WORD)
            return BLOCK_KEYWORDS.contains(prev.text)
                || prev.text.equals("class")
                || index >= 2 && tokens.get(index - 2).text.equals("class");
                // "class A {" — the name sits between
        if (prev.type != TYPE_PUNCTUATION) return false;
        return prev.text.equals(")")
            || prev.text.equals("}")
            || prev.text.equals(";")
            || prev.text.equals("{")
            // arrow body: "=>" lexes as ">" — accepted only after an "="
            || prev.text.equals(">")
                && index >= 2 && tokens.get(index - 2).text.equals("=");
    }

    /** Whether the token is a closing bracket. */
    public static boolean isClosingToken(Token token) {
        if (token.type != TYPE_PUNCTUATION) return false;
        return token.text.equals("}") || token.text.equals(")") || token.text.equals("]");
    }

    /** Whether the token may stay on the line of a preceding closing brace. */
    public static boolean isContinuation(Token token) {
        if (CONTINUATION_KEYWORDS.contains(token.text)) return true;
        return token.type == TYPE_PUNCTUATION && token.text.length() == 1 && PUNCTUATION_CHARS.indexOf(token.text.charAt(0)) >= 0;
    }

    // Lexer

    public static List<Token> tokenize(String source) {
        List<Token> tokens = new ArrayList<>();
        int length = source.length();
        int line = 0;
        int index = 0;
        while (index < length) {
            char ch = source.charAt(index);
            if (ch == '\n') {
                line++;
                index++;
                continue;
            }
            if (isWhitespace(ch)) {
                index++;
                continue;
            }
            if (tokens.size() >= MAX_TOKENS) return null;
            Token lastToken = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
            int end;
            if (ch == '/' && index + 1 < length && source.charAt(index + 1) == '/') {
                end = source.indexOf('\n', index);
                if (end < 0) end = length;
                tokens.add(new Token(TYPE_LINE_COMMENT, source.substring(index, end), line, index, end));
            } else if (ch == '/' && index + 1 < length && source.charAt(index + 1) == '*') {
                end = source.indexOf("*/", index + 2);
                if (end < 0) end = length;
                else end += 2;
                String s = source.substring(index, end);
                tokens.add(new Token(TYPE_BLOCK_COMMENT, s, line, index, end));
                line += countNewlines(s);
            } else if (ch == '"' || ch == '\'') {
                end = scanQuoted(source, index, ch);
                String s = source.substring(index, end);
                tokens.add(new Token(TYPE_STRING, s, line, index, end));
                line += countNewlines(s);
            } else if (ch == '`') {
                end = scanTemplate(source, index);
                String s = source.substring(index, end);
                tokens.add(new Token(TYPE_STRING, s, line, index, end));
                line += countNewlines(s);
            } else if (ch == '/' && regexAllowed(lastToken) && (end = scanRegex(source, index)) > 0) {
                tokens.add(new Token(TYPE_REGEX, source.substring(index, end), line, index, end));
            } else if (isIdentifierStart(ch)) {
                end = index + 1;
                while (end < length && isIdentifierPart(source.charAt(end))) end++;
                tokens.add(new Token(TYPE_WORD, source.substring(index, end), line, index, end));
            } else if (ch >= '0' && ch <= '9') {
                end = index + 1;
                while (end < length
                        && (isIdentifierPart(source.charAt(end)) || source.charAt(end) == '.'))
                    end++;
                tokens.add(new Token(TYPE_WORD, source.substring(index, end), line, index, end));
            } else {
                end = index + 1;
                tokens.add(new Token(TYPE_PUNCTUATION, String.valueOf(ch), line, index, end));
            }
            index = end;
        }
        return tokens;
    }

    public static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == '\u000B';
    }

    public static boolean isIdentifierPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    public static boolean isIdentifierStart(char ch) {
        return Character.isLetter(ch) || ch == '_' || ch == '$';
    }

    /** A '/' begins a regex literal after operators and openers, division otherwise. */
    public static boolean regexAllowed(Token lastToken) {
        if (lastToken == null) return true;
        switch (lastToken.type) {
            case TYPE_WORD:
                return REGEX_PRECEDING_KEYWORDS.contains(lastToken.text);
            case TYPE_PUNCTUATION:
                if (lastToken.text.length() != 1) return false;
                char c = lastToken.text.charAt(0);
                return c != ')' && c != ']' && c != '}';
            default:
                return false;
        }
    }

    /** Index after a regex literal, or -1 when not terminated on this line. */
    public static int scanRegex(String source, int index) {
        int length = source.length();
        int end = index + 1;
        boolean inClass = false;
        while (end < length) {
            char ch = source.charAt(end);
            if (ch == '\\') {
                end += 2;
                continue;
            }
            if (ch == '\n')
                return -1;
            if (inClass) {
                if (ch == ']')
                    inClass = false;
            } else if (ch == '[') {
                inClass = true;
            } else if (ch == '/') {
                end++;
                while (end < length && Character.isLetter(source.charAt(end)))
                    end++; // flags
                return end;
            }
            end++;
        }
        return -1;
    }

    /** Index after a quoted string literal starting at the quote. */
    public static int scanQuoted(String source, int index, char quote) {
        int length = source.length();
        int end = index + 1;
        while (end < length) {
            char ch = source.charAt(end);
            if (ch == '\\') {
                end += 2;
                continue;
            }
            if (ch == quote)
                return end + 1;
            if (ch == '\n')
                return end; // unterminated; the line ends here
            end++;
        }
        return length;
    }

    /** Index after a template literal, skipping nested {@code ${...}} expressions. */
    public static int scanTemplate(String source, int index) {
        int length = source.length();
        int end = index + 1;
        while (end < length) {
            char ch = source.charAt(end);
            if (ch == '\\') {
                end += 2;
                continue;
            }
            if (ch == '`')
                return end + 1;
            if (ch == '$' && end + 1 < length && source.charAt(end + 1) == '{') {
                end = skipTemplateExpression(source, end + 1);
                continue;
            }
            end++;
        }
        return length;
    }

    /** Index after a {@code ${...}} expression; nested strings, templates and braces are skipped. */
    public static int skipTemplateExpression(String source, int index) {
        int length = source.length();
        int depth = 0;
        int end = index;
        while (end < length) {
            char ch = source.charAt(end);
            if (ch == '"' || ch == '\'' || ch == '`') {
                end = scanQuoted(source, end, ch);
                continue;
            }
            if (ch == '{')
                depth++;
            else if (ch == '}' && --depth == 0)
                return end + 1;
            end++;
        }
        return length;
    }
}
