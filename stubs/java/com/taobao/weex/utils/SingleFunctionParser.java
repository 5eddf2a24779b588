// Stand-in for the Weex SDK's SingleFunctionParser: reads the arguments of one css-like function,
// e.g. "blur(10px)" parsed for "blur" gives the mapped "10px".
package com.taobao.weex.utils;

import java.util.ArrayList;
import java.util.List;

public class SingleFunctionParser<T> {
    private final String source;
    private final FlatMapper<T> mapper;

    public SingleFunctionParser(String source, FlatMapper<T> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    /** Throws IllegalArgumentException when the source is not a call of functionName. */
    public List<T> parse(String functionName) {
        String s = source.trim();
        if (!s.startsWith(functionName) || !s.endsWith(")")) {
            throw new IllegalArgumentException("not " + functionName + "(...): " + source);
        }
        String rest = s.substring(functionName.length()).trim();
        if (!rest.startsWith("(")) {
            throw new IllegalArgumentException("not " + functionName + "(...): " + source);
        }
        List<T> result = new ArrayList<>();
        for (String arg : rest.substring(1, rest.length() - 1).split("[,\\s]+")) {
            if (!arg.isEmpty()) {
                result.add(mapper.map(arg));
            }
        }
        return result;
    }

    public interface FlatMapper<T> {
        T map(String raw);
    }
}
