package com.cydelor.ai.image2video

/**
 * The kind of video job an [Image2VideoTask] runs: each picks its create, query and cancel calls.
 */
enum class P2Type {
    AiDance,
    AiHug,
    AiHugP2V,
    AiVideoLtx,
    GX_AiVideoP2V,
    AiVideoPixVerse,
    AiVideoT2V,
    AiVideoHD,
    AiVideoHDVidu,
}
