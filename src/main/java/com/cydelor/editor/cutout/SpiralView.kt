/*
 * Shows a horizontal list of float resources for a cutout layer and applies the picked one to that
 * layer. On construction the view inflates its list, and a main-thread coroutine then copies the
 * bundled assets into place and reads the JSON cache from an earlier server fetch. It either binds
 * that cache or asks the resource component for a fresh group list. bindResourceList puts an
 * optional template entry and the defaultResId entry ahead of the server items and records every
 * item in floatingItems, where the adapter binder and click handler look them up. Clicking an item
 * with no local file starts a download whose callbacks reach the adapter and the layer only
 * through postWhenAttached.
 */
package com.cydelor.editor.cutout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.util.NetworkUtil
import analytics.Analytics
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.common.photoeditor.PhotoPathHelper
import com.cydelor.ai.util.FileUtils
import com.cydelor.advanceditor.editbase.util.LogUtil
import com.cydelor.common.utils.ToastUtil
import com.cydelor.editor.EditComponentBaseView
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.ItemSpacingDecoration
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.facesegment.FaceSegmentEngine
import com.cydelor.fxeditor.R
import com.cydelor.store.extension.model.TemplateItem
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.IResComponent
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.SourceType
import com.calnonex.component.base.component.static_edit.IStaticCellView as StaticCellView
import com.cydelor.base.util.FileUtil
import json.JsonUtil
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.LayoutUtils
import resource.ResourceConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callers supply mLayerProvider and mTouchEnable along with the callbacks below; the layer id from
 * mLayerProvider is the target of every replacement.
 */
class SpiralView : EditComponentBaseView {
    var mShowLayer: ((Boolean) -> Unit)? = null
    /**
     * Invoked only when the template entry is clicked, before that entry is selected and
     * mOnSpiralChanged fires.
     */
    var mReset: (() -> Unit)? = null
    private lateinit var resourceList: RecyclerView
    private lateinit var adapter: ResourceAdapter

    /**
     * Id of the most recently clicked item; a finished download applies itself to the layer only
     * if its item still matches this id, so a later click on another item wins.
     */
    private var selectedId: String? = null
    /**
     * Resolved once per instance; the !! makes construction throw if the factory has no resource
     * component.
     */
    private val resComponent = ComponentFactory.instance.resComponent!!
    /**
     * JSON cache of the server group list, written by requestServerData after a non-empty fetch
     * and read back by loadResources on a later construction.
     */
    private val cachePath by lazy { context.cacheDir.toString() + File.separator + "floatRes.json" }
    /**
     * Consumed only by bindResourceList, so it affects the list only if set before the
     * asynchronous load binds it.
     */
    private var template: TemplateItem? = null

    override fun bindSeekBar(seekBar: SeekBarLayout) {
        seekBar.visibility = View.GONE
    }
    
    /**
     * Only enabling has an effect: it requests float-cell touch handling, and passing false leaves
     * the current touch mode as it is.
     */
    override fun setEditable(enable: Boolean) {
        if (enable) {
            mTouchEnable?.invoke(CellTypeEnum.FLOAT.viewType)
        }
    }
    
    /**
     * Returns the charge flag of the adapter's selected item, or false when no item exists at the
     * selected position; server items get charge true unless chargeLevel is "1", and the template
     * and default entries are built with false.
     */
    override fun isReady(): Boolean {
        return adapter.getItem(adapter.selected)?.charge ?: false
    }

