/*
 * Stand-in, not Apache POI: POI 5 has no SignatureAlg. This holds only the names that
 * tool.office.OfficeSignature and DummyPrivateKey compare against.
 */
package org.apache.poi.poifs.crypt.dsig;

public class SignatureAlg {

    public static final String RSA = "RSA";
    public static final String ECDSA = "ECDSA";
}
