/*
 * A stand-in for the Exor Oracle database, for tests and tries on machines that have none. It is a java.sql.Driver for
 * jdbc:oracle:thin: URLs that does the little that MainClass.returnString asks of the database: dbms_output.enable and
 * disable, the PL/SQL block that calls PEM.create_enquiry and dbms_output.put_line, and dbms_output.get_lines. It is on
 * the test classpath only.
 */
package exor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExorDatabase implements Driver {

	/** The enquiries that PEM.create_enquiry recorded, by ce_doc_id, each with its named values. */
	public static final Map<Integer, Map<String, String>> ENQUIRIES = new ConcurrentHashMap<>();

	private static final AtomicInteger LAST_DOC_ID = new AtomicInteger();

	private static final Pattern CALL = Pattern.compile("(?i)(PEM\\.create_enquiry|dbms_output\\.put_line)\\s*\\(");

	private static final Pattern SWITCH_OUTPUT = Pattern
			.compile("(?is)\\s*begin\\s+dbms_output\\.(enable|disable)\\(\\);\\s*end;\\s*");

	private static final Pattern GET_LINES = Pattern.compile("(?i)dbms_output\\.get_lines\\(\\?,\\s*(\\w+)\\)");

	static {
		try {
			DriverManager.registerDriver(new ExorDatabase());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:oracle:thin:");
	}

	@Override
	public Connection connect(String url, Properties info) {
		if (!acceptsURL(url)) {
			return null;
		}
		AtomicReference<List<String>> output = new AtomicReference<>(); // the output buffer, null while disabled
		return proxy(Connection.class, (p, method, args) -> {
			if (method.getName().equals("createStatement")) {
				// Only executeUpdate runs SQL here; every other Statement call returns null, or
				// false for a boolean, where a JDBC statement would execute or answer it.
				return proxy(Statement.class,
						(s, m, a) -> m.getName().equals("executeUpdate") ? run((String) a[0], output) : null);
			} else if (method.getName().equals("prepareCall")) {
				String sql = (String) args[0];
				String[][] lines = new String[1][];
				return proxy(CallableStatement.class, (s, m, a) -> {
					if (m.getName().equals("execute")) {
						lines[0] = getLines(sql, output);
					} else if (m.getName().equals("getArray")) {
						return proxy(Array.class, (arr, am, aa) -> am.getName().equals("getArray") ? lines[0].clone() : null);
					}
					return null;
				});
			}
			return null;
		});
	}

	private static int run(String sql, AtomicReference<List<String>> output) {
		Matcher switched = SWITCH_OUTPUT.matcher(sql);
		if (switched.matches()) {
			output.set(switched.group(1).equalsIgnoreCase("enable") ? new ArrayList<>() : null);
			return 0;
		}
		Map<String, String> variables = new HashMap<>();
		Matcher call = CALL.matcher(sql);
		int from = 0;
		while (call.find(from)) {
			List<String> args = new ArrayList<>();
			from = splitArguments(sql, call.end(), args);
			if (call.group(1).equalsIgnoreCase("PEM.create_enquiry")) {
				Map<String, String> enquiry = new HashMap<>();
				for (String arg : args) {
					String[] named = arg.split("=>", 2);
					String value = value(named[1].trim(), null);
					enquiry.put(named[0].trim().toLowerCase(), value.isEmpty() ? null : value); // '' is NULL in Oracle
				}
				int docId = LAST_DOC_ID.incrementAndGet();
				ENQUIRIES.put(docId, enquiry);
				variables.put(enquiry.get("ce_doc_id").toLowerCase(), String.valueOf(docId));
			} else if (output.get() != null) {
				StringBuilder line = new StringBuilder();
				// Each part is read only as a quoted literal or a variable set by create_enquiry;
				// anything else prints as empty, where Oracle would evaluate the expression.
				for (String part : args.get(0).split("\\|\\|(?=(?:[^']*'[^']*')*[^']*$)")) {
					line.append(value(part.trim(), variables));
				}
				output.get().add(line.toString());
			}
		}
		return 0;
	}

	// a quoted literal's text; else, with variables, that variable's value, and without, the expression as written
	private static String value(String expression, Map<String, String> variables) {
		if (expression.startsWith("'") && expression.endsWith("'")) {
			return expression.substring(1, expression.length() - 1).replace("''", "'");
		}
		return variables == null ? expression : variables.getOrDefault(expression.toLowerCase(), "");
	}

	// adds the arguments of the call whose '(' ends before start, split at its top-level commas; returns the index after ')'
	private static int splitArguments(String sql, int start, List<String> args) {
		int depth = 0;
		boolean quoted = false;
		int argStart = start;
		for (int i = start; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && depth > 0) {
				depth--;
			} else if (!quoted && depth == 0 && (c == ',' || c == ')')) {
				args.add(sql.substring(argStart, i));
				argStart = i + 1;
				if (c == ')') {
					return i + 1;
				}
			}
		}
		throw new IllegalArgumentException("unclosed call in " + sql);
	}

	private static String[] getLines(String sql, AtomicReference<List<String>> output) {
		Matcher getLines = GET_LINES.matcher(sql);
		if (!getLines.find()) {
			throw new IllegalArgumentException("not a dbms_output.get_lines call: " + sql);
		}
		// The line count is taken only from a literal or a declared integer initializer, and the
		// number of lines read is never handed back, where Oracle returns it through the IN OUT
		// numlines.
		String num = getLines.group(1);
		if (!num.matches("\\d+")) {
			Matcher declared = Pattern.compile("(?i)\\b" + num + "\\s+integer\\s*:=\\s*(\\d+)").matcher(sql);
			num = declared.find() ? declared.group(1) : "0";
		}
		List<String> buffer = output.get() == null ? new ArrayList<>() : output.get();
		List<String> taken = buffer.subList(0, Math.min(Integer.parseInt(num), buffer.size()));
		String[] lines = taken.toArray(new String[0]);
		taken.clear();
		return lines;
	}

	interface Handler {
		Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Exception;
	}

	// a proxy of the interface that answers through the handler, and false where a boolean call gets no answer
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Handler handler) {
		InvocationHandler answer = (p, method, args) -> {
			Object result = handler.invoke(p, method, args);
			return result == null && method.getReturnType() == boolean.class ? false : result;
		};
		return (T) Proxy.newProxyInstance(ExorDatabase.class.getClassLoader(), new Class<?>[] { type }, answer);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger("exor");
	}
}
