/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.syvolin.blind_watermark.util;

public class BlindWaterMarkUtil {
}
