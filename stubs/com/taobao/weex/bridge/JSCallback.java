package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app host's JS callback: the host hands each reply to the page's JS function.
 */
public interface JSCallback {
    /**
     * This stub declares only invokeAndKeepAlive; the weex interface also has invoke.
     */
    void invokeAndKeepAlive(Object data);
}
