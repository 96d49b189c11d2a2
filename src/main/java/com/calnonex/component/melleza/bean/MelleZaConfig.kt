package com.calnonex.component.melleza.bean

import android.content.Context
import android.widget.FrameLayout
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.ProcessMode

/**
 * The set-up of a static template edit (see IMelleZaConfig) that the editor screen makes: the
 * template's folder and id, the size of the view it is shown in, whether the template's segment
 * and resources load at once.
 */
class MelleZaConfig(
    context: Context,
    rootPath: String,
    val supportSegment: Boolean = false,
    templateId: String,
    containerWidth: Float,
    containerHeight: Float,
    val initResLoader: Boolean = true
    ) : IMelleZaConfig {
    private val contextValue = context
    private val rootPathValue = rootPath
    private val templateIdValue = templateId

    private var mContext: Context = contextValue
    private var mSourceRootPath: String = rootPathValue
    private var mPreviewScaleWith: Int = 0
    private var mPreviewScaleHeight: Int = 0
    private var mOnePixelFrame: FrameLayout = FrameLayout(contextValue)
    private var mRootPath: String = rootPathValue
    private var mMaskColor: Int = ComponentBaseConfig.defaultMaskColor
    private var mCanDel: Boolean = true
    private var mCanTouch: Boolean = true
    private var mIsDecryt: Boolean = false
    private var mSignKey: String = ""
    private var mPackageLevel: Int = 0
    private var mUserLevel: Int = 0
    private var mIsResetStaticRootView: Boolean = true
    private var mTCategory: Int = 0
    private var mIsFromMyStory: Boolean = false
    private var mTemplateId: String = templateIdValue
    private var mUserid: String = ""
    private var mMelleZaStoryPath: String = ""
    private var mViewWith: Float = containerWidth
    private var mViewHeight: Float = containerHeight
    private var mIsAutoProcess: Boolean = initResLoader
    private var mResPairs: List<Pair<String, String>> = emptyList()
    private var mProcessMode: ProcessMode = ProcessMode.STRICT
    private var mSeqImageLimit: Int = 0

    override fun getContext(): Context = mContext

    override fun setContext(value: Context) {
        mContext = value
    }

    override fun getSourceRootPath(): String = mSourceRootPath

    override fun getPreviewScaleWith(): Int = mPreviewScaleWith

    override fun setPreviewScaleWith(value: Int) {
        mPreviewScaleWith = value
    }

    override fun getPreviewScaleHeight(): Int = mPreviewScaleHeight

    override fun setPreviewScaleHeight(value: Int) {
        mPreviewScaleHeight = value
    }

    override fun getOnePixelFrame(): FrameLayout = mOnePixelFrame

    override fun setOnePixelFrame(value: FrameLayout) {
        mOnePixelFrame = value
    }

    override fun getRootPath(): String = mRootPath

    override fun setRootPath(value: String) {
        mRootPath = value
    }

    override fun getMaskColor(): Int = mMaskColor

    override fun setMaskColor(value: Int) {
        mMaskColor = value
    }

    override fun getCanDel(): Boolean = mCanDel

    override fun setCanDel(value: Boolean) {
        mCanDel = value
    }

    override fun getCanTouch(): Boolean = mCanTouch

    override fun isDecryt(): Boolean = mIsDecryt

    override fun setDecryt(value: Boolean) {
        mIsDecryt = value
    }

    override fun getSignKey(): String = mSignKey

    override fun setSignKey(value: String) {
        mSignKey = value
    }

    override fun getPackageLevel(): Int = mPackageLevel

    override fun setPackageLevel(value: Int) {
        mPackageLevel = value
    }

    override fun getUserLevel(): Int = mUserLevel

    override fun setUserLevel(value: Int) {
        mUserLevel = value
    }

    override fun isResetStaticRootView(): Boolean = mIsResetStaticRootView

    override fun setResetStaticRootView(value: Boolean) {
        mIsResetStaticRootView = value
    }

    override fun getTCategory(): Int = mTCategory

    override fun setTCategory(value: Int) {
        mTCategory = value
    }

    override fun isFromMyStory(): Boolean = mIsFromMyStory

    override fun setFromMyStory(value: Boolean) {
        mIsFromMyStory = value
    }

    override fun getTemplateId(): String = mTemplateId

    override fun setTemplateId(value: String) {
        mTemplateId = value
    }

    override fun getUserid(): String = mUserid

    override fun setUserid(value: String) {
        mUserid = value
    }

    override fun getMelleZaStoryPath(): String = mMelleZaStoryPath

    override fun setMelleZaStoryPath(value: String) {
        mMelleZaStoryPath = value
    }

    override fun getViewWith(): Float = mViewWith

    override fun setViewWith(value: Float) {
        mViewWith = value
    }

    override fun getViewHeight(): Float = mViewHeight

    override fun setViewHeight(value: Float) {
        mViewHeight = value
    }

    override fun isAutoProcess(): Boolean = mIsAutoProcess

    override fun setAutoProcess(value: Boolean) {
        mIsAutoProcess = value
    }

    override fun getResPairs(): List<Pair<String, String>> = mResPairs

    override fun setResPairs(value: List<Pair<String, String>>) {
        mResPairs = value
    }

    override fun getProcessMode(): ProcessMode = mProcessMode

    override fun setProcessMode(value: ProcessMode) {
        mProcessMode = value
    }

    override fun getSeqImageLimit(): Int = mSeqImageLimit

    override fun setSeqImageLimit(value: Int) {
        mSeqImageLimit = value
    }
}
