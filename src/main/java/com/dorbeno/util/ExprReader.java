/*
 * Character cursor over one expression string, used by Reflect.evaluate. The field pos marks the
 * next unread char, and each helper peeks at it, consumes it or reads a whole token, many of them
 * skipping spaces and tabs first. The params array and index supply the value for each '?' in
 * order. Past the end, peek yields char 0 and next yields END, so reading loops stop without index
 * errors. positionMarker shows pos in error messages.
 */
package com.dorbeno.util;

public final class ExprReader {

    /**
     * Sentinel that next() returns once pos has passed the end; readClassName stops on it.
     */
    public static char END = 1;

    String text;
    Object[] params;
    int index;
    private int pos;

    public ExprReader(String text, Object... params) {
        this.text = text;
        this.params = params;
        this.index = 0;
    }

    /**
     * Each call advances index, so the first '?' read gets params[0], the second params[1], and so
     * on.
     */
    public final Object nextParam() {
        if (this.params == null) {
            throw new ReflectException("no params given to expr");
        }
        return this.params[this.index++];
    }

    /**
     * Returns null when no literal starts here, leaving pos just after the skipped spaces so the
     * caller can try an identifier instead. Words match only at an identifier boundary, so
     * "trueish" is not read as true.
     */
    public final Object readValue() {
        Object ret = null;
        skipSpaces();
        if (consumeChar('"')) {
            ret = readString('"');
        } else if (consumeChar('\'')) {
            ret = readString('\'');
        } else if (matchWord("false")) {
            ret = false;
        } else if (matchWord("true")) {
            ret = true;
        } else if (Character.isDigit(peek()) || '-' == peek()) {
            // number: Integer unless it contains '.' or 'E', then Double
            StringBuilder buf = new StringBuilder();
            buf.append(next());
            for (;;) {
                if (Character.isDigit(peek())) {
                    buf.append(next());
                } else if ('.' == peek()) {
                    buf.append(next());
                } else if ('E' == peek()) {
                    buf.append(next());
                } else {
                    break;
                }
            }
            String data = buf.toString();
            // After the first char, only digits, '.' and uppercase 'E' extend the number. For
            // example "-12" gives Integer -12 and "1.5E3" gives Double 1500.0, while a lone "-" or
            // "1E" reaches the parse and throws NumberFormatException.
            if (data.contains(".") || data.contains("E")) {
                ret = Double.parseDouble(data);
            } else {
                ret = Integer.parseInt(data);
            }
        }
        return ret;
    }

    /**
     * Called after the opening quote and reads up to the matching quote. A backslash is dropped
     * and the char after it is kept as is, so 'it\'s' yields it's. If the text ends first, this
     * throws with the position marked.
     */
    private Object readString(char quote) {
        StringBuilder buf = new StringBuilder();
        while (!consumeChar(quote)) {
            if (isEnd()) {
                throw new ReflectException("unclosed string: " + positionMarker());
            }
            consumeChar('\\');
            buf.append(next());
        }
        return buf.toString();
    }

    private void skipSpaces() {
        for (;;) {
            if (consumeChar(' ')) {
                continue;
            }
            if (consumeChar('\t')) {
                continue;
            }
            break;
        }
    }

    /**
     * The word must be followed by the end of the text or by a char that cannot be part of an
     * identifier. On a match pos moves past the word; otherwise pos stays just after the skipped
     * spaces.
     */
    private boolean matchWord(String word) {
        skipSpaces();
        if (text.length() - this.pos >= word.length()) {
            int end = this.pos + word.length();
            if (text.subSequence(this.pos, end).equals(word)
                    && (end == text.length()
                            || !Character.isJavaIdentifierPart(text.charAt(end)))) {
                pos += word.length();
                return true;
            }
        }
        return false;
    }

    private char next() {
        if (isEnd()) {
            return END;
        }
        return text.charAt(pos++);
    }

    private char peek() {
        if (pos < text.length()) {
            return text.charAt(pos);
        }
        return (char) 0;
    }

    public final boolean atEnd() {
        skipSpaces();
        return isEnd();
    }

    private boolean isEnd() {
        return pos >= text.length();
    }

    /**
     * For example, text "a.b" with pos at 2 gives "a.|b".
     */
    public final String positionMarker() {
        return text.substring(0, pos) + "|" + text.substring(pos);
    }

    @Override
    public final String toString() {
        return positionMarker();
    }

    /**
     * Does not skip spaces itself; skipping is left to atEnd, readIdentifier, readValue and
     * matchWord.
     */
    public final boolean consumeChar(char expected) {
        if (peek() == expected) {
            next();
            return true;
        }
        return false;
    }

    // consume and return java identifier
    public final String readIdentifier() {
        // Returns null without consuming anything when the next non-space char cannot start a Java
        // identifier. On success it also skips trailing spaces, so a following '(' or '.' is the
        // next char.
        skipSpaces();
        if (!Character.isJavaIdentifierStart(peek())) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        while (!isEnd() && Character.isJavaIdentifierPart(peek())) {
            char c = next();
            buf.append(c);
        }
        skipSpaces();
        return buf.toString();
    }

    // consume anything between [ and ].
    // ] is consumed. Contract: '[' was already consumed.
    public final String readClassName() {
        StringBuilder buf = new StringBuilder();
        for (;;) {
            char c = next();
            // If the text runs out before ']', the partial name read so far is returned.
            if (c == ExprReader.END) {
                break;
            }
            if (c == ']') {
                break;
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
