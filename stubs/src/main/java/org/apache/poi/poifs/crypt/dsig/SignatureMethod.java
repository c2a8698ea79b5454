/*
 * Stand-in, not Apache POI: POI 5 has no SignatureMethod. Each method pairs a key algorithm
 * name (SignatureAlg) with the JCE name of its hash and its XML-DSig SignatureMethod URI.
 */
package org.apache.poi.poifs.crypt.dsig;

public enum SignatureMethod {

    RSA_SHA256(SignatureAlg.RSA, "SHA-256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
    ECDSA_SHA256(SignatureAlg.ECDSA, "SHA-256", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");

    private final String name;
    private final String hashAlgo;
    private final String uri;

    SignatureMethod(String name, String hashAlgo, String uri) {
        this.name = name;
        this.hashAlgo = hashAlgo;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getHashAlgo() {
        return hashAlgo;
    }

    public String getUri() {
        return uri;
    }

    public static SignatureMethod findSignatureAlgo(String name, String hashAlgo) {
        for (SignatureMethod method : values()) {
            if (method.name.equals(name) && method.hashAlgo.equals(hashAlgo)) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unsupported signature method: " + name + " with " + hashAlgo);
    }
}
