/*
 * Stand-in for the uni-app host (Weex runtime): the data the host builds a component from.
 */
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
