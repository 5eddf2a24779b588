/*
 * Loads music in fixed pages of SIZE and posts each page it receives to musicLiveData, stopping
 * once a page comes back short.
 */
package com.evvodex.wkz.viewModel

import androidx.lifecycle.MutableLiveData

import com.evvodex.wkz.model.ErrorResult
import com.evvodex.wkz.model.Music
import com.evvodex.wkz.model.MusicResult
import com.evvodex.wkz.model.apiAbout.createCallBack

class MixMusicViewModel : BaseViewModel() {
    companion object {
        private var SIZE: Int = 100
    }

    private var page: Int = 0
    private var loadMoreEnable: Boolean = true

    val musicLiveData = MutableLiveData<List<Music>>()

    fun loadMusic() {
        if (loadMoreEnable.not()) {
            errorLiveData.postValue(ErrorResult("", "没有更多了"))
            return
        }

        // The page is advanced before the request, and doFail steps it back so that a failed page
        // is fetched again.
        page++

        tryNet(
            doFail = {
                page--
            }) {
            val result = tokenApi.getMusics("", page, SIZE).createCallBack<MusicResult>()


            val size = result?.data?.list?.size ?: 0

            // A page with fewer than 100 items, say 37, ends paging, and the next loadMusic call
            // posts the no-more error instead.
            loadMoreEnable = size >= SIZE

            result?.data?.list?.let {
                musicLiveData.postValue(it)
            }

        }
    }
}
