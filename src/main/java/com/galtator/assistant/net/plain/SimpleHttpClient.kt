package com.galtator.assistant.net.plain

import com.galtator.assistant.R
import com.galtator.assistant.bean.ActivationFailFeedbackParams
import com.galtator.assistant.bean.UpdateApkInfoRespData
import com.galtator.assistant.global.App
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

object SimpleHttpClient {

    interface ApiService {
        @GET("app/update")
        fun getUpdateApkVersionInfo(): Call<UpdateApkInfoRespData>

        @POST("activation/feedback")
        fun activationFailFeedback(@Body params: ActivationFailFeedbackParams): Call<Unit>
    }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(App.instance.getString(R.string.base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Runs the call on the calling thread: a 2xx reply is a Success with its body, anything else
     * (an error status, no server, a body that can't be read) is a Failure with its message.
     */
    fun <T> transformResp(call: () -> Call<T>): HttpApiResult<T> {
        return try {
            val resp = call().execute()
            if (resp.isSuccessful) HttpApiResult.Success(resp.body())
            else HttpApiResult.Failure("${resp.code()} ${resp.message()}")
        } catch (e: Exception) {
            HttpApiResult.Failure(e.message ?: e.toString())
        }
    }
}
