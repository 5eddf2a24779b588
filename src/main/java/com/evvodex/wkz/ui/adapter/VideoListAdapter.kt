/*
 * Binds each ShortVideo to a full-height video row, merges refreshed lists into the current data,
 * and reports taps on the comment, save, like and portrait views through the option callback. Each
 * bind stores the row's SampleVideo in videoKeyMap under the video id, and playByPosition uses
 * that map later. A video's player can only be started after its row has been bound. After the
 * caller handles a like or save option, freshItem changes that item's flag and count and redraws
 * the row.
 */
package com.evvodex.wkz.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evvodex.wkz.R
import com.evvodex.wkz.ex.click
import com.evvodex.wkz.model.FireMan
import com.evvodex.wkz.model.ShortVideo
import com.evvodex.wkz.model.copyBy
import com.evvodex.wkz.viewModel.VideoListViewModel
import com.evvodex.wkz.widget.GlideCircleTransform
import com.evvodex.wkz.widget.SampleVideo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import org.xutils.common.util.LogUtil

class VideoListAdapter(override val context: Context, val option: (Int, ShortVideo, Option) -> Unit) : BaseAdapter<ShortVideo>(context) {

    enum class Option {
        SAVE, SAVE_CANCEL,
        LIKE, LIKE_CANCEL,
        COMMENT, NONE, PORTRAIT
    }

    /**
     * Holds the most recently bound player view for each videoId; a rebind for the same id
     * replaces the entry.
     */
    private val videoKeyMap = mutableMapOf<String, SampleVideo>()

    /**
     * Removes entries with empty ids from the caller's list. Existing items are updated by
     * videoId, and extra incoming entries are appended by index.
     */
    override fun initData(data: MutableList<ShortVideo>) {
        //过滤
        data.removeAll(VideoListAdapterInitDataFilter)

        // 数据相应更新
        if (datas.isEmpty()) {
            // With no current data, the filtered list is taken as it is.
            super.initData(data)
            return
        }
        datas.forEach { video ->
            data.find { it.videoId == video.videoId }?.also {
                // Keeps the existing instance and passes the matching incoming item to copyBy;
                // incoming items with no existing match are not added here.
                video.copyBy(it)
            }
        }
        //追加新增
        if (data.size > datas.size) super.addDatasToEnd(data.subList(datas.size, data.size))
    }

    override fun getLayoutId() = R.layout.item_video

    override fun bind(bean: ShortVideo, position: Int, item: View) {
        LogUtil.d("bind_   $position")
        // Makes the row as tall as its parent.
        item.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        item.findViewById<TextView>(R.id.desContent).text = bean.newstitle
        item.findViewById<TextView>(R.id.saveCountTv).text = bean.favoritCount.toString()
        item.findViewById<TextView>(R.id.likeCountTv).text = bean.pariseCount.toString()
        item.findViewById<TextView>(R.id.commentCountTv).text = bean.commentCount.toString()
        item.findViewById<ImageView>(R.id.saveIv).replaceIv(R.mipmap.favor_red, R.mipmap.favor, bean.isSaved)
        item.findViewById<ImageView>(R.id.likeIv).replaceIv(R.mipmap.like_red, R.mipmap.like, bean.isLiked)

        // Captures this bind's position and bean, so a tap reports the row as it was when bound.
        fun cmd(option: Option) = this.option(position, bean, option)
        item.findViewById<ImageView>(R.id.commentIv).click { cmd(Option.COMMENT) }
        // The option sent depends on the current flag: a saved item sends SAVE_CANCEL and an
        // unsaved one sends SAVE.
        item.findViewById<ImageView>(R.id.saveIv).click { cmd(if (bean.isSaved) Option.SAVE_CANCEL else Option.SAVE) }
        item.findViewById<ImageView>(R.id.likeIv).click { cmd(if (bean.isLiked) Option.LIKE_CANCEL else Option.LIKE) }
        item.findViewById<ImageView>(R.id.portrait).click { cmd(Option.PORTRAIT) }

        item.findViewById<TextView>(R.id.updateTime).text = bean.upDate
        videoKeyMap[bean.videoId] = item.findViewById(R.id.video)
        bean.author?.run {
            item.findViewById<TextView>(R.id.nameTv).text = this.name
            loadProfile(item.findViewById(R.id.portrait), this)
        }

        // Tags the player with this row's position and video id, and shows the thumbnail, or
        // ic_video, as its cover.
        item.findViewById<SampleVideo>(R.id.video).apply {
            playPosition = position
            playTag = bean.videoId
            loadCoverImage(bean.thumbnail, R.mipmap.ic_video)
        }
    }

    private fun loadProfile(img: ImageView, fireMan: FireMan) {
        Glide.with(context).asBitmap()
                .load(fireMan.profile)
                .apply(RequestOptions()
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.normal_portrait)
                        .error(R.mipmap.normal_portrait)
                        .transform(GlideCircleTransform(1, context.resources.getColor(R.color.orange_portrait)))
                )
                .into(object : BitmapImageViewTarget(img) {
                    // The target is bound to the view, so a new load for a reused row cancels the
                    // earlier one, and the placeholder and error images are applied by the base
                    // class; only the ready bitmap is set here.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        img.setImageBitmap(resource)
                    }
                })
    }

    private fun ImageView.replaceIv(focusRes: Int, noFocusRes: Int, isFocus: Boolean) {
        setImageResource(if (isFocus) focusRes else noFocusRes)
    }

    fun playByPosition(position: Int, model: VideoListViewModel) {
        // Only an empty list is guarded. A position outside the list still throws.
        if (datas.size <= 0) return

        datas[position]?.also {
            // Nothing plays if this video's row has not been bound yet, because the map then has
            // no view for its id.
            videoKeyMap[it.videoId]?.setUp(it.playURL, true, "")
            videoKeyMap[it.videoId]?.startPlayLogic()
        }
    }

    fun freshItem(id: String, option: Option) {
        // Looks the item up by cawnewsuid, not videoId; an unknown id gives -1.
        freshItemByPosition(datas.indexOfFirst { it.cawnewsuid == id }, option)
    }

    /**
     * Only the like and save options change flags and counts. Other options just rebind the row.
     * An id no longer in the list (position -1) changes nothing.
     */
    private fun freshItemByPosition(position: Int, option: Option) {
        // Example: LIKE on an item with pariseCount 4 sets isLiked and makes the count 5.
        datas.getOrNull(position)?.apply {
            when (option) {
                Option.LIKE -> {
                    isLiked = true
                    pariseCount++
                }
                Option.LIKE_CANCEL -> {
                    isLiked = false
                    pariseCount--
                }
                Option.SAVE -> {
                    isSaved = true
                    favoritCount++
                }
                Option.SAVE_CANCEL -> {
                    isSaved = false
                    favoritCount--
                }
                else -> {
                }
            }
        } ?: return
        // Rebinds only that row, so its text and icons show the new values.
        notifyItemChanged(position, "")
    }
}
