/*
 * Null-tolerant empty check: a null collection counts as empty.
 */
package com.cydelor.common.utils;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
