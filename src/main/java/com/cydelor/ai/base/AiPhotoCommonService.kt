package com.cydelor.ai.base

/** The AI photo server's calls (face info, models, custom model templates, picture checks) are the cloud API's. */
typealias AiPhotoCommonService = FaceFusionAigcApi
