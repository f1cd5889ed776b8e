/*
 * Serialized money value: the amount goes out as value_micros next to a currency code, boxed from
 * the primitive long argument.
 */
package models.client;

import com.google.gson.annotations.SerializedName;

public final class Price {

    @SerializedName("currency_code")
    private final String currencyCode;

    @SerializedName("value_micros")
    private final Long value;

    public Price(long value, String currencyCode) {
        this.value = value;
        this.currencyCode = currencyCode;
    }
}
