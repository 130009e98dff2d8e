/*
 * A subscription for the carbon offsets REST web app that binds the given account at construction
 * and supplies its own URL logic. That logic is built from the raw init data, accepts all
 * accounts, and treats the init data as valid when WebAppUtils accepts its init value.
 */
package app.carbon2

import account.Account
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import webapp.WebAppUtils
import melneno.RestWebAppType

class CarbonOffsetsWebApp(
    key: BaseSubscription.SubscriptionKey,
    params: WebAppParams?,
    account: Account?
) : RestWebAppSubscription(key, params) {

    init {
        setAccount(account)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return CarbonOffsetsUrlLogic(getRawInitData())
    }

    inner class CarbonOffsetsUrlLogic(params: WebAppParams?) : RestWebAppInitLogic(
        this@CarbonOffsetsWebApp,
        RestWebAppType.CARBON_OFFSETS,
        params
    ) {
        override fun isSelfContained() = true

        override fun allowsAllAccounts() = true

        override fun isInitDataValid() = WebAppUtils.isValid(this@CarbonOffsetsWebApp.getRawInitData()?.getInitValue())

        /**
         * Returns a fixed value instead of a parameter taken from the account.
         */
        override fun accountParam(account: Account) = "unsupported"
    }
}
