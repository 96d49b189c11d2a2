package banneradapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import listener.OnBannerListener

/**
 * Adapter of a [com.cydelor.base.view.banner.Banner]: one page per data item. Subclasses create
 * and bind the holders; the adapter keeps the holder bound at each position and passes taps on a
 * page to the banner's listener.
 */
abstract class BaseBannerAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private var dataList: MutableList<T> = mutableListOf()
    private val holderMap = HashMap<Int, VH?>()
    private var bannerListener: OnBannerListener<T>? = null
    internal var pageListener: listener.OnPageChangeListener? = null

    abstract fun onCreateHolder(parent: ViewGroup?, viewType: Int): VH

    abstract fun onBindView(holder: VH?, data: T?, position: Int, size: Int)

    fun setData(list: List<T>?) {
        dataList = list?.toMutableList() ?: mutableListOf()
        holderMap.clear()
        notifyDataSetChanged()
    }

    fun getDataList(): List<T>? = dataList

    fun getItemList(): List<T> = dataList

    fun getItemData(position: Int): T? = dataList.getOrNull(position)

    fun getRealCount(): Int = dataList.size

    fun getRealPosition(position: Int): Int = if (dataList.isEmpty()) 0 else position % dataList.size

    fun getHolderMap(): Map<Int, VH?> = holderMap

    fun setOnBannerListener(listener: OnBannerListener<T>?) {
        bannerListener = listener
    }

    /** Forgets the bound holders; the pages themselves stay with the RecyclerView. */
    open fun release() {
        holderMap.clear()
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = onCreateHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val real = getRealPosition(position)
        val data = dataList.getOrNull(real)
        holderMap[real] = holder
        onBindView(holder, data, real, getRealCount())
        holder.itemView.setOnClickListener {
            if (data != null) bannerListener?.OnBannerClick(data, real)
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        pageListener?.onViewRecycled(holder)
    }
}
