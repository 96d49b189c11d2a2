package com.lanrovo.feedback.lib

import androidx.core.content.FileProvider

/**
 * This empty subclass serves files through content URIs under its own class name.
 */
class UFOFeedbackFileProvider : FileProvider()
