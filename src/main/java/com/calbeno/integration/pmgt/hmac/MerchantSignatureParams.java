/*
 * Holds the merchant signature parameter names as string constants. The class is abstract and has
 * only static fields, so callers read the names without creating an instance.
 */
package com.calbeno.integration.pmgt.hmac;

public abstract class MerchantSignatureParams {
	public static final String RES_URL = "resURL";
	public static final String SHOPPER_LOCALE = "shopperLocale";
	public static final String SHOPPER_EMAIL = "shopperEmail";
	public static final String SHOPPER_REFERENCE = "shopperReference";
	public static final String MERCHANT_RETURN_DATA = "merchantReturnData";
	public static final String MERCHANT_REFERENCE = "merchantReference";
	public static final String MERCHANT_ACCOUNT = "merchantAccount";
	public static final String SESSION_VALIDITY = "sessionValidity";
	public static final String SHIP_BEFORE_DATE = "shipBeforeDate";
	public static final String PAYMENT_AMOUNT = "paymentAmount";
	/**
	 * Unlike the other constants, this name has no underscore between CURRENCY and CODE, so
	 * references must spell it CURRENCYCODE.
	 */
	public static final String CURRENCYCODE = "currencyCode";
	public static final String SKIN_CODE = "skinCode";
}
