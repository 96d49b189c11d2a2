package com.calnonex.component.base.component.res

/**
 * Download state of one resource: its name, type, the md5 of the url it came from and its state.
 */
class ResourceState(
    var resName: String,
    var resTypeId: Int,
    var urlMd5: String,
    var state: ResourceDownloadState
)
