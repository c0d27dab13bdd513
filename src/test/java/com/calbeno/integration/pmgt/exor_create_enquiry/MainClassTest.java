package com.calbeno.integration.pmgt.exor_create_enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import exor.ExorDatabase;

/**
 * Each request goes through MainClass.main, as the program is started, and the reply is the last line it prints.
 */
public class MainClassTest {

	private static final String SIGNATURE = "UXsW71TxnbrWczEpFEJhlvcIO0ArfvdmTVJm3igdS3g=";

	// the signature above is computed outside the code, on
	// merchantAccount:paymentAmount:resURL:shopperReference:TestMerchant:1995:http\://shop.example/return:a\\b
	private static final String SIGNED_PARAMS = entry("hmacKey", "00112233445566778899AABBCCDDEEFF")
			+ entry("merchantAccount", "TestMerchant") + entry("paymentAmount", "1995")
			+ entry("resURL", "http://shop.example/return") + entry("shopperReference", "a\\b")
			+ entry("shopperEmail", "") + entry("skinCode", "[skinCode]");

	static String entry(String key, String value) {
		return "<entry><string>" + key + "</string><string>" + value + "</string></entry>";
	}

	static String runMain(String channel, String entries) throws Exception {
		Path request = Files.createTempFile("request", ".xml");
		Files.write(request, ("<map>" + entries + "</map>").getBytes(StandardCharsets.UTF_8));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MainClass.main(new String[] { channel, request.toString() });
		} finally {
			System.setOut(out);
			Files.delete(request);
		}
		String[] lines = printed.toString("UTF-8").split("\\R");
		return lines[lines.length - 1];
	}

	@Test
	public void mainPrintsTheMerchantSignature() throws Exception {
		assertEquals("<string>" + SIGNATURE + "</string>", runMain("merchantSignatureChannel", SIGNED_PARAMS));
	}

	@Test
	public void merchantSignatureCheck() throws Exception {
		assertEquals("<string>true</string>",
				runMain("merchantSignatureChannel", SIGNED_PARAMS + entry("merchantSig", SIGNATURE)));
		assertEquals("<string>false</string>", runMain("merchantSignatureChannel",
				SIGNED_PARAMS + entry("merchantSig", "AAAA" + SIGNATURE.substring(4))));
	}

	@Test
	public void createEnquiryRepliesWithTheDocIdOfTheRecordedEnquiry() throws Exception {
		String reply = runMain("createEnquiryChannel", entry("CE_CAT", "HW") + entry("CE_SURNAME", "O'Brien")
				+ entry("CE_EMAIL", "pat@example.com") + entry("CE_DESCRIPTION", "Pothole, 30cm (deep)")
				+ entry("CE_X", "[CE_X]"));
		Matcher docId = Pattern.compile("<string>ce_doc_id = (\\d+)</string>").matcher(reply);
		assertTrue(reply, docId.matches());

		Map<String, String> enquiry = ExorDatabase.ENQUIRIES.get(Integer.valueOf(docId.group(1)));
		assertEquals("HW", enquiry.get("ce_cat"));
		assertEquals("O'Brien", enquiry.get("ce_surname"));
		assertEquals("pat@example.com", enquiry.get("ce_email"));
		assertEquals("Pothole, 30cm (deep)", enquiry.get("ce_description"));
		assertNotEquals("[CE_X]", enquiry.get("ce_x"));
	}

}
