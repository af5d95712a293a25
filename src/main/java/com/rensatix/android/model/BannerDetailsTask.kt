package com.rensatix.android.model

import android.os.AsyncTask
import android.util.Log
import com.rensatix.android.AppConfig
import com.rensatix.android.util.AppUtils
import com.rensatix.android.util.HttpUtil
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

/**
 * Handle the call to get the number of ETA's from the server.
 *
 * @param listener The Listener class
 */
class BannerDetailsTask(private val listener: EtaListener) : AsyncTask<Void, Void, Int?>() {
    private val tag = "BannerDetails"
    /**
     * Only the first configured agency is queried. The id is fixed when the task is constructed.
     */
    private var agencyId: String = AppConfig.agencyIds[0].toString()

    private val queryParams: ArrayList<NameValuePair> = arrayListOf(
        BasicNameValuePair("agencyID", agencyId))

    /**
     * The actual async function that will do all the work.
     *
     * @param params Unused
     * @return numETA or null
     */
    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Int? {
        try {
            val apiEndpoint = AppUtils.buildApiUrl("agency", "numETA", queryParams)
            val reader = JSONObject(HttpUtil.fetchString(apiEndpoint))
            // A false success flag is only logged. numETA is still read and returned if the
            // response has it.
            if (!reader.getBoolean("success")) {
                Log.d(tag, "API call unsuccessful")
            }
            return reader.getInt("numETA")
        } catch (e: Exception) {
            Log.d(tag, "Attempted api call to bannerDetails with error: $e")
        }
        return null
    }

    /**
     * Handle the response returned from the server once we've finished the data fetch calls.
     *
     * @param result The ETA result
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Int?) {
        // AsyncTask runs this on the main thread, so listeners may touch views.
        if (result != null) {
            listener.onEta(result)
        } else {
            listener.onNoEta()
        }
    }

    /**
     * Receives the number of ETAs, or notice that none could be fetched.
     */
    interface EtaListener {
        fun onNoEta()
        fun onEta(eta: Int)
    }
}
