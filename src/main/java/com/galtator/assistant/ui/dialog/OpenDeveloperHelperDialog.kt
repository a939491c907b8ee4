/*
 * Shows a notice at three quarters of the screen width that ignores back presses and outside
 * touches. The close icon's click listener is the only way it dismisses itself. Both the width and
 * the listener are set during onCreate, after the layout is inflated.
 */
package com.galtator.assistant.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import com.galtator.assistant.databinding.DialogOpenDeveloperHelperBinding

class OpenDeveloperHelperDialog(context: Context) : BaseDialog(context) {
    private lateinit var binding: DialogOpenDeveloperHelperBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogOpenDeveloperHelperBinding.inflate(
            LayoutInflater.from(context)
        )
        setContentView(binding.root)
        setWidthRatioByScreenWidth(0.75f)
        initViews()
        setCancelable(false)
    }

    private fun initViews() {
        binding.ivClose.setOnClickListener {
            dismiss()
        }
    }
}
