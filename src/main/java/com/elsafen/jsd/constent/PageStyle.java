/*
 * Three page-style codes, style01 to style03, as string constants.
 */
package com.elsafen.jsd.constent;

public class PageStyle {

    public static final String STYLE_ONE = "style01";  //只有一个状态栏的样式

    public static final String STYLE_TWO = "style02";  //只有一个标题栏的样式

    public static final String STYLE_THR = "style03";  //什么都没有的样式
}
