/*
 * Declares an empty class with no fields or methods.
 */
package com.elsafen.jsd.wxapi;

public class WXEntryActivity {
}
