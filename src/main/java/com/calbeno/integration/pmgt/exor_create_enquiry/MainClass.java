/*
 * Turns an incoming XML map of enquiry fields into a call of the Oracle procedure
 * PEM.create_enquiry and replies with the first DBMS_OUTPUT line the call leaves. transform
 * deserializes the payload with the injected XStreamTransformer into a HashMap, runs returnString
 * on a clone of this bean, and serializes the resulting string back to XML with the request
 * headers copied. returnString copies known keys into fields, builds an anonymous PL/SQL block
 * from them, runs it over JDBC with DBMS_OUTPUT enabled and reads the buffered lines back. main is
 * a command-line driver that pushes a file's text through a channel of the Spring context.
 */
package com.calbeno.integration.pmgt.exor_create_enquiry;

import com.calbeno.integration.pmgt.cs.xstream.XStreamTransformer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.integration.Message;
import org.springframework.integration.MessageChannel;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;

public class MainClass implements Cloneable {

	/**
	 * Must be injected through the setter before transform is called; clones share this same
	 * instance.
	 */
	private XStreamTransformer xStreamTransformer;

	/**
	 * Filled by returnString from the map keys of the same name. A field not set there keeps the
	 * value it had on the bean that was cloned, and a null field reaches the query as ''.
	 */
	private String CE_CAT;
	private String CE_SOURCE;
	private String CE_DOC_OUTCOME;
	private String CE_CLASS;
	private String CE_FORENAME;
	private String CE_SURNAME;
	private String CE_CONTACT_TYPE;
	private String CE_POSTCODE;
	private String CE_STREET;
	private String CE_HCT_MOBILE_PHONE;
	private String CE_EMAIL;
	private String CE_LOCATION;
	private String CE_DESCRIPTION;
	private String CE_ENQUIRY_TYPE;
	private String CE_STATUS_CODE;
	private String CE_INCIDENT_DATETIME;
	private String CE_X;
	private String CE_Y;
	private String CE_DOC_REFERENCE;
	private String CE_COMPL_USER_TYPE;
	private String CE_RESP_OF;

