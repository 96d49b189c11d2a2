package com.cydelor.ai.image2video

/** The kinds of picture-to-video job the AI cloud runs. */
enum class P2Type { AiDance, AiHug, AiHugP2V, AiVideoHD, AiVideoHDVidu, AiVideoLtx, AiVideoPixVerse, AiVideoT2V, GX_AiVideoP2V }
