// Stand-in for the host platform: splits console-host command lines and turns their words into values.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

final class Args {
    private Args() {
    }

    /** Splits on blanks outside quotes, brackets and braces. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && (ch == '[' || ch == '{')) {
                depth++;
            } else if (!quoted && (ch == ']' || ch == '}')) {
                depth--;
            }
            if (ch == ' ' && !quoted && depth == 0) {
                if (w.length() > 0) {
                    words.add(w.toString());
                    w.setLength(0);
                }
            } else {
                w.append(ch);
            }
        }
        if (w.length() > 0) {
            words.add(w.toString());
        }
        return words;
    }

    /** A custom parameter: a JSON list, a whole number (Long), a quoted or plain text. */
    static Object param(String text) {
        if (text.startsWith("[")) {
            return JSON.parseArray(text);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        return unquote(text);
    }

    /** A field value: true/false, a whole number (Integer or Long), or text. */
    static Object value(String text) {
        if (text == null) {
            return null;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d{1,9}")) {
            return Integer.valueOf(text);
        }
        if (text.matches("-?\\d{10,18}")) {
            return Long.valueOf(text);
        }
        return unquote(text);
    }

    private static String unquote(String text) {
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}
