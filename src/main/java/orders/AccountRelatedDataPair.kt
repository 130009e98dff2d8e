package orders

import com.google.gson.annotations.SerializedName

/** One value of the account related data reply; Gson fills it from "key" and "value". */
data class AccountRelatedDataPair(
    @SerializedName("key")
    val key: String,
    @SerializedName("value")
    val value: String?
)
