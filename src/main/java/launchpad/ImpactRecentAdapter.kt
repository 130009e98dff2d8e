package launchpad

import atws.activity.tradelaunchpad.RecentTradeLaunchpadAdapter

/** The recent records list of the impact launchpad sheet is the launchpad's recent adapter (logos, last price, change). */
typealias ImpactRecentAdapter = RecentTradeLaunchpadAdapter
