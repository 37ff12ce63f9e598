// Stands in for bottomsheet-imagepicker's BottomSheetImagePicker (com.kroegerama.imgpicker): a bottom sheet with a
// grid of the device's images (MediaStore), a camera tile (photo through the given FileProvider authority) and a
// gallery tile (system picker). The picked uris go to the parent fragment or activity that implements
// OnImagesSelectedListener, with the tag the sheet was shown with.
package com.kroegerama.imgpicker

import android.Manifest
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class BottomSheetImagePicker : BottomSheetDialogFragment() {

    interface OnImagesSelectedListener {
        fun onImagesSelected(uris: List<Uri>, tag: String?)
    }

    class Builder(provider: String) {
        private val args = Bundle().apply { putString(PROVIDER, provider) }
        fun cameraButton(type: ButtonType) = apply { args.putString(CAMERA, type.name) }
        fun galleryButton(type: ButtonType) = apply { args.putString(GALLERY, type.name) }
        fun columnSize(columnSizeRes: Int) = apply { args.putInt(COLUMN, columnSizeRes) }
        fun emptyText(emptyRes: Int) = apply { args.putInt(EMPTY, emptyRes) }
        fun loadingText(loadingRes: Int) = apply { args.putInt(LOADING, loadingRes) }
        fun singleSelectTitle(titleRes: Int) = apply { args.putInt(TITLE, titleRes) }
        fun multiSelect(min: Int = 1, max: Int = Int.MAX_VALUE) = apply { args.putIntArray(MULTI, intArrayOf(min, max)) }
        fun multiSelectTitles(titleCount: Int, selectedCount: Int, limit: Int) =
            apply { args.putIntArray(MULTI_TITLES, intArrayOf(titleCount, selectedCount, limit)) }
        /**
         * The tag given here is both the fragment's tag and the one passed to onImagesSelected.
         * This builder has no requestTag, which the library's builder uses to set the tag passed
         * to the listener.
         */
        fun show(fm: FragmentManager, tag: String? = null) =
            BottomSheetImagePicker().apply { arguments = args }.show(fm, tag)
    }

    private val multi get() = requireArguments().getIntArray(MULTI)
    private val images = mutableListOf<Uri>()
    private val selected = mutableListOf<Uri>()
    private var cameraUri: Uri? = null
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var done: Button
    private val grid = Grid()

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        cameraUri?.takeIf { ok }?.let { deliver(listOf(it)) }
    }
    private val pickOne = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { deliver(listOf(it)) }
    }
    private val pickMany = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) deliver(uris.take(multi!![1]))
    }
    private val readPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) loading = loadImages() else info.setText(requireArguments().getInt(EMPTY))
    }

    private fun button(key: String) = ButtonType.valueOf(requireArguments().getString(key) ?: ButtonType.Button.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraUri = savedInstanceState?.getParcelable(CAMERA)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(CAMERA, cameraUri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val columnRes = requireArguments().getInt(COLUMN)
        val column = if (columnRes != 0) resources.getDimensionPixelSize(columnRes) else (100 * resources.displayMetrics.density).toInt()
        title = TextView(ctx).apply { setPadding(pad, pad, pad, pad) }
        info = TextView(ctx).apply { gravity = Gravity.CENTER; setPadding(pad, pad, pad, pad) }
        done = Button(ctx).apply { setText(android.R.string.ok); setOnClickListener { deliver(selected.toList()) } }
        val bar = LinearLayout(ctx).apply {
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (multi != null) addView(done)
        }
        val list = RecyclerView(ctx).apply {
            layoutManager = GridLayoutManager(ctx, maxOf(1, resources.displayMetrics.widthPixels / column))
            adapter = grid
        }
        updateTitle()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(info)
            addView(list)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        info.setText(requireArguments().getInt(LOADING))
        readPermission.launch(if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_IMAGES" else Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private var loading: Job? = null

    override fun onDestroyView() {
        loading?.cancel()
        super.onDestroyView()
    }

    private fun loadImages() = MainScope().launch {
        val found = withContext(Dispatchers.IO) {
            val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            requireContext().contentResolver.query(base, arrayOf(MediaStore.Images.Media._ID), null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                generateSequence { if (c.moveToNext()) ContentUris.withAppendedId(base, c.getLong(0)) else null }.toList()
            } ?: emptyList()
        }
        images.clear()
        images.addAll(found)
        grid.notifyDataSetChanged()
        if (found.isEmpty()) info.setText(requireArguments().getInt(EMPTY)) else info.visibility = View.GONE
    }

    private fun openCamera() {
        val dir = File(requireContext().cacheDir, "images").apply { mkdirs() }
        val uri = FileProvider.getUriForFile(requireContext(), requireArguments().getString(PROVIDER)!!,
            File(dir, "img_${System.currentTimeMillis()}.jpg"))
        cameraUri = uri
        takePicture.launch(uri)
    }

    private fun openGallery() = if (multi != null) pickMany.launch("image/*") else pickOne.launch("image/*")

    private fun onImageClick(uri: Uri) {
        val limits = multi ?: return deliver(listOf(uri))
        if (!selected.remove(uri) && selected.size < limits[1]) selected.add(uri)
        grid.notifyDataSetChanged()
        updateTitle()
    }

    /** Single: the title. Multi: how many to pick, how many picked, or the limit once reached. */
    private fun updateTitle() {
        val args = requireArguments()
        val limits = multi
        val titles = args.getIntArray(MULTI_TITLES)
        if (limits == null || titles == null) {
            args.getInt(TITLE).takeIf { it != 0 }?.let { title.setText(it) }
        } else {
            val n = selected.size
            title.text = when {
                n == 0 -> resources.getQuantityString(titles[0], limits[1], limits[1])
                n < limits[1] -> resources.getQuantityString(titles[1], n, n)
                else -> getString(titles[2], limits[1])
            }
        }
        if (limits != null) done.isEnabled = selected.size >= limits[0]
    }

    private fun deliver(uris: List<Uri>) {
        (parentFragment as? OnImagesSelectedListener ?: activity as? OnImagesSelectedListener)?.onImagesSelected(uris, tag)
        dismissAllowingStateLoss()
    }

    /** Tiles first (camera, gallery unless ButtonType.None; Button is shown as a tile too), then the images. */
    private inner class Grid : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val tiles get() = listOf(CAMERA, GALLERY).filter { button(it) != ButtonType.None }

        override fun getItemCount() = tiles.size + images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val size = parent.width / (((parent as RecyclerView).layoutManager as GridLayoutManager).spanCount)
            val image = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (size > 0) size else ViewGroup.LayoutParams.WRAP_CONTENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            val tile = tiles.getOrNull(position)
            if (tile != null) {
                Glide.with(image).clear(image)
                image.scaleType = ImageView.ScaleType.CENTER
                image.alpha = 1f
                image.setImageResource(if (tile == CAMERA) android.R.drawable.ic_menu_camera else android.R.drawable.ic_menu_gallery)
                image.setOnClickListener { if (tile == CAMERA) openCamera() else openGallery() }
            } else {
                val uri = images[position - tiles.size]
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                image.alpha = if (uri in selected) 0.5f else 1f
                Glide.with(image).load(uri).centerCrop().into(image)
                image.setOnClickListener { onImageClick(uri) }
            }
        }
    }

    private companion object {
        const val PROVIDER = "provider"
        const val CAMERA = "camera"
        const val GALLERY = "gallery"
        const val COLUMN = "columnSize"
        const val EMPTY = "emptyText"
        const val LOADING = "loadingText"
        const val TITLE = "singleSelectTitle"
        const val MULTI = "multiSelect"
        const val MULTI_TITLES = "multiSelectTitles"
    }
}
