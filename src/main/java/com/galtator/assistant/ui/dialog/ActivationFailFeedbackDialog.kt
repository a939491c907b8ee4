/*
 * Shows a non-cancelable feedback form after activation fails and sends it to the server. The
 * caller must set errorCode and errorInfo before the dialog is first shown, because onCreate
 * renders the code label. The submit button is enabled only while the email field holds a valid
 * address and no request is running; the text watcher and changeUiState share isCommitting to keep
 * that rule. Tapping submit gathers device state and the email on an IO coroutine and posts them
 * through SimpleHttpClient. Back on the main thread, the dialog dismisses on success or re-opens
 * the form on failure.
 */
package com.galtator.assistant.ui.dialog

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.ToastUtils
import com.galtator.assistant.R
import com.galtator.assistant.bean.ActivationFailFeedbackParams
import com.galtator.assistant.databinding.DialogActivationFailFeebackBinding
import com.galtator.assistant.net.plain.HttpApiResult
import com.galtator.assistant.net.plain.SimpleHttpClient
import com.galtator.assistant.utils.checkDeveloperSettingIsOpen
import com.galtator.assistant.utils.checkWDIsOpen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationFailFeedbackDialog(context: Context) :
    BaseDialog(context) {

    /**
     * Assigned in onCreate; initViews and requestCommitFeedback both read it, so neither may run
     * before the dialog is created.
     */
    private lateinit var binding: DialogActivationFailFeebackBinding

    private val TAG = "ActivationFailFeedbackDialog"

    /**
     * Read when the label is built and again at submit; a null value is shown and sent as the text
     * null, since string templates and toString render null that way.
     */
    var errorCode: Int? = null
    var errorInfo: String? = null
    /**
     * Lets the email watcher see an in-flight request, so typing during a submit cannot turn the
     * button back on.
     */
    private var isCommitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogActivationFailFeebackBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        setWidthRatioByScreenWidth(0.75f)
        initViews()
        setCancelable(false)
    }

    private fun initViews() {
        // This sets the label and clears the flag but also enables submit, so the next line
        // disables it until a valid email is typed.
        changeUiState(toCommitting = false)
        binding.tvCommit.isEnabled = false
        binding.tvErrorCode.text = "错误状态码：${errorCode}"
        binding.ivClose.setOnClickListener { dismiss() }
        binding.tvCommit.setOnClickListener { requestCommitFeedback() }
        binding.etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Checked on every edit, so clearing or breaking the address disables submit again;
            // while a request is in flight submit stays off.
            override fun afterTextChanged(s: Editable?) {
                val isEmail = RegexUtils.isEmail(s.toString())
                binding.tvCommit.isEnabled = isEmail && !isCommitting
            }
        })
    }


    /**
     * Keeps the flag, button label and enabled state in step. It runs at start, and again only on
     * failure, because success dismisses the dialog.
     */
    internal fun changeUiState(toCommitting: Boolean) {
        isCommitting = toCommitting
        binding.tvCommit.text =
            if (toCommitting) context.getText(R.string.committing) else context.getText(R.string.commit)
        binding.tvCommit.isEnabled = !toCommitting
    }

    private fun requestCommitFeedback() {
        changeUiState(toCommitting = true)
        // Device checks and the network call run on the IO dispatcher; UI changes wait for the
        // switch to Main below.
        GlobalScope.launch(Dispatchers.IO) {
            val params = ActivationFailFeedbackParams().apply {
                // Joins ROM name and version with an underscore, e.g. name X and version 12 give
                // X_12.
                this.rom_info = "${RomUtils.getRomInfo().name}_${RomUtils.getRomInfo().version}"
                this.user_email = binding.etEmail.text.toString()
                this.android_versoin = Build.VERSION.RELEASE
                this.error_code = errorCode.toString()
                this.error_info = errorInfo
                this.vmos_assistant_version = "3.2.2"
                this.wifi_connected = NetworkUtils.isWifiConnected()
                this.developer_open = checkDeveloperSettingIsOpen()
                this.wireless_debugging_open = checkWDIsOpen()
            }

            // The result is matched below as either Success or Failure.
            val resp = SimpleHttpClient.transformResp {
                SimpleHttpClient.apiService.activationFailFeedback(params)
            }

            withContext(Dispatchers.Main) {
                when (resp) {
                    is HttpApiResult.Success -> {
                        dismiss()
                        ToastUtils.showShort("提交成功")
                    }

                    is HttpApiResult.Failure -> {
                        // The typed address stays in place, so the user can retry with one tap.
                        changeUiState(toCommitting = false)
                        ToastUtils.showShort("提交失败")
                    }
                }
            }
        }
    }
}
