/*
 * Keeps shared settings for a Retrofit ad-id service and stores the id map it returns. ApiConfig
 * is one instance whose context and package name are set by attach and start; ApiCallback writes a
 * response body into adIds and reports the outcome to an AdLoader.
 */
package adapi

import adloader.AdLoader
import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

class ApiConfig private constructor() {
    /**
     * These lateinit fields throw if read before attach, start or an assignment sets them.
     */
    lateinit var context: Context
    lateinit var packageName: String
    lateinit var baseUrl: String
    val gson = Gson()
    var apiService: ApiService? = null
    /**
     * Empty until a response with a body replaces it.
     */
    var adIds: Map<String, String> = emptyMap()

    fun attach(activity: Activity) {
        context = activity.applicationContext
    }

    fun start(activity: Activity) {
        packageName = activity.packageName
    }

    companion object {
        var appId = ""
        private val instance = ApiConfig()

        fun getInstance() = instance
    }
}

interface ApiService {
    @GET("getidv2/{query}")
    fun getIdV2(@Path("query") query: String): Call<Map<String, String>>
}

class ApiCallback(private val apiConfig: ApiConfig, private val adLoader: AdLoader) : Callback<Map<String, String>> {
    override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
        // A null body leaves the previous ids in place while the result is still reported.
        response.body()?.let { apiConfig.adIds = it }
        adLoader.onResult(response.isSuccessful, response.message())
    }

    /**
     * Network or conversion failures are reported as unsuccessful, with the throwable's text as
     * the message.
     */
    override fun onFailure(call: Call<Map<String, String>>, t: Throwable) = adLoader.onResult(false, "$t")
}
