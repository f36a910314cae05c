/*
 * Shows a paged list of recommended posts and, when no login token is stored, sends the device
 * position from the AMap location SDK to the view model. Showing the fragment asks for location
 * permission, then either starts a location fix or loads the first page directly. The list is
 * filled by observing the view model: a page-one result replaces the rows, later pages are
 * appended, and follow and like results are patched into the rows in place. Taps on rows and their
 * child views open other screens or call a view model with the row's id and list position.
 */
package com.lorlara.fallinlove.ui.home

import android.Manifest
import android.util.Log
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeRecommendAdapter
import com.lorlara.fallinlove.ui.mine.DynamicDetailActivity
import com.lorlara.fallinlove.ui.mine.VideoDynamicActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.fallinlove.vm.home.HomeViewModel
import com.lorlara.nim.ui.ChatActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class HomeRecommendFragment : ViewModelFragment<HomeViewModel>(R.layout.fragment_location) {

    private val recommendAdapter = HomeRecommendAdapter()

    /**
     * Null until the first getLocation call, which replaces this client each time it runs.
     */
    var mLocationClient: AMapLocationClient? = null
    var mLocationOption: AMapLocationClientOption? = null

    /**
     * Scoped to the host activity, so share requests go through the instance the activity also
     * holds, unlike the fragment-scoped viewModel below. Both are Lazy, hence the .value calls.
     */
    private val dynamicViewModel = activityViewModels<DynamicViewModel>()

    /**
     * These stay empty until a successful fix arrives while no token is stored.
     */
    var longitude: String = ""
    var latitude: String = ""

    var mLocationListener = object : AMapLocationListener {

        override fun onLocationChanged(aMapLocation: AMapLocation?) {
            if (aMapLocation != null) {
                // Error code 0 is the SDK's success value. A null location is ignored without
                // logging.
                if (aMapLocation.getErrorCode() == 0) {
                    val token = AccountManager.getToken()
                    // A fix received while a token exists is dropped, so logged-in users never
                    // send a position from here.
                    if (token.isNullOrEmpty()) {
                        //经度
                        longitude = aMapLocation.longitude.toString()
                        //纬度
                        latitude = aMapLocation.latitude.toString()
                        // Latitude is passed first, the reverse of the order the two fields are
                        // assigned in.
                        viewModel.value.setPosition(latitude , longitude)
                    }
                } else {
                    Log.e(
                        "AmapError",
                        "location Error, ErrCode:"
                                + aMapLocation.getErrorCode()
                                + ", errInfo:"
                                + aMapLocation.errorInfo
                    )
                }
            }
        }
    }

    override val viewModel = viewModels<HomeViewModel>()

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the change to shown does anything. Hiding the fragment returns at once.
        if (hidden) return
        // A refused permission still loads page one without a position. A granted one only starts
        // location and does not call loadData itself.
        requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            success = {
                getLocation()
            },
            failure = {
                initData()
            })
    }

    override fun initUI() {
        val refreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Starts a fix as soon as the views exist, without going through the permission request in
        // onHiddenChanged.
        getLocation()
        // Pull-to-refresh asks for page one again. finishRefresh is called when the result arrives
        // in initViewModel.
        refreshLayout.setOnRefreshListener {
            loadData(true)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = recommendAdapter
        }
        recommendAdapter.apply {
            setOnItemClickListener { _, _, position ->
                DynamicDetailActivity.start(requireContext(), data[position].id.toString())
            }
            // Every branch reads data[position], so the position must still index the adapter list
            // when the tap arrives.
            setOnItemChildClickListener { _, itemView, position ->
                when (itemView.id) {
                    R.id.tvARecommendAttention -> {
                        data[position].user_id?.let {
                            // The position goes with the request so addLiveData can hand it back
                            // and the observer can find the author.
                            viewModel.value.addAttention(it,position)
                        }
                    }
                    R.id.tvARecommendMessage -> {
                        data[position].yx_accid?.let {
                            ChatActivity.talkTo(requireContext(), it)
                        }
                    }
                    R.id.ivDynamicListComment -> {
                        // Opens the player with a one-item list holding just this post, starting
                        // at index 0. The nineGrid branch does the same.
                        VideoDynamicActivity.start(requireContext(), mutableListOf(data[position]), 0)
                    }
                    R.id.ivShare -> {
                        data[position].id?.let {
                            dynamicViewModel.value.getShare("1", it)
                        }
                    }
                    R.id.ivRecommendAvatar -> {
                        data[position].user_id?.let { PersonalInformationActivity.start(requireActivity(),it) }
                    }
                    R.id.nineGrid -> {//视频播放
                        VideoDynamicActivity.start(requireContext(),mutableListOf(data[position]),0)
                    }
                    R.id.ivLike -> {
                        if(data[position].id != null){
                            // The heart's selected state picks the call: selected means the post
                            // is already liked, so the like is cancelled.
                            if (itemView.isSelected) {
                                viewModel.value.articleFavorCancel(data[position].id!! , "" , position)
                            }else{
                                viewModel.value.articleFavor(data[position].id!! , "" , position)
                            }
                        }
                    }
                }
            }
            // Load-more asks for the next page with refresh false.
            loadMoreModule.setOnLoadMoreListener { loadData(false) }
        }
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.recommend(refresh)
    }

    override fun initViewModel() {
        viewModel.value.recommendLiveData.observe(viewLifecycleOwner, { bean ->
            recommendAdapter?.let {
                // Page 1 means a fresh list, so old rows are cleared. Rows from any other page are
                // appended after them.
                if(viewModel.value.page == 1) it.data.clear()
                it.data.addAll(bean)
                // A full page of 10 is taken to mean more may follow. For example, 10 rows keep
                // load-more on, while 7 rows turn it off.
                it.loadMoreModule.isEnableLoadMore = bean.size == 10
                it.loadMoreModule.loadMoreComplete()
                it.notifyDataSetChanged()
            }
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })

        viewModel.value.addLiveData.observe(viewLifecycleOwner, Observer { position ->
            recommendAdapter?.let {
                // The follow applies to the author, so every row with the same user_id is marked
                // "1". For example, three posts by one user all update.
                val userId = it.data[position].user_id
                it.data.forEach { d ->
                    if (d.user_id == userId){
                        d.is_follow = "1"
                    }
                }
                it.notifyDataSetChanged()
            }
        })

        viewModel.value.favorLiveData.observe(viewLifecycleOwner, Observer { position ->
            recommendAdapter?.let {
                // The result carries only the position, so the row's current state is flipped. For
                // example, is_favor 0 with 5 favors becomes 1 with 6, and 1 with 6 becomes 0 with
                // 5.
                if (it.data[position].is_favor == 0) {
                    it.data[position].is_favor = 1
                    it.data[position].favors = it.data[position].favors + 1
                } else {
                    it.data[position].is_favor = 0
                    it.data[position].favors = it.data[position].favors - 1
                }
                // Only this row is redrawn, unlike the follow case, which refreshes the whole
                // list.
                it.notifyItemChanged(position)
            }
        })
    }

    //启动定位
    private fun getLocation() {
        // The client of an earlier call is let go before a new one takes its place
        mLocationClient?.onDestroy()
        // Each new client gets the same listener object, so fixes always land in the same fields.
        mLocationClient = AMapLocationClient(requireContext())
        //设置定位回调监听
        mLocationClient!!.setLocationListener(mLocationListener)
        mLocationOption = AMapLocationClientOption()
        //设置定位场景，目前支持三种场景（签到、出行、运动，默认无场景）
        mLocationOption!!.setMockEnable(false)
        mLocationOption!!.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
        // The client was just created, so this check always passes. The option first carries only
        // mock refusal and the sign-in purpose.
        if (null != mLocationClient) {
            mLocationClient!!.setLocationOption(mLocationOption)
            //设置场景模式后需要调用此方法
            mLocationClient!!.stopLocation()
            // After this first start, the same option object gets high-accuracy mode, is applied
            // again and location is started a second time.
            mLocationClient!!.startLocation()
        }
        //设置高精度定位模式
        mLocationOption!!.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        //给定位客户端对象设置定位参数
        mLocationClient!!.setLocationOption(mLocationOption)
        //启动定位
        mLocationClient!!.startLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the current client. Any earlier clients were already released in getLocation.
        mLocationClient?.onDestroy()
    }
}
