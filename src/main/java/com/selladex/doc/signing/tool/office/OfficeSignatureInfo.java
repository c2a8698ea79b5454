package com.selladex.doc.signing.tool.office;

import java.io.Serializable;

/**
 * What an Office signature is built from. The hash command writes it to a .meta file, so the
 * later embedding pass rebuilds the same signature XML.
 */
public class OfficeSignatureInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String signingTime;
	private String hash;
	private String signingReason;
	private String credentialId;
	private boolean docSigningCert;

	public String getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(String signingTime) {
		this.signingTime = signingTime;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getSigningReason() {
		return signingReason;
	}

	public void setSigningReason(String signingReason) {
		this.signingReason = signingReason;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public boolean isDocSigningCert() {
		return docSigningCert;
	}

	public void setDocSigningCert(boolean docSigningCert) {
		this.docSigningCert = docSigningCert;
	}
}
