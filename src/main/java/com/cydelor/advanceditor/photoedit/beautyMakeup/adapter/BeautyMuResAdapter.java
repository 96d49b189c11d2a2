/*
 * Lists makeup templates for one makeup type at a time: first the local templates passed to
 * updateResource, then shop templates appended by onShopResourceInfoAttached. Tapping a local item
 * selects it and reports it to the listener. Tapping a shop item that is not yet local checks the
 * network and free space, asks the listener to download it, and updates the item's icon and
 * progress bar through the returned callbacks. The selected position for each type is kept in a
 * static map, so returning to a type restores its selection. updateResource must run before shop
 * items are attached, because it sets the current type and clears the list.
 */
package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.editbase.engine.MakeupType;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.mediabridgelib.util.BZFileUtil;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief make up
 */
public class BeautyMuResAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BeautyMuResAdapter";

    /**
     * These are view types; getItemViewType picks one from the current makeup type alone, so every
     * item in a list uses the same layout.
     */
    private static final int STYLE = 0;
    private static final int SQUARE = 1;
    private static final int RECTANGLE = 2;

    private Context mContext;
    private List<MakeupTemplate> mTemplateList;

    /**
     * Selected position in the current list; -1, as stored by initTemplatePosition, matches no
     * position, so nothing is highlighted.
     */
    private int mCurrentPosition = 0;

    private MakeupType mType;
    /**
     * Static, so the saved selection for each type is shared by every instance of this adapter.
     */
    private static Map<MakeupType, Integer> mTemplateMap = new HashMap<>();

    /**
     * Shop entries for the current type; index i here corresponds to list position mLocalListNum +
     * i.
     */
    private List<ResourceInfo> mShoplist = null;
    /**
     * Count of local templates at the front of mTemplateList; positions at or above it are shop
     * items.
     */
    private int mLocalListNum = 0;

    /**
     * click icon.
     */
    public interface OnBeautyResourceListener {

        /**
         * click icon item.
         *
         * @param template template
         * @param position position
         */
        void onResourceClick(MakeupTemplate template, int position);

        /**
         * download resource.
         *
         * @param resourceInfo resource
         * @param listener     listener
         */
        void downloadResourcePage(ResourceInfo resourceInfo, ResourceShopListener listener);
    }

    private OnBeautyResourceListener mListener;

    /**
     * set listener.
     *
     * @param listener Listener
     */
    public void setOnBeautyResourceListener(OnBeautyResourceListener listener) {
        mListener = listener;
    }

    public void clearSelect() {
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public BeautyMuResAdapter(Context context) {
        mContext = context;
        mTemplateList = new ArrayList<MakeupTemplate>();
    }

    @Override
    public int getItemCount() {
        return null == mTemplateList ? 0 : mTemplateList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // STYLE uses the style layout, TRIMMING and EYESHADOW use the square one, and every other
        // type uses the rectangle one.
        if (mType == MakeupType.STYLE) {
            return STYLE;
        } else if (mType == MakeupType.TRIMMING || mType == MakeupType.EYESHADOW) {
            return SQUARE;
        }

        return RECTANGLE;
    }

    public void initTemplatePosition() {
        // Resets every type to -1 (no highlight) and then gives STYLE position 1, so the style
        // list opens with its second item selected.
        MakeupType[] types = MakeupType.values();
        for (MakeupType type : types) {
            mTemplateMap.put(type, -1);
        }
        mTemplateMap.put(MakeupType.STYLE, 1);
    }

    public void setCurrentTemplatePosition(MakeupType type, int position) {
        mTemplateMap.put(type, position);
    }

    public int getCurrentTemplatePosition(MakeupType type) {
        // Before initTemplatePosition has run, or for a type never stored, this falls back to 0,
        // the first item.
        if (mTemplateMap.size() == 0 || mTemplateMap.get(type) == null) {
            return 0;
        }
        return mTemplateMap.get(type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MakeupTemplate template = mTemplateList.get(position);
        ResourceViewHolder resourceViewHolder = (ResourceViewHolder) holder;
        // The title is cleared first because the holder may be recycled from another position and
        // only some branches below set it.
        resourceViewHolder.titleView.setText("");
        resourceViewHolder.selectedBgView.setImageResource(R.drawable.adeditor_item_selected_mask);
        // if online resource, load from resource shop.
        if (position >= mLocalListNum) {
            String thumb = template.getThumbUrl();
            if (!TextUtils.isEmpty(thumb)) {
                RequestOptions options =
                        new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.adedit_mu_style_default_shape)
                                .error(R.drawable.adedit_mu_style_default_shape)
                                .dontAnimate();
                // The tag holds the position whose image was last put into this view; if a
                // recycled view showed another position, its pending Glide load is cleared so a
                // late result does not land on this item.
                Object tagPosition = resourceViewHolder.thumbView.getTag(R.id.beauty_menu_item_id);
                if (null != tagPosition) {
                    int iPosition = (Integer) tagPosition;
                    if (iPosition != position) {
                        Glide.with(mContext).clear(resourceViewHolder.thumbView);
                    }
                }
                Glide.with(mContext.getApplicationContext())
                        .load(thumb)
                        .apply(options)
                        .into(resourceViewHolder.thumbView);
                resourceViewHolder.thumbView.setTag(R.id.beauty_menu_item_id, position);
            } else {
                Glide.with(mContext).clear(resourceViewHolder.thumbView);
                resourceViewHolder.thumbView.setImageResource(R.drawable.adedit_mu_style_default_shape);
                resourceViewHolder.thumbView.setTag(R.id.beauty_menu_item_id, position);
            }
            // Shop templates that are already local hide the download icon; the rest show it.
            if (template.isLocal()) {
                resourceViewHolder.setDownloadIconVisibility(View.GONE);
            } else {
                resourceViewHolder.setDownloadIconVisibility(View.VISIBLE);
            }
            resourceViewHolder.titleView.setText(template.getName());
        } else if (mLocalListNum >= 1) {
            Object tagPosition = resourceViewHolder.thumbView.getTag(R.id.beauty_menu_item_id);
            if (null != tagPosition) {
                int iPosition = (Integer) tagPosition;
                if (iPosition != position) {
                    Glide.with(mContext).clear(resourceViewHolder.thumbView);
                }
            }
            // it is first resource item, show non light.
            if (position == 0) {
                resourceViewHolder.thumbView.setImageResource(
                        R.drawable.adedit_beauty_mu_none_light_normal);
                resourceViewHolder.thumbView.setTag(R.id.beauty_menu_item_id, position);
                resourceViewHolder.downloadIconView.setVisibility(View.GONE);
                resourceViewHolder.downloadProgressBar.setVisibility(View.GONE);
                resourceViewHolder.titleView.setText(template.getName());
            } else if (position > 0) {
                resourceViewHolder.thumbView.setImageBitmap(template.getThumbnail());
                resourceViewHolder.thumbView.setTag(R.id.beauty_menu_item_id, position);
                resourceViewHolder.downloadIconView.setVisibility(View.GONE);
                resourceViewHolder.downloadProgressBar.setVisibility(View.GONE);
                resourceViewHolder.titleView.setText(template.getName());
            }
        }

        // The highlight is recomputed on every bind, so recycled views never keep a stale
        // selection.
        resourceViewHolder.thumbView.setSelected(mCurrentPosition == position);
        if (mCurrentPosition == position) {
            resourceViewHolder.selectedBgView.setVisibility(View.VISIBLE);
        } else {
            resourceViewHolder.selectedBgView.setVisibility(View.GONE);
        }

        resourceViewHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shop items that are not yet local start a download; position and
                        // template are the ones captured when this item was bound.
                        if (!template.isLocal()) {
                            if (!CommonUtil.isNetworkAvailable(mContext)) {
                                ToastUtil.show(mContext, R.string.adedit_common_network_error);
                                return;
                            }
                            // Compared with 10 below; the log message reports the value in M.
                            long sdCardFreeSize = BZFileUtil.getDataDirLeftSpace();
                            if (sdCardFreeSize < 10) {
                                com.cydelor.common.utils.ToastUtil.showShort(
                                        mContext, R.string.adedit_no_sd_tips);
                                Log.e(
                                        TAG,
                                        "Not enough space, left storage space = "
                                                + sdCardFreeSize
                                                + " M.");
                                return;
                            }
                            // A download needs the shop list and a package URL; otherwise the tap
                            // does nothing. The shop entry is found by subtracting the local
                            // count: position 5 with 3 local items uses mShoplist index 2.
                            if (mShoplist != null && !TextUtils.isEmpty(template.getPackageUrl())) {
                                downloadResourcePage(
                                        resourceViewHolder,
                                        mShoplist.get(position - mLocalListNum),
                                        position,
                                        template,
                                        mType);
                            }
                        } else {
                            // For local items, re-tapping the selected one or tapping with no
                            // listener changes nothing; otherwise the choice is saved for this
                            // type so updateResource can restore it later.
                            if (null != mListener && mCurrentPosition != position) {
                                mCurrentPosition = position;
                                setCurrentTemplatePosition(mType, mCurrentPosition);
                                mListener.onResourceClick(template, mCurrentPosition);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == STYLE) {
            return new ResourceViewHolder(
                    LayoutInflater.from(mContext)
                            .inflate(
                                    R.layout.adedit_layout_makeup_sub_style_item,
                                    parent,
                                    false));
        } else if (viewType == SQUARE) {
            return new ResourceViewHolder(
                    LayoutInflater.from(mContext)
                            .inflate(
                                    R.layout.adedit_layout_makeup_sub_light_item, parent, false));
        }

        return new ResourceViewHolder(
                LayoutInflater.from(mContext)
                        .inflate(R.layout.adedit_layout_makeup_sub_item, parent, false));
    }

    /**
     * add shop resources of the current type.
     *
     * @param shoplist shopList
     * @param type     type
     */
    public void onShopResourceInfoAttached(List<ResourceInfo> shoplist, MakeupType type) {
        // A null or empty list is ignored, as is a list whose type differs from the type set by
        // the last updateResource call.
        if (shoplist != null && !shoplist.isEmpty()) {
            if (type != mType) {
                return;
            }
            // Templates are appended behind the local ones, which keeps shop index i at list
            // position mLocalListNum + i.
            mShoplist = shoplist;
            for (ResourceInfo resourceInfo : mShoplist) {
                MakeupTemplate template =
                        new MakeupTemplate(
                                mContext,
                                ResourcePathResolver.getResourcePath(resourceInfo),
                                resourceInfo.getTitle(),
                                mType,
                                false);
                // Shop status 2 marks the template as local, so a tap on it selects instead of
                // downloading.
                template.setLocal(resourceInfo.getStatus() == 2);
                String indexImgUrl = resourceInfo.getIndexImgUrl();
                if (!TextUtils.isEmpty(indexImgUrl)) {
                    template.setIndexImgUrl(indexImgUrl);
                }
                String imgurl = resourceInfo.getImgurl();
                if (!TextUtils.isEmpty(imgurl)) {
                    template.setImgUrl(imgurl);
                }
                String thumburl = resourceInfo.getThumburl();
                if (!TextUtils.isEmpty(thumburl)) {
                    template.setThumbUrl(thumburl);
                }
                String packageurl = resourceInfo.getPackageurl();
                if (!TextUtils.isEmpty(packageurl)) {
                    template.setPackageUrl(packageurl);
                }
                mTemplateList.add(template);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Hands the download to the listener and reacts through its callbacks; without a listener
     * nothing starts and the item stays unchanged.
     */
    private void downloadResourcePage(
            final ResourceViewHolder holderTemp,
            final ResourceInfo resourceInfo,
            final int position,
            final MakeupTemplate template,
            final MakeupType type) {
        if (null != mListener) {
            mListener.downloadResourcePage(
                    resourceInfo,
                    new ResourceShopListener() {
                        @Override
                        public void onDownloadFailed(String error) {
                            Log.i(TAG, "onDownloadFailed");
                            // By the time a callback runs, the holder may have been rebound to
                            // another position, so the view is only touched if it still shows this
                            // item.
                            if (holderTemp.getAdapterPosition() != position) {
                                return;
                            }
                            holderTemp.setDownloadIconVisibility(View.VISIBLE);
                            holderTemp.setDownloadProgressVisibility(View.GONE);
                        }

                        @Override
                        public void onDownloadSucceed() {
                            Log.i(TAG, "onDownloadSucceed");
                            if (holderTemp.getAdapterPosition() == position) {
                                holderTemp.setDownloadIconVisibility(View.GONE);
                                holderTemp.setDownloadProgressVisibility(View.GONE);
                            }
                            // The highlight moves only if the list still shows the type the
                            // download belongs to. The saved position for that type is updated
                            // either way, so the item is selected when that type is shown again.
                            if (type == mType) {
                                mCurrentPosition = position;
                            }

                            setCurrentTemplatePosition(type, position);
                            // Marking the template local makes later taps select it instead of
                            // downloading again; notifyDataSetChanged then rebinds with the new
                            // selection.
                            template.setLocal(true);
                            mListener.onResourceClick(template, position);
                            notifyDataSetChanged();
                            resourceInfo.setResourceName(resourceInfo.getEventname());
                            // Statistics are reported only when a non-empty name results, taken
                            // from the file name or the display name as the resolver decides.
                            String name = "";
                            if (ResourcePathResolver.shouldUseFileName(mContext, resourceInfo)) {
                                name = ResourcePathResolver.getFileName(resourceInfo);
                            } else {
                                name = ResourcePathResolver.getDisplayName(resourceInfo);
                            }
                            if (!TextUtils.isEmpty(name)) {
                                ResourceStatistics.onResourceDownloaded(
                                        resourceInfo.getShoptype(),
                                        resourceInfo.getCategory(),
                                        name);
                            }
                        }

                        @Override
                        public void onDownloadProgress(int value) {
                            if (holderTemp.getAdapterPosition() != position) {
                                return;
                            }
                            holderTemp.setDownloadIconVisibility(View.GONE);
                            holderTemp.setDownloadProgressVisibility(View.VISIBLE);
                            holderTemp.setDownloadProgress(value);
                        }
                    });
        }
    }

    public void updateResource(MakeupType type, List<MakeupTemplate> templateList) {
        // Replaces the list with the given templates, all counted as local; a null list leaves it
        // empty with mLocalListNum at 0.
        mTemplateList.clear();
        mLocalListNum = 0;
        if (templateList != null) {
            mTemplateList.addAll(templateList);
            mLocalListNum = templateList.size();
        }
        mType = type;
        // Restores the selection saved for this type: after initTemplatePosition that is 1 for
        // STYLE, and -1 for the others until one is chosen.
        mCurrentPosition = getCurrentTemplatePosition(type);
        notifyDataSetChanged();
    }

    class ResourceViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView titleView;
        ImageView selectedBgView;
        ImageView downloadIconView;
        private ProgressBar downloadProgressBar;

        ResourceViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.image_view);
            titleView = itemView.findViewById(R.id.text_view);
            selectedBgView = itemView.findViewById(R.id.image_selected_bg_view);
            downloadIconView = itemView.findViewById(R.id.makeup_download_icon);
            downloadProgressBar = itemView.findViewById(R.id.makeup_download_progress);
        }

        public void setDownloadProgress(int progress) {
            downloadProgressBar.setProgress(progress);
        }

        public void setDownloadIconVisibility(int view) {
            // Any value other than the three View visibility constants falls back to GONE.
            if (view != View.VISIBLE && view != View.INVISIBLE && view != View.GONE) {
                downloadIconView.setVisibility(View.GONE);
            } else {
                downloadIconView.setVisibility(view);
            }
        }

        public void setDownloadProgressVisibility(int view) {
            // Same fallback as for the download icon: unknown values hide the progress bar.
            if (view != View.VISIBLE && view != View.INVISIBLE && view != View.GONE) {
                downloadProgressBar.setVisibility(View.GONE);
            } else {
                downloadProgressBar.setVisibility(view);
            }
        }
    }
}
