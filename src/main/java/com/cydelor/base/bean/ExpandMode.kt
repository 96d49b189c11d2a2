package com.cydelor.base.bean

/** How an AI expand grows the photo: to a chosen ratio, or freely around where the user puts it. */
enum class ExpandMode {
    EXPAND_PROPORTION_MODE,
    EXPAND_FREE_MODE
}
