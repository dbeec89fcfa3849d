/*
 * Declares an empty final class with no fields or methods.
 */
package cn.mc1.common;

public final class Marker {
}
