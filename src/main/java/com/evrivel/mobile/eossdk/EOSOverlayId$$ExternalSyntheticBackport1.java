/*
 * Declares an empty final class with no fields or methods.
 */
package com.evrivel.mobile.eossdk;

public final class EOSOverlayId$$ExternalSyntheticBackport1 {
}
