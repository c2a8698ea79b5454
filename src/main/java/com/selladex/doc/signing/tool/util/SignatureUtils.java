package com.selladex.doc.signing.tool.util;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class SignatureUtils {

	/**
	 * Turns a DER ECDSA signature, SEQUENCE { r INTEGER, s INTEGER }, into the plain r||s form
	 * that XML-DSig wants, each half padded to the length of the longer one.
	 */
	public static byte[] toPlainDSASignatureValue(byte[] derSignature) {
		ASN1Sequence sequence = ASN1Sequence.getInstance(derSignature);
		BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue();
		BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue();
		int length = Math.max((r.bitLength() + 7) / 8, (s.bitLength() + 7) / 8);

		byte[] plain = new byte[2 * length];
		copyUnsigned(r, plain, 0, length);
		copyUnsigned(s, plain, length, length);
		return plain;
	}

	private static void copyUnsigned(BigInteger value, byte[] target, int offset, int length) {
		byte[] bytes = value.toByteArray();
		int start = bytes.length > length ? bytes.length - length : 0;
		int count = bytes.length - start;
		System.arraycopy(bytes, start, target, offset + length - count, count);
	}
}
