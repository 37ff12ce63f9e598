/*
 * Lists canned device-message commands and, when one is tapped, posts it to the server's command
 * endpoint. initialize wires commandList into a CommandAdapter on the recycler view. bindEvent
 * attaches the back button and the item-click handler, which picks send or sendToImei by the
 * item's title. Both senders build the same four-key map, serialize it to JSON and await an
 * encrypted POST inside rxLifeScope, then drop the parsed result. bindEvent uses adapter, so
 * initialize must run first.
 */
package com.zenvolix.bestlink.module.settings

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.invisible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser

class SendCommandTestFragment : CommonFragment() {

    companion object {

        /**
         * Pairs a display title with the params array that goes into the request unchanged.
         */
        class Command(var title: String, var commandList: Array<String>)

        class CommandAdapter(context: Context, collection: MutableList<Command>?) :
            ListAdapter<Command>(context, collection) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_single_choice
            }

            /**
             * Sets the title text and hides the check mark for every row; the !! calls throw if
             * the item layout lacks either view.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Command) {
                holder.containerView?.findViewById<TextView>(R.id.entranceName)!!.text = entity.title
                holder.containerView?.findViewById<View>(R.id.checkMark)!!.invisible()
            }

        }
    }

    /**
     * Assigned in initialize; reading it before then, as bindEvent does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: CommandAdapter

    override fun initialize() {
        setAppBarTitle("测试消息提醒")
        adapter = CommandAdapter(supportActivity, commandList)
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.addPaddingItemDecoration()
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // position indexes commandList directly, which lines up because the adapter was built from
        // that same list. Any title other than the two checked here falls through to the "ALMSG"
        // command.
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = commandList[position]
            if(item.title == "久坐"){
                send("SEDENTARY", item.commandList)
            }else if(item.title == "设置测量间隔"){
                sendToImei("", "hrtstart", item.commandList)
            }else{
                send("ALMSG", item.commandList)
            }
        }
    }

    /**
     * Targets the device whose IMEI is stored in DeviceConfigMMKV; only cmd and params vary per
     * call.
     */
    private fun send(cmd: String, params: Array<String>) {
        rxLifeScope.launch {
            val map = hashMapOf(
                "cmd" to cmd,
                "factory" to FSeriesNetworkService.getFACTORY(),
                "imei" to DeviceConfigMMKV.fSeriesDeviceIMEI,
                "params" to params
            )
            val mParser: Parser<Any> = object : BodyParser<Any>() {}
            // JsonKit serializes the map, and the JSON goes into the encrypted POST with a
            // "decrypt" header of "1". await suspends until the body is parsed and the value is
            // discarded, so a failure is thrown from await inside the launched coroutine.
            RxHttp.postEncryptJson("/device/send/command").addAll(JsonKit.parseToJson(map)).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(mParser).await()
        }
    }

    /**
     * Builds the same request as send, except the imei comes from the caller instead of
     * DeviceConfigMMKV.
     */
    private fun sendToImei(imei: String, cmd: String, params: Array<String>) {
        rxLifeScope.launch {
            val map = hashMapOf(
                "cmd" to cmd,
                "factory" to FSeriesNetworkService.getFACTORY(),
                "imei" to imei,
                "params" to params
            )
            val mParser: Parser<Any> = object : BodyParser<Any>() {}
            RxHttp.postEncryptJson("/device/send/command").addAll(JsonKit.parseToJson(map)).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(mParser).await()
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_send_command

    /**
     * Property initializers run when the fragment is constructed, so this list is ready before
     * initialize hands it to the adapter. Each params array holds two plain strings followed by a
     * message passed through encodeToUnicode.
     */
    private val commandList = arrayListOf(
        Command("备忘录（无语音）", arrayOf("2", "0", "晚上 7:00 记得参加晚宴".encodeToUnicode())),
        Command("房颤高风险", arrayOf("3", "1", "检测到您疑似房颤高风险，请密切关注".encodeToUnicode())),
        Command("体温异常（无语音）", arrayOf("5", "0", "检测到您的体温偏高，请密切关注".encodeToUnicode())),
        Command("心率不规则", arrayOf("6", "1", "监测到您有疑似不规则心律，请密切关注".encodeToUnicode())),
        Command("心脏早搏", arrayOf("7", "1", "监测到您有疑似早搏，请密切关注".encodeToUnicode())),
        Command("血压偏高", arrayOf("9", "1", "检测到您最近的一次血压偏高，请密切关注".encodeToUnicode())),
        Command("血氧偏低", arrayOf("10", "1", "检测到您最近的一次血氧偏低，请密切关注".encodeToUnicode())),
        Command("心率过低", arrayOf("11", "1", "检测到您最近的一次心率偏低，请密切关注".encodeToUnicode())),
        Command("心率过高", arrayOf("12", "1", "检测到您最近的一次心率偏高，请密切关注".encodeToUnicode()))
    )
}
