package com.cydelor.ai.base

/** The same task settings under the names the AI video and live portrait edits use. */
typealias AiTaskParam = TaskParam
typealias AiTaskRequestParam = TaskParam
