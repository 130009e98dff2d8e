/*
 * Binds a view in a container to a link descriptor. It asks UarDataManager for links of the
 * descriptor's type. When they arrive, it reveals the view and attaches the click listener, but
 * only if the descriptor's link id is among them.
 */
package accessright

import android.view.View

import app.links.LinkItem
import app.links.LinksCallback

import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils

import links.LinksDescriptor

abstract class LinkButtonHelper {
    companion object {
        fun bindLinkButton(container: View, linkViewId: Int, linkDescriptor: LinksDescriptor, listener: View.OnClickListener) {
            // Shows the button when its link is available, hides it when the links request fails
            val button = container.requireViewById<View>(linkViewId)
            val linkType = linkDescriptor.linkType().linkType()
            val linkId = linkDescriptor.linkId()

            UarDataManager.requestLinks(linkType, object : LinksCallback {
                override fun deliver(linksMap: MutableMap<String, List<LinkItem>>) {
                    // If the map has no entry for this type, or the id is not in the list, nothing
                    // is changed, so the button keeps whatever visibility it already had.
                    linksMap[linkType]?.let { links ->
                        if (LinksUtils.containsLink(links, linkId)) {
                            // View changes are wrapped in runOnUiThreadOrPlatform because View
                            // properties are meant to be changed on the UI thread.
                            BaseUIUtil.runOnUiThreadOrPlatform {
                                button.visibility = View.VISIBLE
                                button.setOnClickListener(listener)
                            }
                        }
                    }
                }
                override fun onError(error: String) {
                    BaseUIUtil.runOnUiThreadOrPlatform {
                        button.visibility = View.GONE
                    }
                }
            })
        }
    }
}
