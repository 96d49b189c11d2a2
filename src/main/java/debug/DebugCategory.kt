package debug

/** The subject a debug log line of the ad SDK belongs to. */
enum class DebugCategory {
    AD_CONFIG,
    AD_RES_LOAD;
}
