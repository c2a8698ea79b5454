package com.selladex.doc.signing.tool.csc;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * What credentials/info tells of a credential: its certificate chain, signer first, and the
 * signature algorithm OID of its key.
 */
public class CredentialInfo {

	private List<X509Certificate> certs;
	private String signatureAlgorithm;

	public CredentialInfo(List<X509Certificate> certs, String signatureAlgorithm) {
		this.certs = certs;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public List<X509Certificate> getCerts() {
		return certs;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
