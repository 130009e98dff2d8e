package utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives the app's in-process broadcasts (send) for the given actions while its lifecycle owner
 * is started. Delivery runs on the main thread; the context argument is null, the receivers here
 * need only the intent.
 */
class TwsLocalBroadcastObserver(
    private val actions: List<String>,
    private val onReceive: (Context?, Intent) -> Unit
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        active.add(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        active.remove(this)
    }

    fun deliver(intent: Intent) {
        if (intent.action in actions) {
            onReceive(null, intent)
        }
    }

    companion object {
        private val active = CopyOnWriteArrayList<TwsLocalBroadcastObserver>()

        /** Sends the action to the started observers that listen for it. */
        @JvmStatic
        fun send(action: String) {
            val intent = Intent(action)
            Handler(Looper.getMainLooper()).post {
                for (observer in active) {
                    observer.deliver(intent)
                }
            }
        }

        @JvmStatic
        fun sendLocalBroadcast(action: String) = send(action)
    }
}
