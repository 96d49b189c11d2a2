/*
 * Declares an empty interface with no members.
 */
package com.cydelor.base.view

interface DialogMarker {
}
