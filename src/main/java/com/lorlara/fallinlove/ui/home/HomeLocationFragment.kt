/*
 * Shows a paged list of users that the view model fetches for the device's coordinates, which come
 * from the AMap location client. initUI asks for the location permissions and passes getLocation
 * and initData to requestPermission as its two callbacks. Once the client is started, its listener
 * stores the coordinates and loads the first page. Pull-to-refresh and load-more both go through
 * loadData. The observers in initViewModel fill the adapter and stop the refresh and load-more
 * indicators.
 */
package com.lorlara.fallinlove.ui.home

import android.Manifest
import android.util.Log
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.entity.UserInfo
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeLocationAdapter
import com.lorlara.fallinlove.vm.home.HomeViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class HomeLocationFragment : ViewModelFragment<HomeViewModel>(R.layout.fragment_location) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    override fun initUI() {

        requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            ::getLocation,
            ::initData
        )

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener { loadData(true) }

        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context)
        mRecyclerView.adapter = locationAdapter

        // Position indexes the adapter's data directly, and a row whose user_id is null ignores
        // the tap.
        locationAdapter.setOnItemClickListener { _, _, position ->
            val user_id = locationAdapter.data[position].user_id
            if (user_id != null) {
                PersonalInformationActivity.start(requireActivity(), user_id)
            }
        }

        // Later pages reuse the coordinates kept from the last fix, because loadData reads the
        // stored fields.
        locationAdapter.loadMoreModule.setOnLoadMoreListener {
            loadData(false)
        }
    }

    /**
     * Property initializers run in the constructor, so the adapter exists before initUI uses it,
     * even though it is declared below.
     */
    private val locationAdapter = HomeLocationAdapter()

    var mLocationClient: AMapLocationClient? = null

    var mLocationOption: AMapLocationClientOption? = null

    /**
     * These change only on a successful fix, so a failed fix reloads with whatever values they
     * already hold.
     */
    var longitude = ""
    var latitude = ""

    var mLocationListener =
        AMapLocationListener { amapLocation ->
            if (amapLocation != null) {
                // Both branches call initData, so the list still loads when locating fails, but a
                // null location loads nothing. Every callback the listener receives reloads the
                // first page.
                if (amapLocation.errorCode == 0) {
                    //定位成功回调信息，设置相关消息
                    this.longitude = amapLocation.longitude.toString()
                    this.latitude = amapLocation.latitude.toString()
                    initData()
                } else {
                    Log.e(
                        "AmapError", "location Error, ErrCode:"
                                + amapLocation.errorCode + ", errInfo:"
                                + amapLocation.errorInfo
                    )
                    //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                    initData()
                }
            }
        }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.location(refresh, longitude, latitude)
    }

    private fun getLocation() {
        // The client of an earlier call is let go before a new one takes its place
        mLocationClient?.onDestroy()
        //初始化client
        mLocationClient = AMapLocationClient(requireContext())
        //设置定位回调监听
        mLocationClient!!.setLocationListener(mLocationListener)

        mLocationOption = AMapLocationClientOption()

        mLocationOption!!.isMockEnable = false

        mLocationOption!!.locationPurpose =
            AMapLocationClientOption.AMapLocationPurpose.SignIn

        // The client was just created, so this check always passes. Locating starts here and
        // starts again below after high-accuracy mode is set, so the listener may be called more
        // than once.
        if (null != mLocationClient) {
            mLocationClient!!.setLocationOption(mLocationOption)
            mLocationClient!!.stopLocation()
            mLocationClient!!.startLocation()
        }

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

        mLocationClient!!.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient!!.startLocation();

    }

    /**
     * Releasing the client here stops its callbacks from reaching a fragment that is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocationClient?.onDestroy()
    }

    override fun initViewModel() {

        // Both observers are tied to viewLifecycleOwner, so initViewModel must run only while the
        // view exists.
        viewModel.value.locationLiveData.observe(viewLifecycleOwner, object : Observer<List<UserInfo>> {
            override fun onChanged(list: List<UserInfo>?) {
                if (list == null) {
                    return
                }

                // Page 1 means a refresh, so the old rows are dropped before the new ones are
                // added.
                if (viewModel.value.page == 1) {
                    locationAdapter.data.clear()
                }
                locationAdapter.data.addAll(list)
                // A page of 10 rows leaves load-more on, while a page of 7 is taken as the last
                // page and turns it off.
                locationAdapter.loadMoreModule.isEnableLoadMore = list.size == 10
                locationAdapter.loadMoreModule.loadMoreComplete()
                locationAdapter.notifyDataSetChanged()

                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()

            }
        })

        // Any non-null message also ends both indicators, so the spinners do not stay on when no
        // list arrives.
        viewModel.value.showMessageLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null) {
                return@Observer
            }
            locationAdapter.loadMoreModule.loadMoreComplete()
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

}