	/**
	 * args[0] names a MessageChannel bean in integration-context.xml, and args[1] is a path to a
	 * UTF-8 file whose text is sent as the payload. The call blocks until a reply arrives and then
	 * prints its payload.
	 */
	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("integration-context.xml");
		String request = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		Message<?> reply = new MessagingTemplate().sendAndReceive(context.getBean(args[0], MessageChannel.class),
				MessageBuilder.withPayload(request).build());
		System.out.println(reply.getPayload());
		context.close();
	}

	public Message<String> transform(Message<String> message) throws Exception {

		// The XML must deserialize to a HashMap of strings or the cast fails; returnString changes
		// this map.
		HashMap<String, String> inputParams = (HashMap<String, String>) xStreamTransformer
				.getObject(message.getPayload());
		// each message is read into its own copy of this bean, so no values are left from, or shared with, another message
		String token = ((MainClass) clone()).returnString(inputParams);

		// The plain string result is serialized by XStream, so the reply payload is that text
		// wrapped in XStream's element for a String.
		Object xml = xStreamTransformer.getXML(token);

		return MessageBuilder.withPayload(xml.toString()).copyHeaders(message.getHeaders()).build();
	}

	// Escapes a value for use inside a single-quoted SQL string literal; a missing value becomes '', which Oracle reads as NULL
	private static String sqlLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	public String returnString(Map<String, String> inputParams) {

		Boolean valid = false;
		Iterator<String> iterator = inputParams.keySet().iterator();
		System.out.println("iterator");
		while (iterator.hasNext()) {
			String key = iterator.next();

			// Empty values and placeholders of the form [KEY], e.g. CE_EMAIL mapped to
			// "[CE_EMAIL]", are dropped from the map and leave their field untouched. Keys not
			// matched below stay in the map and are ignored.
			if (inputParams.get(key).equals("") || inputParams.get(key).equals("[" + key + "]")) {

				iterator.remove();
			} else if (key.equals("CE_CAT"))

			{
				this.CE_CAT = inputParams.get(key);

			} else if (key.equals("CE_SOURCE")) {
				this.CE_SOURCE = inputParams.get(key);
			} else if (key.equals("CE_DOC_OUTCOME")) {
				this.CE_DOC_OUTCOME = inputParams.get(key);
			} else if (key.equals("CE_CLASS")) {
				this.CE_CLASS = inputParams.get(key);
			} else if (key.equals("CE_FORENAME")) {
				this.CE_FORENAME = inputParams.get(key);
			} else if (key.equals("CE_SURNAME")) {
				this.CE_SURNAME = inputParams.get(key);
			} else if (key.equals("CE_CONTACT_TYPE")) {
				this.CE_CONTACT_TYPE = inputParams.get(key);
			} else if (key.equals("CE_POSTCODE")) {
				this.CE_POSTCODE = inputParams.get(key);
			} else if (key.equals("CE_STREET")) {
				this.CE_STREET = inputParams.get(key);
			} else if (key.equals("CE_HCT_MOBILE_PHONE")) {
				this.CE_HCT_MOBILE_PHONE = inputParams.get(key);
			} else if (key.equals("CE_LOCATION")) {
				this.CE_LOCATION = inputParams.get(key);
			} else if (key.equals("CE_DESCRIPTION")) {
				this.CE_DESCRIPTION = inputParams.get(key);
			} else if (key.equals("CE_ENQUIRY_TYPE")) {
				this.CE_ENQUIRY_TYPE = inputParams.get(key);
			} else if (key.equals("CE_STATUS_CODE")) {
				this.CE_STATUS_CODE = inputParams.get(key);
			} else if (key.equals("CE_EMAIL")) {
				this.CE_EMAIL = inputParams.get(key);
			} else if (key.equals("CE_INCIDENT_DATETIME")) {
				this.CE_INCIDENT_DATETIME = inputParams.get(key);
			} else if (key.equals("CE_X")) {
				this.CE_X = inputParams.get(key);
			} else if (key.equals("CE_Y")) {
				this.CE_Y = inputParams.get(key);
			} else if (key.equals("CE_DOC_REFERENCE")) {
				this.CE_DOC_REFERENCE = inputParams.get(key);
			} else if (key.equals("CE_COMPL_USER_TYPE")) {
				this.CE_COMPL_USER_TYPE = inputParams.get(key);
			} else if (key.equals("CE_RESP_OF")) {
				this.CE_RESP_OF = inputParams.get(key);

				valid = true;
				// The CE_RESP_OF entry is also removed from the caller's map once stored.
				iterator.remove();
			}
		}

		// Every value is placed inside a single-quoted literal through sqlLiteral, e.g. it's
		// becomes 'it''s'. The incident time is parsed with the mask DD-MON-YY HH24:MI. When that
		// field is missing, TO_DATE('') yields NULL, so NVL falls back to sysdate. The three OUT
		// values land in local variables, and only ce_doc_id is printed to DBMS_OUTPUT, which is
		// how the result reaches Java.
		String query = "DECLARE " + "l_error_value NUMBER; " + "l_error_product VARCHAR(10); "
				+ "l_ce_doc_id  NUMBER; " + "BEGIN " + "PEM.create_enquiry(ce_cat => '" + sqlLiteral(CE_CAT) + "'" + ",ce_class => '"
				+ sqlLiteral(CE_CLASS) + "'" + ",ce_forename => '" + sqlLiteral(CE_FORENAME) + "'" + ",ce_surname => '" + sqlLiteral(CE_SURNAME) + "'"
				+ ",ce_contact_type => '" + sqlLiteral(CE_CONTACT_TYPE) + "'" + ",ce_postcode => '" + sqlLiteral(CE_POSTCODE) + "'"
				+ ",ce_street => '" + sqlLiteral(CE_STREET) + "'" + ",CE_HCT_MOBILE_PHONE => '" + sqlLiteral(CE_HCT_MOBILE_PHONE) + "'"
				+ ",ce_email => '" + sqlLiteral(CE_EMAIL) + "'"

				+ ",ce_location => '" + sqlLiteral(CE_LOCATION) + "'" + ",ce_description => '" + sqlLiteral(CE_DESCRIPTION) + "'"

				+ ",ce_enquiry_type => '" + sqlLiteral(CE_ENQUIRY_TYPE) + "'" + ",ce_source => '" + sqlLiteral(CE_SOURCE) + "'"

				+ ",ce_incident_datetime =>  NVL(TO_DATE('" + sqlLiteral(CE_INCIDENT_DATETIME) + "', 'DD-MON-YY HH24:MI'), sysdate)" + ",ce_x => '" + sqlLiteral(CE_X) + "'"
				+ ",ce_y => '" + sqlLiteral(CE_Y) + "'" + ",ce_doc_reference => '" + sqlLiteral(CE_DOC_REFERENCE) + "'" + ",ce_resp_of => '"
				+ sqlLiteral(CE_RESP_OF) + "'"

				+ ",ce_compl_user_type => '" + sqlLiteral(CE_COMPL_USER_TYPE) + "'" + ",ce_doc_outcome => '" + sqlLiteral(CE_DOC_OUTCOME)
				+ "'"

				// OUT PARAMETER

				+ ",error_value => l_error_value" + ",error_product => l_error_product" + ",ce_doc_id => l_ce_doc_id);"

				+ "dbms_output.put_line('ce_doc_id = '||l_ce_doc_id);" + "END;";

		String[] arrayResult = null;
		System.out.println(CE_X);
		System.out.println(query);

		// Applies to every later DriverManager connection in the JVM: a login taking more than 5
		// seconds fails with SQLException.
		DriverManager.setLoginTimeout(5);
		System.out.println("execute query");
		// Connection URL, user and password come from the system properties exor.url, exor.user
		// and exor.password, with built-in defaults when unset.
		String url = System.getProperty("exor.url", "jdbc:oracle:thin:@localhost:1521:enfdsbx");

		try (Connection c = DriverManager.getConnection(url, System.getProperty("exor.user", "<DB_USER>"),
				System.getProperty("exor.password", "<DB_PASSWORD>"));
				Statement s = c.createStatement()) {
			try {
				// DBMS_OUTPUT buffers put_line text per session only while enabled, so this must
				// run on the same connection before the block.
				s.executeUpdate("begin dbms_output.enable(); end;");

				s.executeUpdate(query);

				// Execute in SQL: declare num integer := 1000; begin
				// dbms_output.get_lines(:some_array, num); end;
				try (CallableStatement call = c.prepareCall("declare " + "  num integer := 1000;" + "begin "
						+ "  dbms_output.get_lines(?, num);" + "end;")) {
					// The call reads up to 1000 buffered lines into the Oracle collection type
					// DBMSOUTPUT_LINESARRAY, which must be named for the OUT array parameter.
					call.registerOutParameter(1, Types.ARRAY, "DBMSOUTPUT_LINESARRAY");

					call.execute();

					Array array = null;
					try {
						array = call.getArray(1);
						// Every line is echoed to the console; the array is then fetched again as
						// the result.
						Stream.of((Object[]) array.getArray()).forEach(System.out::println);
						arrayResult = (String[]) array.getArray();
					} finally {
						if (array != null) {
							System.out.println("");
						}
					}
				}
			} finally {
				// Runs even when the block fails, so the buffer is switched off before the
				// statement and connection close.
				s.executeUpdate("begin dbms_output.disable(); end;");
			}
		} catch (SQLException e) {
			// Any SQL failure, including a login timeout, reaches the caller unchecked, after the
			// statement and connection are closed.
			throw new IllegalStateException("The Exor database call failed", e);
		}

		// The first buffered line is returned; when the procedure prints nothing itself, this is
		// the text ce_doc_id = followed by the new id.
		return arrayResult[0];

	}

	/**
	 * The setter is the injection point for the transformer used by transform.
	 */
	public XStreamTransformer getxStreamTransformer() {
		return xStreamTransformer;
	}

	public void setxStreamTransformer(XStreamTransformer xStreamTransformer) {
		this.xStreamTransformer = xStreamTransformer;
	}

	/**
	 * Values set on the configured bean through these setters are copied into every clone, so they
	 * act as defaults for keys the message omits or drops.
	 */
	public String getCE_CAT() {
		return CE_CAT;
	}

	public void setCE_CAT(String cE_CAT) {
		CE_CAT = cE_CAT;
	}

	public String getCE_SOURCE() {
		return CE_SOURCE;
	}

	public void setCE_SOURCE(String cE_SOURCE) {
		CE_SOURCE = cE_SOURCE;
	}

	public String getCE_DOC_OUTCOME() {
		return CE_DOC_OUTCOME;
	}

	public void setCE_DOC_OUTCOME(String cE_DOC_OUTCOME) {
		CE_DOC_OUTCOME = cE_DOC_OUTCOME;
	}

	public String getCE_CLASS() {
		return CE_CLASS;
	}

	public void setCE_CLASS(String cE_CLASS) {
		CE_CLASS = cE_CLASS;
	}

	public String getCE_FORENAME() {
		return CE_FORENAME;
	}

	public void setCE_FORENAME(String cE_FORENAME) {
		CE_FORENAME = cE_FORENAME;
	}

	public String getCE_SURNAME() {
		return CE_SURNAME;
	}

	public void setCE_SURNAME(String cE_SURNAME) {
		CE_SURNAME = cE_SURNAME;
	}

	public String getCE_CONTACT_TYPE() {
		return CE_CONTACT_TYPE;
	}

	public void setCE_CONTACT_TYPE(String cE_CONTACT_TYPE) {
		CE_CONTACT_TYPE = cE_CONTACT_TYPE;
	}

	public String getCE_POSTCODE() {
		return CE_POSTCODE;
	}

	public void setCE_POSTCODE(String cE_POSTCODE) {
		CE_POSTCODE = cE_POSTCODE;
	}

	public String getCE_STREET() {
		return CE_STREET;
	}

	public void setCE_STREET(String cE_STREET) {
		CE_STREET = cE_STREET;
	}

	public String getCE_HCT_MOBILE_PHONE() {
		return CE_HCT_MOBILE_PHONE;
	}

	public void setCE_HCT_MOBILE_PHONE(String cE_HCT_MOBILE_PHONE) {
		CE_HCT_MOBILE_PHONE = cE_HCT_MOBILE_PHONE;
	}

	public String getCE_EMAIL() {
		return CE_EMAIL;
	}

	public void setCE_EMAIL(String cE_EMAIL) {
		CE_EMAIL = cE_EMAIL;
	}

	public String getCE_LOCATION() {
		return CE_LOCATION;
	}

	public void setCE_LOCATION(String cE_LOCATION) {
		CE_LOCATION = cE_LOCATION;
	}

	public String getCE_DESCRIPTION() {
		return CE_DESCRIPTION;
	}

	public void setCE_DESCRIPTION(String cE_DESCRIPTION) {
		CE_DESCRIPTION = cE_DESCRIPTION;
	}

	public String getCE_ENQUIRY_TYPE() {
		return CE_ENQUIRY_TYPE;
	}

	public void setCE_ENQUIRY_TYPE(String cE_ENQUIRY_TYPE) {
		CE_ENQUIRY_TYPE = cE_ENQUIRY_TYPE;
	}

	public String getCE_STATUS_CODE() {
		return CE_STATUS_CODE;
	}

	public void setCE_STATUS_CODE(String cE_STATUS_CODE) {
		CE_STATUS_CODE = cE_STATUS_CODE;
	}

	public String getCE_INCIDENT_DATETIME() {
		return CE_INCIDENT_DATETIME;
	}

	public void setCE_INCIDENT_DATETIME(String cE_INCIDENT_DATETIME) {
		CE_INCIDENT_DATETIME = cE_INCIDENT_DATETIME;
	}

	public String getCE_X() {
		return CE_X;
	}

	public void setCE_X(String cE_X) {
		CE_X = cE_X;
	}

	public String getCE_Y() {
		return CE_Y;
	}

	public void setCE_Y(String cE_Y) {
		CE_Y = cE_Y;
	}

	public String getCE_DOC_REFERENCE() {
		return CE_DOC_REFERENCE;
	}

	public void setCE_DOC_REFERENCE(String cE_DOC_REFERENCE) {
		CE_DOC_REFERENCE = cE_DOC_REFERENCE;
	}

	public String getCE_COMPL_USER_TYPE() {
		return CE_COMPL_USER_TYPE;
	}

	public void setCE_COMPL_USER_TYPE(String cE_COMPL_USER_TYPE) {
		CE_COMPL_USER_TYPE = cE_COMPL_USER_TYPE;
	}

	public String getCE_RESP_OF() {
		return CE_RESP_OF;
	}

	public void setCE_RESP_OF(String cE_RESP_OF) {
		CE_RESP_OF = cE_RESP_OF;
	}

}
