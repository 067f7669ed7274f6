/*
 * Stand-in for the uni-app host (Weex runtime): the registration error.
 */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
