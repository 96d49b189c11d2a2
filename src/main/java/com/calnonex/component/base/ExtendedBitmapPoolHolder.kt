/*
 * Adds nothing to BitmapPoolHolder, so implementers get the same factory-backed pool access.
 */
package com.calnonex.component.base

interface ExtendedBitmapPoolHolder : BitmapPoolHolder {

}