    constructor(context: Context) : this(context, null) {
    }
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    /**
     * Every constructor ends here, and property initializers such as scope and floatingItems have
     * already run when this body starts, which loadResources depends on.
     */
    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initView()
        loadResources()
    }

    /**
     * Last mask decoded by checkCanStroke; it is handed to setBitmap both there and in onDestroy.
     */
    private var maskBitmap: Bitmap? = null

    /**
     * Returns true only when the cell has a readable mask whose outline from FaceSegmentEngine has
     * at least one non-zero pixel; a missing path, a failed decode or a null outline all give
     * false.
     */
    private fun checkCanStroke(cell: StaticCellView?): Boolean {
        // The mask is decoded on every call from the cell that is passed.
        var maskPath = cell?.maskImgPath
        Log.d(TAG, "dev::checkWeatherCanStroke. mask path=$maskPath")
        maskBitmap = if (!maskPath.isNullOrEmpty()) BitmapFactory.decodeFile(maskPath) else null
        return maskBitmap?.let {
            var outline = FaceSegmentEngine.getOutLineByMask(it, 0)
            setBitmap(maskBitmap)
            Log.d(TAG, "dev::checkWeatherCanStroke. outline=$outline")
            // Scans the outline through one flat index: for a 4-pixel-wide outline, index 5 maps
            // to x = 5 % 4 = 1 and y = 5 / 4 = 1, and the scan stops at the first non-zero pixel.
            outline?.let { o -> (0 until o.width * o.height).any { o.getPixel(it % o.width, it / o.width) != 0 } } == true
        } ?: false
    }

    /**
     * Sets up a horizontal list with item animations turned off, and wires the binder and the
     * click listener to floatingItems.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.edit_component_bottom_list, this, true)

        resourceList = findViewById(R.id.rv_component_bottom)
        resourceList.addItemDecoration(ItemSpacingDecoration(context))
        resourceList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        resourceList.itemAnimator = null

        LogUtil.d(TAG, "dev::new adapter and listener.")
        adapter = ResourceAdapter(context)
        adapter.applyItemLayout(R.layout.edit_component_resource_item_no_name)
        // The path of each bound row must be a key in floatingItems or the !! throws, which is why
        // bindResourceList registers every item before calling updateData.
        adapter.setBinder { position, holder, resourceData ->
            // show progress.
            val item = floatingItems.get(resourceData.path)!!
            // SUCCESS hides both the icon and the progress bar, DOWNLOADING shows only the
            // progress bar at downloadProgress, and any other state, such as FAILED, shows only
            // the icon.
            if (item.downloadState == FloatingState.SUCCESS) {
                holder.icon!!.visibility = View.GONE
                holder.progress!!.visibility = View.GONE
            } else if (item.downloadState == FloatingState.DOWNLOADING) {
                holder.icon!!.visibility = View.GONE
                holder.progress!!.visibility = View.VISIBLE
                holder.progress.progress = item.downloadProgress
            } else {
                holder.progress!!.visibility = View.GONE
                holder.icon!!.visibility = View.VISIBLE
            }
        }
        adapter.setItemClickListener(object : ItemClickListener {
            override fun onItemClick(position: Int, data: ResourceData): Boolean {
                // Without a layer provider or a current layer the click is ignored, before any
                // analytics event is logged.
                val layerId = mLayerProvider?.invoke()?.layerId ?: return false
                Analytics.logEvent(context.applicationContext, "cutEdit_spiral_template_click", "templateid", data.name)
                val item = floatingItems.get(data.path)!!
                onItemClick(position, layerId, item)
                return false
            }
        })
        resourceList.adapter = adapter
    }

    /**
     * Runs on the main scope so the result can be bound directly; onDestroy cancels the scope,
     * which drops a load still in flight.
     */
    private fun loadResources() {
        scope.launch {
            val list = withContext(Dispatchers.IO) {
                val cacheDir = File(PhotoPathHelper.getDirPath(context, "cutout/float"))
                // The bundled assets are copied when the target directory is missing or empty; a
                // directory with at least one entry is left as it is.
                if (!cacheDir.exists()) {
                    LogUtil.d(TAG, "dev::copying 41066 to app dir.")
                    FileUtil.copyAssetDir(
                        context,
                        "cutout/float",
                        cacheDir.absolutePath
                    )
                    LogUtil.d(TAG, "dev::copyed 41066 to app dir.")
                } else {
                    // list() returns null on an I/O error, and that case is treated like an empty
                    // directory, so the copy runs.
                    val count = cacheDir.list()?.size ?: 0
                    if (count <= 0) {
                        LogUtil.d(TAG, "dev::copying 41066 to app dir.")
                        FileUtil.copyAssetDir(
                            context,
                            "cutout/float",
                            cacheDir.absolutePath
                        )
                        LogUtil.d(TAG, "dev::copyed 41066 to app dir.")
                    }
                }
                // A missing or empty cache gives an empty list and a parse failure gives null;
                // when online, both lead to a server request below.
                val content = FileUtil.readFile(context, cachePath)
                return@withContext if (!TextUtils.isEmpty(content)) {
                    val list = JsonUtil.fromJsonList(content!!, FloatingGroup::class.java)
                    // update progress and download state after reload.
                    list?.let {
                        val tmp = ArrayList<FloatingItem>()
                        for (group in list) {
                            tmp.addAll(group.list)
                        }
                        // Download state is not taken from the JSON: each item is checked again
                        // against the component's local path, so files removed since the fetch
                        // show as FAILED.
                        for (item in tmp) {
                            val resPath = resComponent.getRemoteResPath(
                                context.applicationContext,
                                ResType.FLOAT.id,
                                item.id
                            )
                            val isDownloadEd = resPath.isNullOrEmpty().not() && File(resPath).exists()
                            LogUtil.d("FloatRes", "local: resName = ${item.id}, hasDownload = ${isDownloadEd}, resPath = ${resPath}")
                            if (isDownloadEd) {
                                item.downloadState = FloatingState.SUCCESS
                                item.resourcePath = resPath
                            } else {
                                item.downloadState = FloatingState.FAILED
                                item.resourcePath = null
                            }
                        }
                    }
                    list
                } else {
                    ArrayList()
                }
            }

            // The cache counts as stale once more than 24 * 60 * 60 * 1000 = 86,400,000 ms have
            // passed since floatResTime, which is set only after a non-empty server fetch.
            val isExpired = (System.currentTimeMillis() - AppConfig.getInstance().floatResTime) > 24 * 60 * 60 * 1000L
            LogUtil.d("FloatRes", "local: hasExpired = ${isExpired}")
            // The list is null when the cached JSON fails to parse. If the device is offline, the
            // cached list (or an empty one) is still bound, so the template and default entries are shown.
            if (list == null || list.isEmpty() || isExpired) {
                // When online, the local list is not bound here at all; binding waits for the
                // server result or its failure.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context, R.string.common_network_error)
                    bindResourceList(list ?: ArrayList())
                } else {
                    requestServerData()
                }
            } else {
                bindResourceList(list)
            }
        }
    }

    /**
     * Handles a click by item kind: the template entry only reselects and notifies, an item with a
     * local resourcePath is applied at once, and any other item is downloaded first.
     */
    private fun onItemClick(position: Int, layerId: String, item: FloatingItem) {
        LogUtil.d(TAG, "dev::onClick. group=${item.group}")
        // Set before any branch, so a download still running for an earlier click will not apply
        // itself once this newer click is recorded.
        selectedId = item.id

        // The template entry calls mReset, selects its row and notifies mOnSpiralChanged without
        // replacing the layer's float source.
        if (item.group == "template_group") {
            mReset?.invoke()
            adapter.setSelectedPosition(position)
            adapter.notifyDataSetChanged()
            mOnSpiralChanged?.invoke(layerId)
        } else {
            val resName = item.id
            val downloadUrl = item.resourceUrl
            LogUtil.d(TAG, "dev::onClick. resName=$resName, downloadUrl=$downloadUrl, item=${item.toString()}")

            val local = item.resourcePath
            // The default and template entries always have a resourcePath, so only server items
            // reach the download branch.
            if (local.isNullOrEmpty().not()) {
                replaceLayer(position, layerId, item)
            } else {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context, R.string.common_network_error)
                } else {
                    // A repeat click during a download only updates selectedId, so the running
                    // download applies this item when it finishes and no second request starts.
                    if (item.downloadState == FloatingState.DOWNLOADING) {
                        return
                    }
                    // Every callback below changes item state and the adapter only through
                    // postWhenAttached, so that work runs on the view's thread and is dropped
                    // after onDestroy.
                    resComponent.requestRemoteRes(
                        context.applicationContext,
                        resName,
                        ResType.FLOAT.id,
                        0,
                        downloadUrl,
                        object : IDownloadCallback {
                            override fun onFail(state: ResourceDownloadState, msg: String?) {
                                Log.d(TAG, "dev::download. fail=${msg}, code=${state}")
                                postWhenAttached {
                                    ToastUtil.showToast(context, R.string.str_cutout_load_failed)
                                    item.downloadState = FloatingState.FAILED
                                    adapter.notifyItemChanged(position)
                                }
                            }

                            override fun onFinish(path: String?) {
                                LogUtil.d(TAG, "dev::download. finish path=$path")
                                // An empty reported path, or one that does not exist on disk, is
                                // handled as a failure: the failure toast shows and the item is
                                // marked FAILED.
                                if (path.isNullOrEmpty().not() && File(path).exists()) {
                                    postWhenAttached {
                                        item.downloadState = FloatingState.SUCCESS
                                        item.resourcePath = path
                                        adapter.notifyItemChanged(position)
                                        // The downloaded resource is applied only if no other item
                                        // was clicked in the meantime; otherwise the row just
                                        // shows as downloaded.
                                        if (item.id == selectedId) {
                                            replaceLayer(position, layerId, item)
                                        }
                                    }
                                } else {
                                    onFail(ResourceDownloadState.LOAD_FAILED, "path null")
                                }
                            }

                            override fun onProgress(progress: Int) {
                                LogUtil.d(TAG, "dev::download. progress=$progress")
                                postWhenAttached {
                                    item.downloadProgress = progress
                                    adapter.notifyItemChanged(position)
                                }
                            }

                            override fun onStart() {
                                LogUtil.d(TAG, "dev::download. start")
                                postWhenAttached {
                                    item.downloadState = FloatingState.DOWNLOADING
                                    adapter.notifyItemChanged(position)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Set to false in onAttachedToWindow and to true in onDetachedFromWindow; postWhenAttached
     * queues actions while it is true.
     */
    private var attached = false
    /**
     * Set once in onDestroy; after that, postWhenAttached discards every action.
     */
    private var destroyed = false
    /**
     * Actions collected while detached; onAttachedToWindow runs them in order and then clears the
     * list.
     */
    private val pendingActions = ArrayList<(() -> Unit)?>()
    private val scope = MainScope()

    /**
     * After this call, queued actions and later callback actions are dropped, and any load or
     * cache write still running in scope is cancelled.
     */
    override fun onDestroy() {
        setBitmap(maskBitmap)
        destroyed = true
        pendingActions.clear()
        scope.cancel()
    }

    /**
     * Replays callbacks that arrived while detached, such as download progress or completion, so
     * the rows and the layer catch up when the view is attached again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LogUtil.d(TAG, "dev::attach to window.")
        attached = false
        if (pendingActions.size > 0) {
            for (action in pendingActions) {
                action?.invoke()
            }
        }
        pendingActions.clear()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LogUtil.d(TAG, "dev::detach from window.")
        attached = true
    }

    /**
     * While attached the action is posted to the view's message queue, while detached it is held
     * until the next attach, and after onDestroy it is discarded.
     */
    private fun postWhenAttached(action: (() -> Unit)?) {
        if (destroyed) return
        if (!attached) {
            post(action?.let { Runnable { it.invoke() } })
        } else {
            pendingActions.add(action)
        }
    }

    /**
     * Rebuilds the adapter data in a fixed order: the template entry when a template is set, then
     * the defaultResId entry, then the server or cached items group by group; the first row is
     * selected on every call.
     */
    private fun bindResourceList(list: List<FloatingGroup>) {
        val resList = ArrayList<ResourceData>()
        // insert template resource to resource list.
        template?.let {
            // When a template is set, mLayerProvider must return a layer here or the !! throws.
            val layer = mLayerProvider!!.invoke()!!
            val path = PhotoPathHelper.getTemplateRootPath(context) + File.separator + it.fileName
            val floatPath = path + File.separator + layer.layerPath + File.separator + "thumb.png"
            val dir = File(PhotoPathHelper.getDirPath(context, "temp"))
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Each bind copies the template layer's thumb.png into the temp directory under a new
            // millisecond-stamped name, so repeated binds leave one copy each.
            val file = File(dir, "spiral_${System.currentTimeMillis()}.jpg")
            FileUtils.copyFile(File(floatPath), file)

            // The template entry points resourcePath at the template directory and starts as
            // SUCCESS with progress 100, so its row never shows the icon or the progress bar.
            val item = FloatingItem("template_group", it.id.toString(), false, SourceType.ASSEST,
                file.absolutePath, "", path, FloatingState.SUCCESS, 100)
            Log.d(TAG, "dev:: template float. thumb=${item.thumbPath}, path=${path}")
            floatingItems.put(it.id.toString(), item)
            resList.add(ResourceData(Uri.fromFile(File(item.thumbPath!!)).toString(), item.id, item.charge, item.group + "_" + item.id))
        }

        // insert origin resource to resource list.
        val path = PhotoPathHelper.getDirPath(context, "cutout/float").plus("/$defaultResId/").replace("//", "/")
        // The default entry reads from the assets copied by loadResources; the replace in the path
        // above removes the doubled separator that appears when getDirPath already ends with a
        // slash.
        val item = FloatingItem("default", defaultResId, false, SourceType.ASSEST,
            path + "above/thumb.png", "", path,
            FloatingState.SUCCESS, 100)
        floatingItems.put(defaultResId, item)
        resList.add(ResourceData(Uri.fromFile(File(item.thumbPath!!)).toString(), item.id, item.charge, item.group + "_" + item.id))

        for (group in list) {
            for (item in group.list) {
                // An existing entry for the same id is kept, so an item object from an earlier
                // bind keeps its download state and progress, while the row takes its thumb and
                // charge from the new item.
                if (floatingItems.get(item.id) == null) {
                    floatingItems.put(item.id, item)
                }
                resList.add(ResourceData(item.thumbPath, item.id, item.charge, item.group + "_" + item.id))
            }
        }

        // Position 0 is the template entry when one is present, and the default entry otherwise.
        adapter.selectItem(0)
        adapter.updateData(resList, false)
    }

    /**
     * Keyed by item id and kept for the life of the view; the binder and the click listener both
     * look items up here.
     */
    private val floatingItems = LinkedHashMap<String, FloatingItem>()
    private val defaultResId = "41066"

    /**
     * The float source is always built with SourceType.REMOTE from resourcePath, whatever the
     * item's own source type, and the row is selected only after the replacement call returns.
     */
    private fun replaceLayer(position: Int, layerId: String, item: FloatingItem) {
        val path = item.resourcePath!!
        val floatSource = item.getFloatSource(path, SourceType.REMOTE)
        val time = System.currentTimeMillis()
        ComponentFactory.instance.melleZaComponent?.replaceFloatSource(floatSource, layerId, false)
        LogUtil.d(TAG, "dev::replace. index=$position, layerId=$layerId, elapse=${System.currentTimeMillis() - time}")
        adapter.setSelectedPosition(position)
        adapter.notifyDataSetChanged()
        mOnSpiralChanged?.invoke(layerId)
    }

    /**
     * Fetches the group list for the device's level and country; on failure only the template and
     * default entries are bound.
     */
    private fun requestServerData() {
        LogUtil.d(TAG, "dev:: request server.")
        // request data with remote component.
        resComponent.getRemoteResGroupList(
            context.applicationContext, ResType.FLOAT.id, ResourceConfig.getLevel(context), LayoutUtils.getLocale().country,
            { errorMsg ->
                ToastUtil.show(context, R.string.str_cutout_load_failed)
                LogUtil.d(TAG, "dev:: request server fail.$errorMsg")
                bindResourceList(ArrayList())
            }, { list ->
                LogUtil.d(TAG, "dev:: request server success.")
                val newList = java.util.ArrayList<FloatingGroup>()
                list?.forEach { group ->
                    val itemList = ArrayList<FloatingItem>()
                    for (res in group.resourceList) {
                        // The formatted show name becomes both the item id and the key for the
                        // local path check, so the !! below throws if formatting yields null.
                        val resShowName = GroupNameUtils.formatName(res.resShowName, false)
                        var resPath = resComponent.getRemoteResPath(
                            context.applicationContext,
                            ResType.FLOAT.id,
                            resShowName ?: ""
                        )
                        val hasDownload = resPath.isNullOrEmpty().not() && File(resPath).exists()
                        val shouldUpdate = resComponent.isUpdateRes(
                            context.applicationContext,
                            res.packageUrl ?: "",
                            ResType.FLOAT.id,
                            resShowName ?: ""
                        )
                        LogUtil.d("FloatRes", "resName = ${resShowName}, hasDownload = ${hasDownload}, shouldUpdate = ${shouldUpdate}, resPath = ${resPath}")
                        // An item counts as downloaded only if its file exists and the component
                        // reports no newer package; otherwise resourcePath is cleared, so a click
                        // downloads it again.
                        if (!hasDownload || shouldUpdate) resPath = null
                        itemList.add(
                            FloatingItem(
                                group.groupName.orEmpty(),
                                resShowName!!,
                                res.chargeLevel != "1",
                                SourceType.REMOTE,
                                res.v1PreviewUrl!!,
                                res.packageUrl,
                                resPath,
                                if (resPath.isNullOrEmpty()) FloatingState.FAILED else FloatingState.SUCCESS
                            )
                        )
                    }
                    newList.add(FloatingGroup(group.groupName.orEmpty(), itemList))
                }
                // The cache write and the floatResTime stamp happen on IO and only for a non-empty
                // result, so an empty response makes the next load ask the server again.
                scope.launch {
                    withContext(Dispatchers.IO) {
                        if (newList.isNotEmpty()) {
                            AppConfig.getInstance().floatResTime = System.currentTimeMillis()
                            FileUtil.writeFile(JsonUtil.toJson(newList), cachePath)
                        }
                    }
                    // Binding happens only after the cache file has been written.
                    bindResourceList(newList)
                }
            })
    }

    /**
     * Float touch handling is always enabled after the check; a cell whose mask yields no outline
     * only adds a warning toast.
     */
    fun onCellSelected(cellView: StaticCellView) {
        if (checkCanStroke(cellView).not()) {
            Toast.makeText(context.applicationContext, R.string.str_cutout_error, Toast.LENGTH_SHORT)
                .show()
        }
        mTouchEnable?.invoke(CellTypeEnum.FLOAT.viewType)
    }

    /**
     * Must be called before the resource list is bound for the template entry to be included.
     */
    fun setTemplate(template: TemplateItem?) {
        this.template = template
    }
    
    /**
     * Called with the target layer id after a resource is applied or the template entry is
     * clicked.
     */
    var mOnSpiralChanged: ((layerId: String) -> Unit)? = null

    companion object {
        private const val TAG = "SpiralView"
    }
}
