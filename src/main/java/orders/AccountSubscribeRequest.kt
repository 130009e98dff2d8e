/*
 * Builds the "AP" messages that start or stop an account's data subscription. Both factories
 * prepare the request, set type "A", name the account and set the unsubscribe flag. Only the
 * subscribe request carries keys and a currency.
 */
package orders

import messages.BaseRequest
import app.tagging.FieldTags
import text.StringUtils

class AccountSubscribeRequest : BaseRequest("AP") {
    companion object SubscribeRequestFactory {
        fun createSubscribe(keySet: Set<String>, accountOrAllocId: String, currency: String?): AccountSubscribeRequest {
            val request = AccountSubscribeRequest()
            request.prepareRequest()
            request.addField(FieldTags.REQUEST_TYPE.withValue("A"))
            // Keys travel as one semicolon-joined string, e.g. {a, b} becomes "a;b", in the set's
            // iteration order.
            request.addField(FieldTags.KEYS.withValue(keySet.joinToString(";")))
            request.addField(FieldTags.ACCOUNT.withValue(accountOrAllocId))
            request.addField(FieldTags.UNSUBSCRIBE.withValue(false))
            // The currency field is left out when the currency is null or empty.
            if (StringUtils.isNotEmpty(currency)) {
                request.addField(FieldTags.CURRENCY.withValue(currency))
            }
            return request
        }

        fun createUnsubscribe(accountOrAllocId: String): AccountSubscribeRequest {
            val request = AccountSubscribeRequest()
            request.prepareRequest()
            request.addField(FieldTags.REQUEST_TYPE.withValue("A"))
            request.addField(FieldTags.ACCOUNT.withValue(accountOrAllocId))
            request.addField(FieldTags.UNSUBSCRIBE.withValue(true))
            return request
        }
    }
}
