/*
 * Shows a bottom-anchored dialog with three wheel pickers for country, province and city, and
 * passes the three chosen areas to a callback when the user confirms. Loading cascades down the
 * levels: doExtra fetches countries, a country result or country selection fetches provinces for
 * that id, and a province result or province selection fetches cities. Each level has its own Job.
 * A new request hands the previous Job to safeCancel and clears that level's area before
 * launching. The three selection fields stay null until their level has loaded data.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.Area
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.safeCancel
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import com.jstudio.jkit.JsonKit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class AreaPickerDialog : CommonDialogFragment() {

    companion object {
        /**
         * Creates the dialog with reflection, applies the frameless theme, stores the callback and
         * shows it with no tag.
         */
        fun show(
            fragmentManager: FragmentManager, onSelectedBlock: ((Area, Area, Area) -> Unit)? = null,
        ) {
            with(AreaPickerDialog::class.java.newInstance()) {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                onSelectedDate = onSelectedBlock
                show(fragmentManager, null)
            }
        }

        /**
         * Wheel adapter over a replaceable list; the loaders swap in new data and then re-set the
         * adapter on the wheel. List.indexOf gives -1 for null or absent items.
         */
        class AreaAdapter(var data: List<Area>) : WheelAdapter<Area> {
            override fun getItemsCount(): Int {
                return data.size
            }

            override fun getItem(index: Int): Area {
                return data[index]
            }

            override fun indexOf(o: Area?): Int {
                return data.indexOf(o)
            }
        }
    }

    private lateinit var countryAdapter: AreaAdapter
    private lateinit var provinceAdapter: AreaAdapter
    private lateinit var cityAdapter: AreaAdapter
    /**
     * The current pick at each level. Confirm needs all three to be non-null before it calls the
     * callback.
     */
    private var countryArea: Area? = null
    private var provinceArea: Area? = null
    private var cityArea: Area? = null
    private var onSelectedDate: ((Area, Area, Area) -> Unit)? = null


    /**
     * Stretches the window to the full screen width, keeps its height and pins it to the bottom.
     * This runs in onStart, after the dialog's window exists.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { w ->
            w.setLayout(GlobalVar.obtain().screenWith, w.attributes.height)
            w.setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        countryAdapter = AreaAdapter(arrayListOf())
        requireView().findViewById<WheelView>(R.id.countryPicker).run {
            setTextSize(20f)
            setTextColorCenter(supportActivity!!.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(7)
            setCyclic(false)
            setAlphaGradient(true)
            setAdapter(countryAdapter)
            requestLayout()
            // getOrNull gives null instead of throwing when the index is past the list. If no area
            // is found, the province load is skipped. Otherwise scrolling to index 2 selects the
            // third country and queries its provinces, with the 300 ms wait.
            setOnItemSelectedListener { i ->
                countryArea = countryAdapter.data.getOrNull(i)
                getProvinceList(true, parentId = countryArea?.id ?: return@setOnItemSelectedListener)
            }
        }

        provinceAdapter = AreaAdapter(arrayListOf())
        requireView().findViewById<WheelView>(R.id.provincePicker).run {
            setTextSize(20f)
            setTextColorCenter(supportActivity!!.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(7)
            setCyclic(false)
            setAlphaGradient(true)
            setAdapter(provinceAdapter)
            requestLayout()
            setOnItemSelectedListener { i ->
                provinceArea = provinceAdapter.data.getOrNull(i)
                getCityList(true, parentId = provinceArea?.id ?: return@setOnItemSelectedListener)
            }
        }

        cityAdapter = AreaAdapter(arrayListOf())
        requireView().findViewById<WheelView>(R.id.cityPicker).run {
            setTextSize(20f)
            setTextColorCenter(supportActivity!!.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(7)
            setCyclic(false)
            setAlphaGradient(true)
            setAdapter(cityAdapter)
            requestLayout()
            // The last level only records the pick and triggers no further load.
            setOnItemSelectedListener { i ->
                cityArea = cityAdapter.data.getOrNull(i)
            }
        }

    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_area_picker
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        // Dismisses in every case. If any level is still null, for example during a reload,
        // confirming closes without calling the callback.
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            if (countryArea != null && provinceArea != null && cityArea != null) {
                onSelectedDate?.invoke(countryArea!!, provinceArea!!, cityArea!!)
            }
            dismiss()
        }
    }

    override fun doExtra() {
        getCountryList()
    }

    private var queryCountryJob: Job? = null

    /**
     * Clears the country pick, then requests the full list. The cache mode reads the cache first
     * and falls back to the network. The cache key joins the path with the JSON of the empty
     * params map.
     */
    private fun getCountryList() {
        queryCountryJob.safeCancel()
        countryArea = null
        queryCountryJob = rxLifeScope.launch {
            val params = hashMapOf<String, Any>()
            RxHttp.getEncrypt("/region/all/country/list").apply {
                setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                setCacheKey("/region/all/country/list?json=${JsonKit.parseToJson(params)}")
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<Area>() {}).await().run {
                countryAdapter.data = this
                requireView().findViewById<WheelView>(R.id.countryPicker).run {
                    setAdapter(countryAdapter)
                    requestLayout()
                }
                countryArea = firstOrNull()

                // load provinces for the first country if none are shown yet
                if (provinceAdapter.data.isEmpty()) {
                    getProvinceList(false, parentId = firstOrNull()?.id ?: return@launch)
                }
            }
        }
    }

    private var queryProvinceJob: Job? = null

    /**
     * When delay is true, called from a wheel selection, waits 300 ms first. A selection arriving
     * during the wait replaces this job through safeCancel. The cascade from a country result
     * passes false.
     */
    private fun getProvinceList(delay: Boolean, parentId: Long) {
        queryProvinceJob.safeCancel()
        provinceArea = null
        queryProvinceJob = rxLifeScope.launch {
            if (delay) {
                delay(300)
            }
            // Putting parentId into the params also puts it in the cache key, so each parent's
            // children are cached under their own key.
            val params = hashMapOf<String, Any>("parentId" to parentId)
            RxHttp.getEncrypt("/region/by/parent").apply {
                setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                setCacheKey("/region/by/parent?json=${JsonKit.parseToJson(params)}")
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<Area>() {}).await().run {
                // Replaces the list and re-sets the adapter so the wheel redraws from the new
                // data. Then it defaults the pick to the first province.
                provinceAdapter.data = this
                requireView().findViewById<WheelView>(R.id.provincePicker).run {
                    setAdapter(provinceAdapter)
                    requestLayout()
                }
                provinceArea = firstOrNull()

                // load cities for the first province, replacing those of the previous one
                getCityList(false, parentId = firstOrNull()?.id ?: return@launch)

            }
        }
    }

    private var queryCityJob: Job? = null

    /**
     * Works the same way as the province loader. It only fills the city wheel and sets the default
     * city pick, and starts no further request.
     */
    private fun getCityList(delay: Boolean, parentId: Long) {
        queryCityJob.safeCancel()
        cityArea = null
        queryCityJob = rxLifeScope.launch {
            if (delay) {
                delay(300)
            }
            val params = hashMapOf<String, Any>("parentId" to parentId)
            RxHttp.getEncrypt("/region/by/parent").apply {
                setCacheMode(CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK)
                setCacheKey("/region/by/parent?json=${JsonKit.parseToJson(params)}")
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<Area>() {}).await().run {
                // An empty result leaves cityArea null through firstOrNull, so confirm will not
                // fire the callback until a city exists.
                cityAdapter.data = this
                requireView().findViewById<WheelView>(R.id.cityPicker).run {
                    setAdapter(cityAdapter)
                    requestLayout()
                }
                cityArea = firstOrNull()
            }
        }
    }
}
