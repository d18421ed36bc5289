/*
 * Plain holder for one AWS role choice taken from a SAML assertion: the identity provider ARN and
 * role ARN that go into an STS AssumeRoleWithSAML request, the role name asked for, and the Base64
 * assertion sent with them.
 */
package com.zalririx.access.model;

public class AWSRole {
	private String providerArn;
	private String roleArn;
	private String name;
	/**
	 * Kept as the Base64 text from the sign-in form, not decoded, because the STS request takes it
	 * in that form.
	 */
	private String samlAssertion;
	private String errorMessage;
	
	public String getProviderArn() {
		return providerArn;
	}
	public void setProviderArn(String providerArn) {
		this.providerArn = providerArn;
	}
	public String getRoleArn() {
		return roleArn;
	}
	public void setRoleArn(String roleArn) {
		this.roleArn = roleArn;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSamlAssertion() {
		return samlAssertion;
	}
	public void setSamlAssertion(String samlAssertion) {
		this.samlAssertion = samlAssertion;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	

}
