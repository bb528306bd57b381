// Stand-in for the drone-client library's TxPowerComplianceCountries, written from the app's calls.
package com.raltatix.android.client.utils;

/** Countries whose radio rules set the link's transmit power; the constant's name is the stored code. */
public enum TxPowerComplianceCountries {
    US("United States"),
    CA("Canada"),
    AU("Australia"),
    GB("United Kingdom"),
    DE("Germany"),
    FR("France"),
    IT("Italy"),
    ES("Spain"),
    NL("Netherlands");

    private final String prettyName;

    TxPowerComplianceCountries(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }
}
