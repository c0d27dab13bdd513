/*
 * Drives the program through its two channels, built from XStream map XML.
 * merchantSignatureChannel signs payment parameters, or checks a given merchantSig.
 * createEnquiryChannel records an enquiry through the ExorDatabase stub and replies with its
 * ce_doc_id. Enquiries are then read back from the stub's static ENQUIRIES map in this JVM.
 */
package com.calbeno.integration.pmgt.exor_create_enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.integration.MessageChannel;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;

import com.calbeno.integration.pmgt.hmac.MerchantSignatureGenerator;

import exor.ExorDatabase;

/**
 * Each request goes through MainClass.main, as the program is started, and the reply is the last line it prints; a
 * request that follows another goes to the same context, as MainClass.main sends it.
 */
public class MainClassTest {

	private static final String SIGNATURE = "UXsW71TxnbrWczEpFEJhlvcIO0ArfvdmTVJm3igdS3g=";

	// the signature above is computed outside the code, on
	// merchantAccount:paymentAmount:resURL:shopperReference:TestMerchant:1995:http\://shop.example/return:a\\b
	private static final String KEY = "00112233445566778899AABBCCDDEEFF";

	/**
	 * The signed string in the comment above holds only four keys, so the empty shopperEmail and
	 * the bracketed skinCode placeholder must not be signed. The ':' and '\' in values are escaped
	 * with a backslash.
	 */
	private static final String PARAMS = entry("merchantAccount", "TestMerchant") + entry("paymentAmount", "1995")
			+ entry("resURL", "http://shop.example/return") + entry("shopperReference", "a\\b")
			+ entry("shopperEmail", "") + entry("skinCode", "[skinCode]");

	private static final String SIGNED_PARAMS = entry("hmacKey", KEY) + PARAMS;

	/**
	 * Values go into the XML unescaped, so a value holding '<' or '&' would alter the map.
	 */
	static String entry(String key, String value) {
		return "<entry><string>" + key + "</string><string>" + value + "</string></entry>";
	}

	static String runMain(String channel, String entries) throws Exception {
		Path request = Files.createTempFile("request", ".xml");
		Files.write(request, ("<map>" + entries + "</map>").getBytes(StandardCharsets.UTF_8));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 with autoflush, to match the decoding below. The finally
		// block restores System.out and deletes the file even when main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MainClass.main(new String[] { channel, request.toString() });
		} finally {
			System.setOut(out);
			Files.delete(request);
		}
		// split drops trailing empty strings, so a final line break still leaves the reply as the
		// last element.
		String[] lines = printed.toString("UTF-8").split("\\R");
		return lines[lines.length - 1];
	}

	/**
	 * Sends straight into an open context and waits for its reply, so any state its beans keep
	 * carries from one call to the next.
	 */
	static String send(ClassPathXmlApplicationContext context, String channel, String entries) {
		return (String) new MessagingTemplate().sendAndReceive(context.getBean(channel, MessageChannel.class),
				MessageBuilder.withPayload("<map>" + entries + "</map>").build()).getPayload();
	}

	// the enquiry that the stand-in database recorded under the ce_doc_id of the reply
	static Map<String, String> enquiry(String reply) {
		// matches() needs the whole reply to be this one element; for example, <string>ce_doc_id =
		// 7</string> gives key 7.
		Matcher docId = Pattern.compile("<string>ce_doc_id = (\\d+)</string>").matcher(reply);
		assertTrue(reply, docId.matches());
		return ExorDatabase.ENQUIRIES.get(Integer.valueOf(docId.group(1)));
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
		// The apostrophe, comma and parentheses must survive the SQL quoting, and the bracketed
		// CE_X placeholder must reach the database as no value.
		String reply = runMain("createEnquiryChannel", entry("CE_CAT", "HW") + entry("CE_SURNAME", "O'Brien")
				+ entry("CE_EMAIL", "pat@example.com") + entry("CE_DESCRIPTION", "Pothole, 30cm (deep)")
				+ entry("CE_INCIDENT_DATETIME", "12-DEC-26 14:30") + entry("CE_X", "[CE_X]"));

		Map<String, String> enquiry = enquiry(reply);
		assertEquals("HW", enquiry.get("ce_cat"));
		assertEquals("O'Brien", enquiry.get("ce_surname"));
		assertEquals("pat@example.com", enquiry.get("ce_email"));
		assertEquals("Pothole, 30cm (deep)", enquiry.get("ce_description"));
		// Only checks that the quoted literal appears in the stored text, not the whole
		// expression.
		assertTrue(enquiry.get("ce_incident_datetime"), enquiry.get("ce_incident_datetime").contains("'12-DEC-26 14:30'"));
		assertNull(enquiry.get("ce_x"));
	}

	@Test
	public void noValueIsLeftFromAnEarlierMessage() throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("integration-context.xml");
		try {
			context.getBean(MerchantSignatureGenerator.class).setHmacKey(KEY);
			// The first message carries a different hmacKey. The second has none and must be
			// signed with the bean's own key, not the one just seen.
			send(context, "merchantSignatureChannel", entry("hmacKey", "FFEEDDCCBBAA99887766554433221100") + PARAMS);
			assertEquals("<string>" + SIGNATURE + "</string>", send(context, "merchantSignatureChannel", PARAMS));

			// Likewise, the street of the first enquiry must not reappear in the second.
			send(context, "createEnquiryChannel", entry("CE_CAT", "HW") + entry("CE_STREET", "High Street"));
			assertNull(enquiry(send(context, "createEnquiryChannel", entry("CE_CAT", "HW"))).get("ce_street"));
		} finally {
			context.close();
		}
	}

}
