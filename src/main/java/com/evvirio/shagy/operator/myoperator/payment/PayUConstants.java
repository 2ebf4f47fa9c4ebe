/*
 * Constants for a PayU gateway: production endpoint URLs, the currency code and hash algorithm
 * names given as strings.
 */
package com.evvirio.shagy.operator.myoperator.payment;

public class PayUConstants {

    public static final int IS_TEST = 0;

    public static final String PAYMENTS_PRD_URL_INIT="https://checkout.payulatam.com/ppp-web-gateway-payu/app/v2";
    public static final String PAYMENTS_PRD_URL="https://gateway.payulatam.com/ppp-web-gateway/";

    /**
     * An ISO 4217 currency code, the Colombian peso.
     */
    public static final String CURRENCY="COP";

    public static final String ALGORITHM_SHA = "sha";
    public static final String ALGORITHM_SHA_256 = "sha256";
    public static final String ALGORITHM_MD5 = "md5";
}
