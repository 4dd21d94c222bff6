/*
 * Declares one method mapping an int to another int.
 */
package com.pririmex.digital;

interface PainterFactory {
    int transform(int i);
}
