/*
 * Shows a loading layout that back presses and outside touches cannot close. The code that shows
 * it must therefore also dismiss it, since the dialog sets no close action of its own.
 */
package com.galtator.assistant.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import com.galtator.assistant.databinding.DialogLoadingBinding

/**
 * 加载时的弹框
 * */
class LoadingDialog(context: Context) : BaseDialog(context) {
    private lateinit var binding: DialogLoadingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogLoadingBinding.inflate(
            LayoutInflater.from(context)
        )
        setContentView(binding.root)
        setCancelable(false)
    }
}
