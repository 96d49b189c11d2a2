package com.cydelor.base.other

/**
 * 资源下载加载状态
 */
enum class ResourceState {
    //未加载过
    NOT_LOADED,
    //加载中
    LOADING,
    //加载成功
    LOAD_SUCCESS,
    //加载失败
    LOAD_FAILED,
    //保存zip文件失败
    SAVE_ZIP_FAILED,
    //zip压缩包未解压
    UN_ZIP,
    //zip解压中
    ZIP_ING,
    //zip解压成功
    ZIP_SUCCESS,
    //目录为空
    EMPTY,
    //zip解压失败
    ZIP_FAILED
}
