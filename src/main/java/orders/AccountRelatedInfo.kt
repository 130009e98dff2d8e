/*
 * Gson-mapped reply saying whether the account is a cash account and listing its data key pairs.
 */
package orders

import com.google.gson.annotations.SerializedName

data class AccountRelatedInfo(
    @SerializedName("is_cash_acct")
    val isCashAccount: Boolean,
    @SerializedName("keys")
    val accountRelatedDataKeys: List<AccountRelatedDataPair>
)
