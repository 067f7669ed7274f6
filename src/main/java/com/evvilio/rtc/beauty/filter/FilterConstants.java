/*
 * Holds the four filter types a caller can pick from.
 */
package com.evvilio.rtc.beauty.filter;

public class FilterConstants {

    public enum FilterType {
        Normal,
        BilateralBlur,
        BeautyFace,
        BeautyFaceHigh,
    }
}
