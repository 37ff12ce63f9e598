/*
 * Lets the user choose which health cards appear on the home screen and in what order, using a
 * draggable list of shown cards above a plain list of hidden cards. refreshList fetches every
 * card, reading the cache only when the network fails, and splitList divides the cards by their
 * visible flag between the two adapters. The minus and plus callbacks move a card object from one
 * adapter's list to the other and flip its visible flag, while the drag-drop manager reorders the
 * shown list in place through onMoveItem. Leaving through onBackPressedSupport joins both lists,
 * numbers them, posts the new order and then fires EventBus refresh events for other screens.
 */
package com.zenvolix.bestlink.module.home.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.setListRetry
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

/**
 * 首页模块组合
 */
class ModuleCombinationActivity : CommonActivity() {

    /** 已显示的模块 */
    private lateinit var shownModuleAdapter: ShownModuleAdapter
    /**
     * Drag-drop wrapper around shownModuleAdapter; the RecyclerView is bound to this wrapper, so
     * changes to the shown list are announced through it, not through the inner adapter.
     */
    private lateinit var wrappedAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    /** 隐藏的模块 */
    private lateinit var hiddenModuleAdapter: HiddenModuleAdapter

    /**
     * Switches the refresh layout between loading, empty, error and content states; it is set up
     * in initialize, before bindEvent and refreshList use it.
     */
    lateinit var loadService: LoadService<Any>

    override fun setViewLayout(): Int = R.layout.activity_module_combination

