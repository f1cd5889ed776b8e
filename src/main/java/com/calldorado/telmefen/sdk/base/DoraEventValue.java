/*
 * Immutable pair of an event amount and a currency code. The amount arrives as a primitive long,
 * so getValue never returns null.
 */
package com.calldorado.telmefen.sdk.base;

public class DoraEventValue {


    private final Long value;


    private final String currencyCode;

    public DoraEventValue(long value, String currencyCode) {
        this.value = value;

        this.currencyCode = currencyCode;
    }

    public Long getValue() {
        return this.value;
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }
}
