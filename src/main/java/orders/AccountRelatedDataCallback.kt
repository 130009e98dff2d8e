/*
 * Receives account data updates; onError defaults to ignoring failures.
 */
package orders

interface AccountRelatedDataCallback {
    fun onError(reason: String) {
    }

    fun onData(data: AccountRelatedData)
}
