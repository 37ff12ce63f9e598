/*
 * Collects a feedback report (a type chosen from three chips, a text, a contact entry and optional
 * pictures) and sends it to the server. Picked images become rows in a grid whose adapter always
 * appends an add tile; tapping that tile opens the picker, and the picker's callback adds more
 * rows. Every text edit or chip change re-checks whether the commit button may be enabled. On
 * commit, each image still in the grid is copied to a cache file and uploaded in turn, its URL is
 * collected into objectKeyList, and then the JSON post is sent; success resets the form.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.entity.FeedbackAttachment
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.oss.OssKit
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.imageview.ShapeableImageView
import com.jstudio.jkit.FileKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * The form's values are read straight from the views at submit time rather than held in a model.
 */
@Deprecated("replace with tuXiaoCao")
class FeedbackActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * Set in initialize; bindEvent registers a click block on it, so initialize has to run first.
     */
    private lateinit var adapter: AttachmentAdapter
    /**
     * Public URLs of the pictures uploaded during the current submit, in grid order; the submit's
     * last lambda empties it so a later attempt starts from nothing.
     */
    private val objectKeyList = mutableListOf<String>()
    private var picUriList: List<Uri>? = null

    companion object {

        /**
         * Grid adapter over the picked attachments; when a fragment is given it is used as the
         * image-loading scope instead of the context.
         */
        class AttachmentAdapter(ctx: Context, private val fragment: Fragment? = null) :
            ListAdapter<FeedbackAttachment>(ctx) {

            // 列表末尾固定显示的"添加图片"占位项
            private val placeHolder = FeedbackAttachment(true)

            /**
             * One extra cell for the add tile: with two attachments the count is 3, positions 0
             * and 1 are images and position 2 is the tile.
             */
            override fun getItemCount(): Int {
                return super.getItemCount() + 1
            }

            override fun getItem(position: Int): FeedbackAttachment {
                // Any position past the list, or every position when collection is null, yields
                // the shared placeholder.
                return collection?.getOrNull(position) ?: placeHolder
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_feedback_attachment
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FeedbackAttachment) {
                // The add tile hides the delete button and shows the add icon; real rows show it
                // and load the stored Uri string through ImageKit.
                if (entity.isFake) {
                    val view = holder.containerView?.findViewById<View>(R.id.delAttachment)
                    view!!.gone()
                    holder.containerView?.findViewById<ShapeableImageView>(R.id.attachmentImage)!!
                        .setImageResource(R.mipmap.ic_add_attachment)
                } else {
                    val view = holder.containerView?.findViewById<View>(R.id.delAttachment)
                    view!!.visible()
                    val iv = holder.containerView?.findViewById<ImageView>(R.id.attachmentImage)!!
                    if (fragment == null) {
                        ImageKit.with(context).load(entity.objectKey ?: "").into(iv)
                    } else {
                        ImageKit.with(fragment).load(entity.objectKey ?: "").into(iv)
                    }
                }
                // Set on every bind, so a click removes the entity bound at that moment; on the
                // tile nothing is removed and the grid only redraws. The full refresh also moves
                // the tile to the new last position.
                holder.containerView?.findViewById<View>(R.id.delAttachment)!!.setOnClickListener {
                    if (!entity.isFake) {
                        collection?.remove(entity)
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun initialize() {
        setAppBarTitle(R.string.feedback)

        adapter = AttachmentAdapter(this)
        val rv = findViewById<RecyclerView>(R.id.imageGrid)
        rv.adapter = adapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<EditText>(R.id.feedbackText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 300, e.g. 12/300; nothing here trims the text.
                findViewById<TextView>(R.id.leftTextCount).text = "${s?.length ?: 0}/300"
                changeCommitBtnStatus()
            }
        })

        // Only the add tile opens the picker; taps on image cells do nothing here.
        adapter.setOnItemClickBlock { _, position, _ ->
            if (adapter.getItem(position).isFake) {
                selectPhoto()
            }
        }

        // Maps the three chips to type 1, 2 or 3. Any other id, such as NO_ID after clearCheck,
        // leaves typeId as it was; the button still turns off because changeCommitBtnStatus reads
        // the checked chip, not typeId.
        findViewById<ChipGroup>(R.id.typeChipGroup).setOnCheckedChangeListener { _, id ->
            typeId = when (id) {
                findViewById<Chip>(R.id.abnormal).id -> 1
                findViewById<Chip>(R.id.suggest).id -> 2
                findViewById<Chip>(R.id.other).id -> 3
                else -> typeId
            }
            changeCommitBtnStatus()
        }

        findViewById<EditText>(R.id.contactMsg).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                changeCommitBtnStatus()
            }
        })

        findViewById<TextView>(R.id.commit).setOnClickListener {
            uploadFeedBack()
        }
    }


    private fun changeCommitBtnStatus() {
        val commit = findViewById<TextView>(R.id.commit)
        // A checked chip, feedback text and contact text are all required; pictures are optional.
        val isPass = findViewById<ChipGroup>(R.id.typeChipGroup).checkedChipId != View.NO_ID
                        && findViewById<EditText>(R.id.feedbackText).text.isNotEmpty()
                        && findViewById<EditText>(R.id.contactMsg).text.isNotEmpty()
        commit.isEnabled = isPass
    }

    /**
     * -1 until a chip is picked; sent as the type field.
     */
    private var typeId = -1

    /**
     * 上传意见、建议反馈：先上传所有图片，再把图片的url与内容、联系方式、类型以json格式提交给服务器
     */
    private fun uploadFeedBack() {
        // Without a stored user the tap does nothing, since the upload folder and file name need
        // the uid.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute({
            // The images uploaded are the ones the grid shows: every pick, less the deleted ones.
            picUriList = adapter.collection?.map { Uri.parse(it.objectKey) }
            picUriList?.forEachIndexed { i, uri ->
                // 上传图片，得到objectKey
                val objectKey = withContext(Dispatchers.IO) {
                    // Every picture reuses one cache file; this works only because each upload is
                    // awaited before the next iteration copies over it.
                    val tempPic = File(GlobalVar.obtain().imgCachePath, "tempFeedbackPic.jpg")
                    FileKit.copyFileFromUri(this@FeedbackActivity, uri, tempPic)
                    val folder = OssKit.genFeedbackPicFolder(user.uid)
                    val name = OssKit.feedbackPicName(user.uid, ".jpg")
                    // Runs on the IO dispatcher and returns the object key; the progress text uses
                    // the 1-based picture number, so the third picture shows as 3.
                    OssKit.uploadFile(
                        folder,
                        name,
                        tempPic.absolutePath
                    ) { progress ->
                        setProgressDialogText("正在上传第${(i + 1)} 张图片，${progress} %")
                    }
                }
                // Turns the key into a full URL; appending inside the loop keeps objectKeyList in
                // grid order.
                val url = "https://attachments.storage.example/${objectKey}"
                objectKeyList.add(url)
            }

            // Payload fields are content, phone, pictureList (the URL list) and type.
            val myObj = HashMap<String, Any>()
            myObj["content"] = findViewById<EditText>(R.id.feedbackText).text.toString()
            myObj["phone"] = findViewById<EditText>(R.id.contactMsg).text.toString()
            myObj["pictureList"] = objectKeyList
            myObj["type"] = typeId

            // The map is turned into JSON and added to the request; the parsed response is
            // discarded, and reaching the next line means the post returned.
            RxHttp.postEncryptJson("/client/suggest/")
                .addAll(JsonKit.parseToJson(myObj))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()

            ToastKit.show(R.string.commit_succeeded)
            // clearCheck fires the chip listener and the text resets fire the watchers, so the
            // commit button ends disabled.
            findViewById<ChipGroup>(R.id.typeChipGroup).clearCheck()
            findViewById<EditText>(R.id.feedbackText).setText("")
            // Once sent, the grid shows only the add tile; a failed post keeps the form to send again.
            adapter.clearData()
            findViewById<EditText>(R.id.contactMsg).setText("")
            picUriList = null
        }, null, {
            // Shows the progress dialog whose text the upload callback then updates.
            showProgressDialog(R.string.operating)
        }, {
            // Closes the dialog and empties the URL list so a resend does not post earlier URLs
            // twice.
            dismissProgressDialog()
            objectKeyList.clear()
        })
    }

    private fun selectPhoto() {
        // The picker allows 1 to 6 images per pick; because each pick is appended to the grid, the
        // total across picks is not capped here. Camera shots use the app's fileProvider
        // authority.
        BottomSheetImagePicker.Builder(packageName + ".fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .multiSelect(1, 6)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .multiSelectTitles(
                R.plurals.pick_multi,
                R.plurals.pick_multi_more,
                R.string.pick_multi_limit
            )
            .show(supportFragmentManager)
    }

    /**
     * Each Uri is stored as a string in objectKey, which the adapter loads as an image and the
     * submit parses back into a Uri.
     */
    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        uris.forEach {
            val attach = FeedbackAttachment(false, it.toString())
            adapter.addData(attach)
        }
        // Each pick adds cells to the grid; the images uploaded are read from the grid on submit.
        picUriList = uris
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_feedback
    }
}
