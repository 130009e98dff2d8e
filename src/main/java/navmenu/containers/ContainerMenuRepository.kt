/*
 * Process-wide holder of the container list for the navigation menu. The first subscribe starts a
 * single discovery handshake request. Its callback parses the "containers" array into
 * DiscoverImageItem entries and posts them to a LiveData, which pushes them to every registered
 * observer. A failure posts an empty list, so observers can tell a finished load from one still
 * pending. Observers stay registered until unsubscribe is called.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import atws.shared.web.ImpactRemoteAPI
import org.json.JSONException
import org.json.JSONObject
import utils.JsonUtils
import utils.Logger2
import utils.ResultCallback

object ContainerMenuRepository {
    private val containers = MutableLiveData<List<DiscoverImageItem>>()
    /**
     * This flag is never reset, so the request runs once per process and later subscribers reuse
     * whatever was posted.
     */
    private var initialized = false

    @JvmStatic
    fun getContainers() = containers

    fun getCurrentContainers() = containers.value

    fun subscribe(context: Context, observer: Observer<List<DiscoverImageItem>>) {
        ensureLoaded(context)
        // observeForever delivers the current value immediately if one has already been posted, so
        // late subscribers are not left empty.
        containers.observeForever(observer)
    }

    fun unsubscribe(observer: Observer<List<DiscoverImageItem>>) {
        containers.removeObserver(observer)
    }

    private fun ensureLoaded(context: Context) {
        if (!initialized) {
            ImpactRemoteAPI.requestDiscoveryHandshake(context, ContainersCallback(context))
            initialized = true
        }
    }

    private class ContainersCallback(private val context: Context) : ResultCallback<JSONObject> {
        private val CONTAINERS_KEY = "containers"

        override fun onFailure(reason: String) {
            Logger2.warning("REST MenuItem's request is failed. Reason: $reason")
            // postValue hands the value to observers on the main thread.
            ContainerMenuRepository.getContainers().postValue(emptyList())
        }

        override fun onSuccess(result: JSONObject) = parseContainers(result).let {
            ContainerMenuRepository.getContainers().postValue(it)
        }

        private fun parseContainers(jsonObject: JSONObject): List<DiscoverImageItem> {
            val containers: MutableList<DiscoverImageItem>
            try {
                var jsonArray = jsonObject.getJSONArray(CONTAINERS_KEY)
                containers = ArrayList(jsonArray.length())
                for (jsonItem in JsonUtils.iterator(jsonArray)) {
                    try {
                        // A malformed entry is logged and skipped while the rest are kept. For
                        // example, with three entries where the second lacks display_name, the
                        // result is a list of two.
                        containers.add(DiscoverImageItem(context, jsonItem as JSONObject))
                    } catch (e: JSONException) {
                        Logger2.exception("A REST Menu item from incoming JSON is dropped.", e)
                    }
                }
            } catch (e: JSONException) {
                Logger2.exception("CONTAINER_ARRAY is missing from REST MenuItem's incoming JSON.", e)
                // A missing or non-array "containers" key yields an empty list, the same outcome
                // as a request failure.
                return emptyList()
            }
            return containers
        }
    }
}
