/*
 * Keeps one generated private key per algorithm family in static fields, creating each on first
 * request and returning the same instance afterwards. Key routes to RSAKey when the signature
 * method's name equals SignatureAlg.RSA and to ECDSAKey otherwise.
 */
package com.selladex.doc.signing.watch.folder.security;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.apache.poi.poifs.crypt.dsig.SignatureAlg;
import org.apache.poi.poifs.crypt.dsig.SignatureMethod;

/**
 * Lazily generated throwaway private keys, one per signature algorithm.
 */
public class DummyPrivateKey {

    private static PrivateKey RSA_PRIVATE_KEY;
    private static PrivateKey ECDSA_PRIVATE_KEY;
    
    public static PrivateKey Key(SignatureMethod signatureMethod) throws NoSuchAlgorithmException { 
    	return signatureMethod.getName().equals(SignatureAlg.RSA) ? RSAKey() : ECDSAKey();
    }

    public static PrivateKey ECDSAKey() throws NoSuchAlgorithmException { 
	    if (ECDSA_PRIVATE_KEY == null) {
	        // No initialize call, so the key size is the provider's default for EC.
	        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
	        ECDSA_PRIVATE_KEY = keyPairGenerator.generateKeyPair().getPrivate();
	    }
	
	    return ECDSA_PRIVATE_KEY;
    }

    public static PrivateKey RSAKey() throws NoSuchAlgorithmException { 
        // The field is filled only once, so all callers share this key.
        if (RSA_PRIVATE_KEY == null) {
    		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    		// Fixes the RSA modulus at 2048 bits.
    		keyPairGenerator.initialize(2048);
    	    RSA_PRIVATE_KEY = keyPairGenerator.generateKeyPair().getPrivate();
        }	
    		
	    return RSA_PRIVATE_KEY;
    }
}
