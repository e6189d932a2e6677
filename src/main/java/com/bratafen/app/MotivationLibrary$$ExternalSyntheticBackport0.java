/*
 * Declares an empty, final, public class with no fields or methods.
 */
package com.bratafen.app;

public final class MotivationLibrary$$ExternalSyntheticBackport0 {
}
