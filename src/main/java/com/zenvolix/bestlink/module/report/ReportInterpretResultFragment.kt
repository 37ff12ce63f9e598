/*
 * Loads one survey report by the id in the fragment arguments and shows its upload time, remark,
 * attached pictures and interpretation entries. initialize creates the two adapters and attaches
 * them to their RecyclerViews. bindEvent and updateUI use those lateinit fields, so they need
 * initialize to have run first. doExtra fetches the report in a lifecycle-scoped request, then
 * either leaves with an error toast or passes it to updateUI, which fills the header views and
 * feeds both adapters.
 */
package com.zenvolix.bestlink.module.report

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.PhotoViewerActivity
import com.zenvolix.bestlink.entity.SurveyReport
import com.zenvolix.bestlink.entity.SurveyReportItem
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.invisible
import rxhttp.toParser
import rxhttp.tryAwait

class ReportInterpretResultFragment : CommonFragment() {

    companion object {
        /**
         * Shows each picture string of the report as a thumbnail in the attachment layout, with
         * the delete control hidden.
         */
        class ReportPicAdapter(context: Context) : ListAdapter<String>(context) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_feedback_attachment
            }

            override fun fillContent(holder: Holder, position: Int, entity: String) {
                holder.containerView!!.findViewById<View>(R.id.delAttachment).invisible()
                ImageKit.loadOssUrl(ImageKit.with(context), entity)
                    .placeHolder()
                    .into(holder.containerView!!.findViewById<ImageView>(R.id.attachmentImage))

            }
        }

        /**
         * Binds one interpretation entry per row: its title, text, time, the first of its pictures
         * and a signature decoded from Base64.
         */
        class InterpretResultAdapter(context: Context) : ListAdapter<SurveyReportItem>(context) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_report_interpret_result
            }

            override fun fillContent(holder: Holder, position: Int, entity: SurveyReportItem) {
                with(holder.containerView!!) {
                    // A null type name falls back to the generic report-data string, and null
                    // content becomes empty text.
                    findViewById<TextView>(R.id.interpretTitle).text =
                        entity.reportTypeName ?: forString(R.string.report_data)
                    findViewById<TextView>(R.id.interpretContent).text = entity.explainContent ?: ""
                    findViewById<TextView>(R.id.interpretTime).text =
                        forString(R.string.interpret_time) + ": " + entity.createTime


                    // pictures may hold several comma-separated keys, and only the first is
                    // loaded, so "a,b" shows a, while a value without a comma is used whole.
                    var picture: String? = entity.pictures
                    if (picture != null && picture.contains(",")) {
                        picture = picture.split(",").first()
                    }
                    ImageKit.loadOssUrl(ImageKit.with(this@InterpretResultAdapter.context), picture)
                        .placeHolder()
                        .into(findViewById<ImageView>(R.id.interpretPicture))
                    // Rows are recycled, so the listener is cleared when there is no picture;
                    // otherwise a reused row would open the previous entry's photo.
                    picture?.let { pic ->
                        findViewById<View>(R.id.interpretPicture).setOnClickListener {
                            PhotoViewerActivity.showPhoto(this@InterpretResultAdapter.context, pic)
                        }
                    } ?: findViewById<View>(R.id.interpretPicture).setOnClickListener(null)

                    // The signature is the Base64 part after the last comma
                    entity.sign?.split(",")?.lastOrNull()?.let {
                        // decodeByteArray returns null for unreadable bytes, which leaves the view
                        // empty, and a null sign also clears the image so a recycled row keeps no
                        // old signature.
                        val decode = Base64.decode(it, Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                        findViewById<ImageFilterView>(R.id.doctorSignature).setImageBitmap(bitmap)
                    } ?: findViewById<ImageFilterView>(R.id.doctorSignature).setImageBitmap(null)
                }
            }
        }
    }

    /**
     * Read once, on first access, from the "arg1" argument and used as the last path segment of
     * the report request.
     */
    private val reportId: String? by lazy {
        arguments?.getString("arg1")
    }

    private lateinit var picAdapter: ReportPicAdapter
    private lateinit var resultAdapter: InterpretResultAdapter
    override fun setViewLayout(): Int {
        return R.layout.fragment_report_interpret_result
    }

    override fun initialize() {
        setAppBarTitle(R.string.report_detail)
        picAdapter = ReportPicAdapter(supportActivity)
        resultAdapter = InterpretResultAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.pictureRecyclerView).adapter = picAdapter
        requireView().findViewById<RecyclerView>(R.id.reportResultRecyclerView).adapter =
            resultAdapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        picAdapter.setOnItemClickBlock { _, position, _ ->
            PhotoViewerActivity.showPhoto(supportActivity, picAdapter.getItem(position))
        }
    }

    override fun doExtra() {
        // tryAwait yields null instead of throwing when the request or parsing fails, so the null
        // branch covers both cases. The two trailing lambdas show and dismiss the loading dialog.
        rxLifeScope.execute({
            val report = getRequest("/check/report/${reportId}", hashMapOf())
                .toParser(SurveyReportParser())
                .tryAwait()

            if (report == null) {
                ToastKit.show(R.string.content_error)
                pop()
            } else {
                updateUI(report)
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })

    }

    /**
     * The ?: 3 fallbacks only apply when uploadTime is null, and then the time part is an empty
     * string. A 19-character time keeps its first 16 characters.
     */
    private fun updateUI(report: SurveyReport) {
        // Drop the last three characters of the upload time
        requireView().findViewById<TextView>(R.id.reportDate).text =
            forString(R.string.report_time) + ": " + (report.uploadTime?.removeRange(
                (report.uploadTime?.length ?: 3) - 3,
                report.uploadTime?.length ?: 3
            ) ?: "")
        requireView().findViewById<TextView>(R.id.reportRemark).text =
            forString(R.string.remark) + ": " + report.remarks
        // Hidden when remarks are null or empty, so the "null" text set just above is never shown.
        requireView().findViewById<View>(R.id.reportRemark).isVisible =
            !report.remarks.isNullOrEmpty()

        // A null pictures string passes null to setData; otherwise each comma-separated part
        // becomes one thumbnail.
        picAdapter.setData(report.pictures?.split(",")?.toMutableList())
        resultAdapter.setData(report.explainList.toMutableList())
        // Checked after setData so itemCount reflects the new list, and the tip shows only when
        // there are no interpretation entries.
        requireView().findViewById<View>(R.id.interpretFlagTip).isVisible =
            resultAdapter.itemCount == 0

    }
}
