/*
 * Parses the province, city and area tree from an asset with Gson and flattens it into the three
 * nested columns a picker reads, where index [p][c][a] matches list[p].cityList[c].areaList[a].
 */
package com.lorlara.common.util

import android.content.Context
import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * 省市区: read from the assets file pca-code.json (china-division's province/city/area list).
 */
object ProvinceListUtil {

    fun getProvinceList(context: Context): List<ProvinceEntity> =
        context.assets.open("pca-code.json").bufferedReader().use {
            // The TypeToken keeps the element type, which the erased List would lose; use closes
            // the reader even if parsing throws.
            Gson().fromJson(it, object : TypeToken<List<ProvinceEntity>>() {}.type)
        }

    /** The picker's three columns, in the order of the list. */
    fun getProvinceUIList(list: List<ProvinceEntity>) = ProvinceUIData(
        list.map { PickerItem(it.provinceName) },
        list.map { province -> province.cityList.map { PickerItem(it.cityName) } },
        list.map { province -> province.cityList.map { city -> city.areaList.map { PickerItem(it.areaName) } } }
    )
}

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor and Gson
 * leaves missing keys at these defaults; for example, a province without children has no cities.
 */
class ProvinceEntity(
    @SerializedName("code") val provinceId: String = "",
    @SerializedName("name") val provinceName: String = "",
    @SerializedName("children") val cityList: List<City> = emptyList()
) {
    class City(
        @SerializedName("code") val cityId: String = "",
        @SerializedName("name") val cityName: String = "",
        @SerializedName("children") val areaList: List<Area> = emptyList()
    )

    class Area(
        @SerializedName("code") val id: String = "",
        @SerializedName("name") val areaName: String = ""
    )
}

class ProvinceUIData(
    val provinceUIList: List<IPickerViewData>,
    val cityUIList: List<List<IPickerViewData>>,
    val areaUIList: List<List<List<IPickerViewData>>>
)

class PickerItem(private val text: String) : IPickerViewData {
    /**
     * The text the picker shows for this item.
     */
    override fun getPickerViewText() = text
}

/** The place picked on the profile screen. */
class SelectProvinceEntity {
    /**
     * All of these stay null until a place is picked.
     */
    var provinceId: String? = null
    var provinceName: String? = null
    var cityId: String? = null
    var cityName: String? = null
    var areaId: String? = null
    var areaName: String? = null
}
