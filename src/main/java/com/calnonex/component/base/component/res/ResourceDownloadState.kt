package com.calnonex.component.base.component.res

/**
 * State of a resource download, reported to IDownloadCallback.onFail and kept per resource.
 */
enum class ResourceDownloadState {
    EMPTY,
    LOADING,
    LOAD_FAILED,
    LOAD_SUCCESS,
    NETWORK_ERROR,
    UN_ZIP,
    ZIP_ING,
    ZIP_SUCCESS,
    CANCEL,
    PARAMS_ERROR,
    RESOURCE_NOT_EXIST,
    SAVE_ZIP_FAILED
}
