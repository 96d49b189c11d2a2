package com.calnonex.component.base.component.res

/**
 * Download state of one resource: its name, type, path and state.
 */
class ResourceState(
    var resName: String,
    var resTypeId: Int,
    var path: String,
    var state: ResourceDownloadState
)
