/*
 * Pairs the data keys a subscriber wants with its callback.
 */
package orders

data class AccountRelatedDataListener(
    val keys: Set<String>,
    val processor: AccountRelatedDataCallback)
