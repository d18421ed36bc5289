// Stand-ins for the hosts that this machine lacks, not the real services: the ADFS sign-in page
// (HTTPS, port 443), the corporate HTTP proxy (port 3128, PROXY_PORT in saml.properties) and AWS STS
// (HTTPS, port 8443, reached through the proxy). All on localhost, with the self-signed certificate
// of standins.p12 (names localhost and sts.amazonaws.com). Start from the project root:
// java stubs/StandIns.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

	private static final int STS_PORT = 8443;
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/standins.p12"), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		serve(sslContext, 443, "/adfs/", StandIns::adfs);
		serve(sslContext, STS_PORT, "/", StandIns::sts);
		ServerSocket proxy = new ServerSocket(3128, 50, InetAddress.getLoopbackAddress());
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client)).start();
		}
	}

	private static void serve(SSLContext sslContext, int port, String path, HttpHandler handler) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext(path, handler);
		server.start();
	}

	/**
	 * ADFS: a UserName and Password that match a line of users.txt get the page that posts the
	 * Base64 SAMLResponse on; anything else gets the sign-in form again.
	 */
	private static void adfs(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String page = "<form method=\"post\"><input name=\"UserName\"/><input name=\"Password\" type=\"password\"/></form>";
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
			String[] fields = line.split("\\s+");
			if (fields.length > 2 && fields[0].equals(form.get("UserName")) && fields[1].equals(form.get("Password"))) {
				StringBuilder roles = new StringBuilder();
				for (int i = 2; i < fields.length; i++) {
					roles.append("<AttributeValue>").append(fields[i]).append("</AttributeValue>");
				}
				// The assertion has no signature, Issuer or Subject, unlike one from real ADFS,
				// and real STS rejects an unsigned assertion; sts() here only looks for the role
				// text.
				String assertion = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
						+ "<AttributeStatement><Attribute Name=\"https://aws.amazon.com/SAML/Attributes/Role\">" + roles
						+ "</Attribute></AttributeStatement></Assertion></samlp:Response>";
				page = "<form method=\"post\" action=\"https://signin.aws.amazon.com/saml\"><input type=\"hidden\" name=\"SAMLResponse\" value=\""
						+ Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)) + "\"/></form>";
			}
		}
		answer(exchange, 200, "text/html", "<html><body>" + page + "</body></html>");
	}

	/**
	 * STS: AssumeRoleWithSAML answers fresh random credentials when the assertion lists exactly the
	 * role and provider pair asked for, in either order; else AccessDenied.
	 */
	private static void sts(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String assertion = new String(Base64.getMimeDecoder().decode(form.getOrDefault("SAMLAssertion", "")), StandardCharsets.UTF_8);
		String role = form.get("RoleArn");
		String provider = form.get("PrincipalArn");
		// DurationSeconds is ignored, so Expiration is always one hour ahead, whereas real STS
		// uses one hour only as the default.
		if ("AssumeRoleWithSAML".equals(form.get("Action")) && (assertion.contains("<AttributeValue>" + role + "," + provider + "</AttributeValue>")
				|| assertion.contains("<AttributeValue>" + provider + "," + role + "</AttributeValue>"))) {
			answer(exchange, 200, "text/xml", "<AssumeRoleWithSAMLResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleWithSAMLResult><Credentials>"
					+ "<AccessKeyId>" + String.format("ASIA%016X", random.nextLong()) + "</AccessKeyId>"
					+ "<SecretAccessKey>" + randomBase64(30) + "</SecretAccessKey>"
					+ "<SessionToken>" + randomBase64(120) + "</SessionToken>"
					+ "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
					+ "</Credentials></AssumeRoleWithSAMLResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></AssumeRoleWithSAMLResponse>");
		} else {
			answer(exchange, 403, "text/xml", "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>AccessDenied</Code>"
					+ "<Message>Not authorized to perform sts:AssumeRoleWithSAML</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
		}
	}

	/**
	 * The proxy: a CONNECT, to whatever host, is tunnelled to the STS stand-in.
	 */
	private static void tunnel(Socket client) {
		try (client) {
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int next = client.getInputStream().read();
				if (next < 0) {
					return;
				}
				head.append((char) next);
			}
			// Any request other than CONNECT is closed without a reply, where a real HTTP proxy
			// would forward it to its host.
			if (!head.toString().startsWith("CONNECT ")) {
				return;
			}
			try (Socket sts = new Socket(InetAddress.getLoopbackAddress(), STS_PORT)) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				new Thread(() -> copy(sts, client)).start();
				copy(client, sts);
			}
		} catch (IOException ignored) {
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String randomBase64(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
