package com.galtator.system_api_client

import com.google.gson.reflect.TypeToken
import com.galtator.system_api_client.bean.CommonResp
import com.galtator.system_api_client.bean.ShellCmdSenderRespData

/**
 * Keeps the generic type so Gson can build CommonResp with its data.
 */
class ShellCmdSenderRespTypeToken : TypeToken<CommonResp<ShellCmdSenderRespData>>()
