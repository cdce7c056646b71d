/*
 * Declares an empty final class with no members.
 */
package com.tordetix.droid.util;

public final class Util {
}
