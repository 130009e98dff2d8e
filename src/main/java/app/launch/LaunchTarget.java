/*
 * Decides once, at construction, whether an allocation screen can be launched and for which
 * account. A target exists only when user storage exists, the client is busy, the build is not a
 * debug build, server events are neither pending nor failed, and the allocation account has
 * sub-accounts. The intent then depends on feature flags and the build type. When no branch
 * applies, intent and account stay null and both ids stay 0, which hasIntent reports to callers.
 */
package app.launch;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.content.Intent;

import atws.shared.app.BaseClient;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.ConnectionController;

import app.navigation.NavigationHub;

import resources.DrawableIds;
import resources.StringIds;

import utils.FeaturesHelper;

public class LaunchTarget {

	public final Account account;
	public final int mode;
	public final int flag;
	public final Intent intent;

	public LaunchTarget(Context ctx) {
		final FeaturesHelper featuresHelper = FeaturesHelper.getInstance();

		Intent intent = null;
		int mode = 0;
		int flag = 0;
		Account account = null;

		if (UserPersistentStorage.getInstance() != null && BaseClient.getInstance().isBusy() && !ConnectionController.isDebugBuild() && !ConnectionController.getInstance().getServerEventsInstance().isPending()
				&& !ConnectionController.getInstance().getServerEventsInstance().isFailed()) {
			// A target is only offered for an account that has allocations
			final Account allocationAccount = ConnectionController.getInstance().getAllocationDataHolder().getAccount();
			if (allocationAccount != null && allocationAccount.hasSubAccounts()) {
				// Non-impact builds, and impact builds for global traders, use the regular
				// allocation intent; other impact builds fall through to the impact-specific one.
				if (featuresHelper.isAllocationLaunchEnabled() && (!AllowedFeatures.isImpactBuild() || AllowedFeatures.isGlobalTrader())) {
					intent = NavigationHub.getLaunchIntents().allocationIntent(ctx);
					mode = StringIds.allocation_title;
					flag = DrawableIds.allocation_icon;
					account = allocationAccount;
				} else if (featuresHelper.isImpactAllocationLaunchEnabled() && AllowedFeatures.isImpactBuild()) {
					intent = NavigationHub.getLaunchIntents().impactAllocationIntent(ctx);
					mode = StringIds.allocation_title;
					flag = DrawableIds.allocation_icon;
					account = allocationAccount;
				}
			}
		}
		// The fields are final, so values are gathered in locals and assigned exactly once here.
		this.intent = intent;
		this.mode = mode;
		this.flag = flag;
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public int getMode() {
		return mode;
	}

	public int getFlag() {
		return flag;
	}

	public Intent getIntent() {
		return intent;
	}

	public boolean hasIntent() {
		return intent != null;
	}

}
