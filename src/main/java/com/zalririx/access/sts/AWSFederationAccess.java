/*
 * Turns a user's directory sign-in into temporary AWS session keys. It posts the user name and
 * password to the ADFS form URL, scrapes the Base64 SAMLResponse from the returned HTML, and picks
 * the role ARN whose name ends with the requested role. It then calls STS AssumeRoleWithSAML
 * through a TLS 1.2, proxy-routed client. Each constructor fills the shared Properties once. Every
 * later step reads its settings from them: ADFS_URL, DOMAIN_USER, TRUST_STORE,
 * TRUST_STORE_PASSWORD, PROXY_HOST and PROXY_PORT.
 */
package com.zalririx.access.sts;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleWithSAMLRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleWithSAMLResult;
import com.zalririx.access.model.AWSRole;
import com.zalririx.access.model.Credentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSFederationAccess {

	/**
	 * Filled only by the constructors; a key missing here makes getProperty return null and fails
	 * later, at the step that first uses it.
	 */
	private Properties config = new Properties();

	private static Logger logger = LoggerFactory.getLogger(AWSFederationAccess.class);

	public AWSFederationAccess() throws IOException {
		// Looks for saml.properties on the classpath, so the no-argument form needs the file
		// packaged with the application.
		InputStream propInputStream =AWSFederationAccess.class.getClassLoader().getResourceAsStream("saml.properties");
		loadConfig(propInputStream);
	}

	public AWSFederationAccess(String configFile) throws IOException {
		InputStream propInputStream =new FileInputStream(configFile);
		loadConfig(propInputStream);
	}

	private void loadConfig(InputStream propInputStream) throws IOException {
		// Try-with-resources closes the stream even when load throws, for both the classpath and
		// the file constructor.
		try (propInputStream) {
			config.load(propInputStream);
		}
	}

	/**
	 * Public entry point: adapts the internal Credentials to the SDK's BasicSessionCredentials so
	 * callers can pass the result straight to AWS clients.
	 */
	public BasicSessionCredentials getBasicSessionCredentials(String userID, String password, String roleName) throws Exception {
		Credentials sessionCredentials = getCredentials(userID, password, roleName);
		return new BasicSessionCredentials(sessionCredentials.getAccessKeyId(), sessionCredentials.getSecretAccessKey(), sessionCredentials.getSessionToken()); 
	}

	/**
	 * The steps must run in order: form login for the assertion, role match, then the STS
	 * exchange. Returns null when no role matches or when the STS call throws.
	 * Throws FailedLoginException when the sign-in answer holds no assertion (a failed sign-in).
	 */
	private Credentials getCredentials(String userID, String password, String roleName) throws Exception {
		String samlAssertion = getSAMLAssertion(userID, password);
		if (samlAssertion == null) {
			throw new FailedLoginException("ADFS sign-in failed for " + userID + ": no SAMLResponse in the answer");
		}
		AWSRole userRole = getAssumeRole(samlAssertion, roleName);
		Credentials credentials = null;
		if (userRole != null) {
			// TRUST_STORE_PASSWORD is held Base64-encoded in the settings, and the trust store is
			// read as a JKS classpath resource named by TRUST_STORE.
			String trustStorePassword = new String(Base64.decodeBase64(config.getProperty("TRUST_STORE_PASSWORD")));
			KeyStore trustKeyStore = KeyStore.getInstance("JKS");
			trustKeyStore.load(AWSFederationAccess.class.getClassLoader().getResourceAsStream(config.getProperty("TRUST_STORE")), trustStorePassword.toCharArray());
			SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustKeyStore, null).build();
			// Allows only TLSv1.2 and checks the server host name with the library default
			// verifier; the custom trust store decides which certificates are accepted.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory( sslcontext, new String[] { "TLSv1.2" }, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			ClientConfiguration clientConf = new ClientConfiguration();
			clientConf.setProxyHost(config.getProperty("PROXY_HOST"));
			// PROXY_PORT must be a whole number, or parseInt throws NumberFormatException before
			// any STS call.
			clientConf.setProxyPort(Integer.parseInt(config.getProperty("PROXY_PORT")));
			clientConf.getApacheHttpClientConfig().setSslSocketFactory(sslsf);

			// Anonymous credentials suffice because AssumeRoleWithSAML is authorised by the signed
			// assertion, not by AWS keys.
			AWSSecurityTokenServiceClient client = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), clientConf);

			AssumeRoleWithSAMLRequest samlRequest = new AssumeRoleWithSAMLRequest();
			samlRequest.setRoleArn(userRole.getRoleArn());
			samlRequest.setPrincipalArn(userRole.getProviderArn());
			samlRequest.setSAMLAssertion(userRole.getSamlAssertion());
			logger.debug("Role:: {}", userRole.getRoleArn());
			logger.debug("IDP: {}", userRole.getProviderArn());

			try {
				AssumeRoleWithSAMLResult samlResponse = client.assumeRoleWithSAML(samlRequest);
				credentials = new Credentials();
				credentials.setAccessKeyId(samlResponse.getCredentials().getAccessKeyId());
				credentials.setSecretAccessKey(samlResponse.getCredentials().getSecretAccessKey());
				credentials.setSessionToken(samlResponse.getCredentials().getSessionToken());
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return credentials;
	}

	private String getSAMLAssertion(String userId, String password) throws Exception {
		String samlAssertion = null;
		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		// AuthScope.ANY lets the same user and password answer an NTLM challenge from any host met
		// during redirects.
		credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(userId, password, "", ""));
		
		String adfsURL = config.getProperty("ADFS_URL");
		int startIndex = adfsURL.indexOf("/") + 2;
		String adfsHost = adfsURL.substring(startIndex, adfsURL.indexOf("/", startIndex));
		HttpHost target = new HttpHost(adfsHost, 443, "https");

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);
		// LaxRedirectStrategy also follows redirects after a POST, which sign-in forms commonly
		// answer with.
		CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
		HttpPost httpPost = new HttpPost(adfsURL);

		List <NameValuePair> urlParameters = new ArrayList<>();
		String userName = String.format(config.getProperty("DOMAIN_USER"), userId);
		urlParameters.add(new BasicNameValuePair("UserName", userName));
		urlParameters.add(new BasicNameValuePair("Password", password));

		UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(urlParameters, Consts.UTF_8);
		httpPost.setEntity(requestEntity);
		httpPost.setHeader("User-Agent", "Mozilla/5.0 (compatible, MSIE 11, Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko");
		httpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		CloseableHttpResponse response = httpclient.execute(target, httpPost, context);
		try {
			HttpEntity entity = response.getEntity();

			Document samlTokenHTML = Jsoup.parse(EntityUtils.toString(entity));
			// The assertion comes back as the value of a form field named SAMLResponse; only the
			// first such element is read. No such field leaves null, which the caller treats as a
			// failed sign-in.
			Elements samlTokenElements = samlTokenHTML.getElementsByAttributeValue("name", "SAMLResponse");
			if (samlTokenElements != null && samlTokenElements.size() > 0) {
				samlAssertion = samlTokenElements.get(0).attr("value");
			}

		} finally {
			// Closing the response in finally frees the connection even when reading or parsing
			// the body throws.
			response.close();
		}
		httpclient.close();
		return samlAssertion;
	}

	private AWSRole getAssumeRole(String samlAssertion, String requestedRole) throws Exception {
		AWSRole awsRole = null;
		
		// Decodes the Base64 assertion to its XML text and parses it with Jsoup to reach the
		// attribute elements.
		Document samlDoc = Jsoup.parse(new String(com.amazonaws.util.Base64.decode(samlAssertion.getBytes())));
		// Only the attribute named as the AWS Role attribute (compared ignoring case) is read;
		// each of its child elements holds one provider/role ARN pair.
		for (Element e : samlDoc.select("Attribute")) {
			if (!"https://aws.amazon.com/SAML/Attributes/Role".equalsIgnoreCase(e.attr("Name")))
				continue;
			for (Element attrValue : e.children()) {
				logger.debug("ProviderRoleARN-->" + attrValue.text());
				// Each pair is comma-separated, for example provider-ARN,role-ARN, or the reverse,
				// which the swap below puts back into that order.
				String[] tokens = attrValue.text().split(",");
				// the provider ARN may be listed first; keep it in tokens[0]
				if (tokens[1].contains("saml-provider")) {
					String swap = tokens[1];	
					tokens[1] = tokens[0];
					tokens[0] = swap;	
				}
				// For requested role Admin, an ARN ending in /Admin matches, but one ending in
				// /SuperAdmin does not, because the leading slash is part of the test.
				if (tokens[1].endsWith("/"+requestedRole)) {
					awsRole = new AWSRole();
					awsRole.setProviderArn(tokens[0]);
					awsRole.setRoleArn(tokens[1]);
					awsRole.setName(requestedRole);
					awsRole.setSamlAssertion(samlAssertion);
					// The break leaves only the inner loop, so a match in a later Role attribute
					// replaces an earlier one.
					break;
				}
			}
		}
		
		return awsRole;
	}

	/**
	 * Arguments: userID, password, roleName and, optionally, the path of a settings file.
	 */
	public static void main(String[] args) throws Exception {
		// A fourth argument selects a settings file on disk; otherwise saml.properties is read
		// from the classpath.
		AWSFederationAccess access = args.length > 3 ? new AWSFederationAccess(args[3]) : new AWSFederationAccess();
		BasicSessionCredentials credentials = access.getBasicSessionCredentials(args[0], args[1], args[2]);
		// Lines are printed in NAME=value form so a shell can take them as environment variable
		// settings.
		System.out.println("AWS_ACCESS_KEY_ID=" + credentials.getAWSAccessKeyId());
		System.out.println("AWS_SECRET_ACCESS_KEY=" + credentials.getAWSSecretKey());
		System.out.println("AWS_SESSION_TOKEN=" + credentials.getSessionToken());
	}

}
