package com.calbeno.integration.pmgt.hmac;

import com.google.common.io.BaseEncoding;
import com.calbeno.integration.pmgt.cs.xstream.XStreamTransformer;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.integration.Message;
import org.springframework.integration.support.MessageBuilder;

/**
 * Spring Integration transformer that turns a map of request parameters into an HMAC-SHA256
 * signature, or checks a supplied signature against one.
 */
public class MerchantSignatureGenerator {
	private final String VALIDATION_KEY = "merchantSig";
	private final String HMAC_KEY = "hmacKey";

	private XStreamTransformer xStreamTransformer;

	private String hmacKeyVal;

	/* Merchant Signature Parameter Strings */
	private String resURL;
	private String shopperLocale;
	private String shopperEmail;
	private String shopperReference;
	private String merchantReturnData;
	private String merchantReference;
	private String merchantAccount;
	private String sessionValidity;
	private String shipBeforeDate;
	private String paymentAmount;
	private String currencyCode;
	private String skinCode;

	@SuppressWarnings({ "unchecked" })
	public Message<String> transform(Message<String> message) throws Exception {
		// The payload must deserialize to a HashMap of strings. Any other type fails this cast
		// with ClassCastException.
		HashMap<String, String> inputParams = (HashMap<String, String>) this.xStreamTransformer
				.getObject(message.getPayload());

		String hmacSignature = generateHmacKey(inputParams);

		Object xml = this.xStreamTransformer.getXML(hmacSignature);

		return MessageBuilder.withPayload(xml.toString()).copyHeaders(message.getHeaders()).build();
	}

	/**
	 * Generates the HMAC from parameters sent by the merchant based on any that are
	 * passed in the Map that is provided.
	 * 
	 * <br><br> Empty parameters are dropped, and all remaining parameters are
	 * escaped before being used in the HMAC calculation. If the Map contains a
	 * merchant signature, the generated HMAC is compared with it instead.
	 * 
	 * @param inputParams
	 *            A Map with key/value pairs of parameter/values
	 * @return An HMAC Generated from the input parameters, or empty string if error;
	 *         "true" or "false" for a validation request.
	 */
	public String generateHmacKey(Map<String, String> inputParams) {
		String signature = "";

		/*
		 * If this is a validation request, these values will be set
		 */
		Boolean validation = false;
		String validationSignature = "";

		/*
		 * The key of this request: the one it carries, else the one set on this bean
		 */
		String requestHmacKey = hmacKeyVal;

		/*
		 * For all keys, check to see if the value is empty or just the placeholder
		 * "[key]", which indicates this field was empty. If so, remove the parameter.
		 */
		for (Iterator<String> iterator = inputParams.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();

			if (inputParams.get(key).equals("") || inputParams.get(key).equals("[" + key + "]")) {
				// Removal goes through the iterator, so no ConcurrentModificationException occurs
				// and the caller's map is changed in place. An empty merchantSig or hmacKey is
				// dropped here, so it neither turns on validation nor replaces the key.
				iterator.remove();
			} else if (key.equals(VALIDATION_KEY)) {
				// Neither merchantSig nor hmacKey is part of the signed string, because both are
				// removed before it is built.
				validationSignature = inputParams.get(key);
				validation = true;
				iterator.remove();
			} else if (key.equals(HMAC_KEY)) {
				requestHmacKey = inputParams.get(key);
				iterator.remove();
			}
		}

		// Backslashes are escaped before colons. In the other order, the backslash added for a
		// colon would be doubled. For example, a:b\c becomes a\:b\\c.
		try {
			// TreeMap orders keys by case-sensitive String comparison, so "Z" sorts before "a".
			// For example, {skinCode=X1, currencyCode=EUR} signs as
			// "currencyCode:skinCode:EUR:X1".
			SortedMap<String, String> sortedPairs = new TreeMap<>(inputParams);

			// Escape "\\" and ":" in every value
			SortedMap<String, String> escapedPairs = sortedPairs.entrySet().stream()
					.collect(Collectors.toMap((e) -> e.getKey(), (e) -> e.getValue() == null ? ""
							: e.getValue().replace("\\", "\\\\").replace(":", "\\:"), (first, second) -> first, TreeMap::new));

			// All keys followed by all values, joined with ":"
			String signingString = Stream.concat(escapedPairs.keySet().stream(), escapedPairs.values().stream())
					.collect(Collectors.joining(":"));

			// The key must be an even number of uppercase hex digits. Otherwise decode throws
			// IllegalArgumentException, which is not caught here.
			byte[] binaryHmacKey = BaseEncoding.base16().decode(requestHmacKey);
			SecretKeySpec signingKey = new SecretKeySpec(binaryHmacKey, "HmacSHA256");

			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);

			byte[] binaryHmac = mac.doFinal(signingString.getBytes(Charset.forName("UTF8")));
			// The 32-byte HMAC-SHA256 result encodes to 44 Base64 characters.
			signature = Base64.getEncoder().encodeToString(binaryHmac);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		System.out.println("Signature = " + signature);
		// If an algorithm or key error occurred, the signature is still empty. Because a
		// merchantSig kept above is never empty, validation then returns "false". The comparison
		// is exact and case-sensitive.
		if (validation) {
			if (signature.equals(validationSignature)) {
				signature = "true";
			} else {
				signature = "false";
			}
		}

		/*
		 * If there is an error in this process, the signature will be empty.
		 * Otherwise, return the signature or the validation result.
		 */
		System.out.println("ReturnStr = " + signature);
		return signature;

	}

	public String getHmacKey() {
		return hmacKeyVal;
	}

	public void setHmacKey(String hmacKeyVal) {
		this.hmacKeyVal = hmacKeyVal;
	}

	public String getResURL() {
		return resURL;
	}

	public void setResURL(String resURL) {
		this.resURL = resURL;
	}

	public String getShopperLocale() {
		return shopperLocale;
	}

	public void setShopperLocale(String shopperLocale) {
		this.shopperLocale = shopperLocale;
	}

	public String getShopperEmail() {
		return shopperEmail;
	}

	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}

	public String getShopperReference() {
		return shopperReference;
	}

	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}

	public String getMerchantReturnData() {
		return merchantReturnData;
	}

	public void setMerchantReturnData(String merchantReturnData) {
		this.merchantReturnData = merchantReturnData;
	}

	public String getMerchantReference() {
		return merchantReference;
	}

	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public String getSessionValidity() {
		return sessionValidity;
	}

	public void setSessionValidity(String sessionValidity) {
		this.sessionValidity = sessionValidity;
	}

	public String getShipBeforeDate() {
		return shipBeforeDate;
	}

	public void setShipBeforeDate(String shipBeforeDate) {
		this.shipBeforeDate = shipBeforeDate;
	}

	public String getPaymentAmount() {
		return paymentAmount;
	}

	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getSkinCode() {
		return skinCode;
	}

	public void setSkinCode(String skinCode) {
		this.skinCode = skinCode;
	}

	public XStreamTransformer getxStreamTransformer() {
		return xStreamTransformer;
	}

	public void setxStreamTransformer(XStreamTransformer xStreamTransformer) {
		this.xStreamTransformer = xStreamTransformer;
	}
}
