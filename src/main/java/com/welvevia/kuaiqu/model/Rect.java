/*
 * Plain mutable holder of a rectangle's x, y origin and its size.
 */
package com.welvevia.kuaiqu.model;

public class Rect {
    public int width;
    public int x;
    public int height;
    public int y;
}
