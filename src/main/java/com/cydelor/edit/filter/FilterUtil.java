/*
 * Declares an empty final class with no members or constructor.
 */
package com.cydelor.edit.filter;

public final class FilterUtil {
}
