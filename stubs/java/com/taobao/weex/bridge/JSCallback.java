// Stand-in for the Weex SDK's JSCallback: a page's callback that native code answers once.
package com.taobao.weex.bridge;

/**
 * Lacks invokeAndKeepAlive, which Weex's JSCallback has for answering more than once.
 */
public interface JSCallback {
    void invoke(Object data);
}
