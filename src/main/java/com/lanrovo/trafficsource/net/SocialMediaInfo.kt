package com.lanrovo.trafficsource.net

/** Whether the server holds a social media (influencer) record for this install, and its names. */
class SocialMediaInfo {
    var hasRecord: Boolean = false
    var channelName: String = ""
    var kolName: String = ""
}
