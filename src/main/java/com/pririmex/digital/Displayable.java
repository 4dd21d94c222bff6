/*
 * Marker interface with no methods, implemented here by ColorTheme.
 */
package com.pririmex.digital;

public interface Displayable {
}
