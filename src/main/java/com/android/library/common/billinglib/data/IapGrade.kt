/*
 * Direction of a change between purchase grades: upgrade or downgrade.
 */
package com.android.library.common.billinglib.data

enum class IapGrade {
    //升级
    UPGRADE,

    //降级
    DOWNGRADE,
}