    override fun initialize() {
        setAppBarTitle(R.string.edit_module_card)
        findViewById<View>(R.id.appBar).setBackgroundColor(forAttrColor(R.attr.windowBg_1))

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setEnableLoadMore(false)
        }
        loadService = LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))

        val mDragDropManager = RecyclerViewDragDropManager()
        // Dragging starts only after a long press, never on a plain move; onCheckCanStartDrag
        // further limits it to touches on the drag handle.
        mDragDropManager.setInitiateOnMove(false)
        mDragDropManager.setInitiateOnLongPress(true)

        shownModuleAdapter = ShownModuleAdapter()
        // The wrapped adapter is what the RecyclerView actually uses, and the manager is attached
        // only after that adapter has been set.
        wrappedAdapter = mDragDropManager.createWrappedAdapter(shownModuleAdapter)
        findViewById<RecyclerView>(R.id.shownRecyclerView).adapter = wrappedAdapter
        mDragDropManager.attachRecyclerView(findViewById<RecyclerView>(R.id.shownRecyclerView))

        hiddenModuleAdapter = HiddenModuleAdapter(this)
        findViewById<RecyclerView>(R.id.hiddenRecyclerView).adapter = hiddenModuleAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        loadService.setListRetry {
            refreshList()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshList()
        }
        // Removes the tapped card from the shown list, redraws through the wrapper and appends the
        // same object to the hidden list with visible set to 0.
        shownModuleAdapter.onMinusClickBlock = { modelCard ->
            shownModuleAdapter.collection?.remove(modelCard)

            wrappedAdapter.notifyDataSetChanged()

            hiddenModuleAdapter.let { adapter2 ->
                adapter2.addData(modelCard.apply { visible = 0 })
            }
        }
        // The shown adapter's addData only appends to its list and adds nothing while no list has
        // been set, so the wrapper is notified afterwards to redraw.
        hiddenModuleAdapter.onPlusClickBlock = { modelCard ->
            hiddenModuleAdapter.removeData(modelCard)

            shownModuleAdapter.let { adapter1 ->
                adapter1.addData(modelCard.apply { visible = 1 })
            }

            wrappedAdapter.notifyDataSetChanged()
        }
    }

    override fun doExtra() {
        refreshList()
    }

    override fun onBackPressedSupport() {
        // Without a signed-in user, or with both lists empty, there is nothing to save and the
        // screen simply closes.
        val user = UserConfigMMKV.getUser() ?: return super.onBackPressedSupport()
        val shownList = shownModuleAdapter.collection
        val hiddenList = hiddenModuleAdapter.collection
        if (shownList.isNullOrEmpty() && hiddenList.isNullOrEmpty()) return super.onBackPressedSupport()

        // The screen closes whatever the outcome: after a successful save both refresh events are
        // posted first, and on an error the message is shown first; a progress dialog covers the
        // request.
        rxLifeScope.execute(block = {
            val list = combineListWithOrder()
            if (list.isNullOrEmpty()) {
                super.onBackPressedSupport()
                return@execute
            }
            val bodyParams = hashMapOf<String, Any?>().apply {
                this["familyUserId"] = UserConfigMMKV.selectedFamilyId
                this["mainUserId"] = user.uid
                this["healthCardBodyList"] = list
            }
            RxHttp.postEncryptJson("/user/home/rearrangeCards")
                .addAll(JsonKit.parseToJson(bodyParams))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()

            EventBus.getDefault().post(RefreshHomeModule())
            EventBus.getDefault().post(RefreshDataModule())

            return@execute super.onBackPressedSupport()
        }, onError = {
            ToastKit.show(it.getErrorMsg())
            return@execute super.onBackPressedSupport()
        }, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun refreshList() {
        // Nothing is loaded without a signed-in user.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute(block = {
            val bodyParams = hashMapOf<String, Any?>().apply {
                // The cache key embeds these parameters as JSON, so each family and user pair gets
                // its own cached list.
                this["fetchHealth"] = false
                this["visible"] = 2
                this["familyUserId"] = UserConfigMMKV.selectedFamilyId
                this["mainUserId"] = user.uid
            }
            val list = RxHttp.getEncrypt("/user/home/getHealthCards")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/home/getHealthCards?json=${JsonKit.parseToJson(bodyParams)}")
                .addAll(bodyParams)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyArrayParser<CardModule>() {})
                .await()
            if (list.isNullOrEmpty()) {
                // An empty or missing result shows the empty state and leaves both adapters
                // untouched.
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                splitList(list)
                loadService.showSuccess()
            }
        }, onError = {
            ToastKit.show(it.getErrorMsg())
            return@execute super.onBackPressedSupport()
            loadService.showCallback(ListErrorCallback::class.java)
        }, onStart = {
            val shownList = shownModuleAdapter.collection
            if (shownList.isNullOrEmpty()) {
                // The loading state appears only when no shown cards are displayed yet, so a
                // pull-to-refresh keeps the current list on screen.
                loadService.showCallback(ListLoadingCallback::class.java)
            }
        }, onFinally = {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

    private fun splitList(list: List<CardModule>) {
        // A card whose visible flag is neither 1 nor 0 ends up in neither list; both results are
        // mutable because the adapters add, remove and reorder items in them.
        val shownList = list.filter { it.visible == 1 }.toMutableList()
        val hiddenList = list.filter { it.visible == 0 }.toMutableList()

        // setData only stores the list, so the redraw has to be requested separately.
        shownModuleAdapter.setData(shownList)

        // the drag-and-drop list is refreshed through its wrapped adapter
        wrappedAdapter.notifyDataSetChanged()

        hiddenModuleAdapter.setData(hiddenList)
    }

    /**
     * 将已显示的模块和已隐藏的模块连接起来，并重新排序（已显示在前，已隐藏在后）
     */
    private fun combineListWithOrder(): MutableList<CardModule>? {
        // An empty shown list cancels the save with a toast, and the caller then closes the screen
        // without sending anything.
        val shownList = shownModuleAdapter.collection
        if (shownList.isNullOrEmpty()) {
            ToastKit.show(R.string.choose_one_at_least)
            return null
        }
        val hiddenList = hiddenModuleAdapter.collection ?: return null
        // Shown cards come first, then hidden ones; with shown [A, B] and hidden [C], the loop
        // gives A orderNum 0, B 1 and C 2.
        val list = mutableListOf<CardModule>().apply {
            addAll(shownList)
            addAll(hiddenList)
        }
        list.forEachIndexed { index, modelCard ->
            modelCard.orderNum = index
            // These fields are cleared on the same objects both adapters hold, so they go out
            // empty or null in the request.
            modelCard.cardBg = null
            modelCard.cardImg = null
            modelCard.cardName = ""
            modelCard.cardSubName = ""
            modelCard.cardData = null
        }
        return list
    }

    companion object {

        /** 未勾选的（已隐藏的）健康卡片列表的adapter */
        class HiddenModuleAdapter(context: Context) : ListAdapter<CardModule>(context, null) {
            var onPlusClickBlock: ((CardModule) -> Unit)? = null
            override fun setViewLayout(type: Int) = R.layout.item_rv_home_module_combination

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
                val containerView = holder.containerView
                // The hidden list is not draggable, so its drag handle is removed.
                UIKit.gone(containerView?.findViewById<View>(R.id.dragAndMove)!!)
                containerView?.findViewById<ImageView>(R.id.addOrDel)!!.setImageResource(R.drawable.ic_plus_module)
                containerView?.findViewById<TextView>(R.id.moduleName)!!.text = entity.cardName
                containerView?.findViewById<View>(R.id.addOrDel)!!.setOnClickListener {
                    // The position is read when tapped, so the callback gets the card now at that
                    // row.
                    onPlusClickBlock?.invoke(getItem(holder.adapterPosition))
                }
            }
        }

        /** 已勾选的（已显示的）健康卡片列表的adapter */
        class ShownModuleAdapter : RecyclerView.Adapter<DraggableModuleViewHolder>(), DraggableItemAdapter<DraggableModuleViewHolder> {

            var onMinusClickBlock: ((CardModule) -> Unit)? = null

            /**
             * Null until setData runs; addData and onMoveItem do nothing while it is null.
             */
            var collection: MutableList<CardModule>? = null

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraggableModuleViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_home_module_combination, parent, false)
                return DraggableModuleViewHolder(view)
            }

            override fun onBindViewHolder(holder: DraggableModuleViewHolder, position: Int) {
                // Rows with no card behind them are left as they are.
                val modelCard = collection?.getOrNull(position) ?: return
                holder.moduleName.text = modelCard.cardName
                holder.addOrDel.setImageResource(R.drawable.ic_minus_module)
                holder.addOrDel.setOnClickListener {
                    // A holder that has no position reports -1, which getOrNull turns into null,
                    // so such a tap is ignored.
                    onMinusClickBlock?.let { it(collection?.getOrNull(holder.adapterPosition) ?: return@setOnClickListener) }
                }
            }

            init {
                // Stable ids come from getItemId, letting the drag-drop manager follow a card
                // while it moves.
                setHasStableIds(true)
            }

            override fun onMoveItem(fromPosition: Int, toPosition: Int) {
                // The card ends at toPosition: moving from 0 to 2 in [A, B, C] gives [B, C] after
                // the removal and [B, C, A] after the insert.
                val item = collection?.getOrNull(fromPosition) ?: return
                collection?.removeAt(fromPosition)
                collection?.add(toPosition, item)
            }

            override fun onCheckCanStartDrag(holder: DraggableModuleViewHolder, position: Int, x: Int, y: Int): Boolean {
                // Touch coordinates are relative to the row, so they are shifted into the
                // container's frame first; with container left 16 and translation 0, a touch at x
                // 40 becomes 24 inside the container.
                val container = holder.dragAndMoveContainer
                val target = holder.dragAndMove
                val offsetX = container.left + (container.translationX + 0.5f).toInt()
                val offsetY = container.top + (container.translationY + 0.5f).toInt()
                return hitTest(target, x - offsetX, y - offsetY)
            }

            private fun hitTest(v: View, x: Int, y: Int): Boolean {
                // Adding 0.5 before truncating rounds a positive translation, so 2.6 becomes 3.
                val tx = (v.translationX + 0.5f).toInt()
                val ty = (v.translationY + 0.5f).toInt()
                val left = v.left + tx
                val right = v.right + tx
                val top = v.top + ty
                val bottom = v.bottom + ty
                // Both edges count as hits, so a handle spanning 0 to 48 accepts x 0 and x 48.
                return x in left..right && y >= top && y <= bottom
            }

            override fun getItemId(position: Int): Long {
                // orderNum is only reassigned when saving, so each card keeps the same id while it
                // is dragged; a position with no card yields 0.
                return collection?.getOrNull(position)?.orderNum?.toLong() ?: 0L
            }

            override fun getItemCount() = collection?.size ?: 0

            /**
             * Every row can be dragged anywhere from the first to the last position.
             */
            override fun onGetItemDraggableRange(h: DraggableModuleViewHolder, p: Int) = ItemDraggableRange(0, itemCount - 1)

            override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int) = true

            override fun onItemDragStarted(position: Int) {}

            override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {}

            /**
             * The list is stored as it is, not copied, and no change is announced here.
             */
            fun setData(data: MutableList<CardModule>?) {
                collection = data
            }

            fun addData(data: CardModule) {
                collection?.add(data)
            }
        }

        /**
         * Looks up the four row views once per holder; the layout is shared with the hidden list's
         * rows.
         */
        class DraggableModuleViewHolder(containerView: View) : AbstractDraggableItemViewHolder(containerView) {
            val dragAndMoveContainer: ViewGroup = containerView.findViewById(R.id.dragAndMoveContainer)
            val dragAndMove: ImageView = containerView.findViewById(R.id.dragAndMove)
            val addOrDel: ImageView = containerView.findViewById(R.id.addOrDel)
            val moduleName: TextView = containerView.findViewById(R.id.moduleName)
        }
    }
}
