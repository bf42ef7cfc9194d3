/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.welsatro.abplayer;

public abstract class PlaceholderBase {}
