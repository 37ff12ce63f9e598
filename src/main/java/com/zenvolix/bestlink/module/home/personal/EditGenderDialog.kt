/*
 * Shows a two-option gender picker whose choice is held in defaultSelect, with 1 for male, 0 for
 * female and any other value meaning nothing is chosen. Both initialize and the two tap handlers
 * go through onMaleClick or onFemaleClick, which update the value and restyle both images. The
 * confirm button reports the value through onConfirmBlock only when one of the two options is
 * chosen.
 */
package com.zenvolix.bestlink.module.home.personal

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.jstudio.jkit.dp

class EditGenderDialog : CommonDialogFragment() {

    /**
     * Receives 1 or 0 on confirm; if it is left null, confirming only closes the dialog.
     */
    var onConfirmBlock: ((sex: Int) -> Unit)? = null

    /**
     * Serves as both the preset and the live choice: initialize reads it to highlight an option,
     * and each tap overwrites it, so the confirmed value is the option tapped last.
     */
    var defaultSelect: Int = -1

    override fun initialize() {
        // Values other than 1 and 0, including the default -1, leave both images as the layout
        // defines them, with nothing highlighted.
        when (defaultSelect) {
            1 -> {
                onMaleClick()
            }
            0 -> {
                onFemaleClick()
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.male).setOnClickListener {
            onMaleClick()
        }

        requireView().findViewById<View>(R.id.female).setOnClickListener {
            onFemaleClick()
        }

        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            // With nothing picked, for example defaultSelect still at -1, the dialog closes
            // without calling onConfirmBlock.
            when (defaultSelect) {
                1, 0 -> {
                    this.onConfirmBlock?.invoke(defaultSelect)
                    dismiss()
                }
                else -> {
                    dismiss()
                }
            }
        }
    }

    /**
     * Marks male as chosen and shifts the emphasis: the male image scales to full size and gets a
     * 3dp stroke, while the female image shrinks to 80% and loses its stroke; both scale
     * animations run for 300 ms.
     */
    private fun onMaleClick() {
        defaultSelect = 1
        val viewGroup = requireView().findViewById<ViewGroup>(R.id.constraintLayout)
        // Layout changes made under this view group during this call are animated by the default
        // transition instead of being applied instantly.
        TransitionManager.beginDelayedTransition(viewGroup)
        val maleView = requireView().findViewById<ShapeableImageView>(R.id.male).apply {
            this.animate().setDuration(300).scaleX(1f).scaleY(1f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        }
        maleView.strokeWidth = 3f.dp

        requireView().findViewById<ShapeableImageView>(R.id.female).apply {
            this.animate().setDuration(300).scaleX(0.8f).scaleY(0.8f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        }.apply {
            this.strokeWidth = 0f
        }
    }

    /**
     * Mirrors onMaleClick with the roles swapped; the two must stay in step, because each one
     * resets the other image's scale and stroke.
     */
    private fun onFemaleClick() {
        defaultSelect = 0
        val viewGroup = requireView().findViewById<ViewGroup>(R.id.constraintLayout)
        TransitionManager.beginDelayedTransition(viewGroup)
        val femaleView = requireView().findViewById<ShapeableImageView>(R.id.female).apply {
            this.animate().setDuration(300).scaleX(1f).scaleY(1f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        }
        femaleView.strokeWidth = 3f.dp
        requireView().findViewById<ShapeableImageView>(R.id.male).apply {
            this.animate().setDuration(300).scaleX(0.8f).scaleY(0.8f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        }.apply {
            this.strokeWidth = 0f
        }
    }

    /**
     * The layout must contain every id looked up above; if one is missing, the matching lookup
     * fails at runtime.
     */
    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_edit_gender
    }
}
