/*
 * Declares an empty final class with no fields or methods.
 */
package com.mc.ink.mcmusicplayer.util;

public final class Constant {
}
