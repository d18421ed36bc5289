/*
 * Plain mutable holder for an access key id, secret key and session token, with no checks: each
 * field stays null until its setter runs, and each getter returns whatever was last set.
 */
package com.zalririx.access.model;

/**
 * The temporary credentials that STS hands back for an assumed role.
 */
public class Credentials {
	private String accessKeyId;
	private String secretAccessKey;
	private String sessionToken;

	public String getAccessKeyId() {
		return accessKeyId;
	}
	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}
	public String getSecretAccessKey() {
		return secretAccessKey;
	}
	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}
	public String getSessionToken() {
		return sessionToken;
	}
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

}
