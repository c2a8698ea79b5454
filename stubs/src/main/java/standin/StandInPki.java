/*
 * Stand-in, not a real certificate authority: the PKI behind the local signing-service stand-in
 * (SigningServiceStandIn). At start it makes a CA, one signer certificate per credential, a TSA
 * certificate, and answers time-stamp, OCSP and CRL requests for them with BouncyCastle. Nothing
 * it makes is written to disk.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Makes a CA key and a self-signed CA certificate with serial 1 in the constructor, and signs
 * every issued certificate, OCSP response and CRL with that CA key. Only time-stamp tokens are
 * signed instead by the TSA key, whose certificate the CA issues. Serials for issued certificates
 * count up from 2 under the instance lock in issue, and reset with fresh keys whenever a new
 * instance is made.
 */
public class StandInPki {

    /** The stand-in TSA's own policy; no published policy is meant. */
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.55555.1.1");

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final KeyPair tsaKeys;
    private final X509Certificate tsaCert;
    private long nextSerial = 2;

    /** @param baseUrl where the stand-in answers, e.g. http://localhost:8777, named in the certificates */
    public StandInPki(String baseUrl) throws Exception {
        this.baseUrl = baseUrl;
        caKeys = newKeyPair();
        X500Name caName = name("CN=Stand-in Signing CA,O=Stand-in Signing Service");
        JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, daysFromNow(-1),
                daysFromNow(3650), caName, caKeys.getPublic());
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        caCert = sign(ca);

        tsaKeys = newKeyPair();
        tsaCert = issue("CN=Stand-in Time-Stamping Authority,O=Stand-in Signing Service", tsaKeys, "ocsp",
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate of the CA for the given key; revocation "crl" names the CRL distribution point,
     * anything else the OCSP responder. Either way the CA-issuer URL is named.
     */
    public synchronized X509Certificate issue(String subject, KeyPair keys, String revocation, ExtendedKeyUsage eku) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(nextSerial++),
                daysFromNow(-1), daysFromNow(730), name(subject), keys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        if (eku != null) {
            builder.addExtension(Extension.extendedKeyUsage, true, eku);
        }
        AccessDescription caIssuers = new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers,
                new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ca.cer"));
        if ("crl".equals(revocation)) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(caIssuers));
            DistributionPointName name = new DistributionPointName(
                    new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/crl")));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(name, null, null)}));
        } else {
            AccessDescription ocsp = new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod,
                    new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp"));
            builder.addExtension(Extension.authorityInfoAccess, false,
                    new AuthorityInformationAccess(new AccessDescription[]{caIssuers, ocsp}));
        }
        return sign(builder);
    }

    public X509Certificate getCaCert() {
        return caCert;
    }

    /** RFC 3161: a time-stamp token signed by the TSA key, holding the TSA certificate. */
    public byte[] timestamp(byte[] request) throws Exception {
        TimeStampRequest tsq = new TimeStampRequest(request);
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                TSA_POLICY);
        tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        return generator.generate(tsq, new BigInteger(64, random), new Date()).getEncoded();
    }

    /**
     * OCSP signed by the CA itself. Every certificate the CA issued is good; the request's nonce is
     * echoed.
     */
    public byte[] ocsp(byte[] request) throws Exception {
        OCSPReq ocspReq = new OCSPReq(request);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded())));
        Date now = new Date();
        for (Req req : ocspReq.getRequestList()) {
            // Only the issuer name and key hashes in the request are compared, never the serial
            // number, so any serial under this CA reports good, even one the CA never issued; a
            // real responder answers from the serials it knows. A certificate from any other
            // issuer gets unknown.
            boolean known = req.getCertID().matchesIssuer(new X509CertificateHolder(caCert.getEncoded()),
                    new JcaDigestCalculatorProviderBuilder().build());
            CertificateStatus status = known ? CertificateStatus.GOOD : new UnknownStatus();
            builder.addResponse(req.getCertID(), status, now, daysFromNow(1));
        }
        Extension nonce = ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        X509CertificateHolder[] chain = {new X509CertificateHolder(caCert.getEncoded())};
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer, chain, now)).getEncoded();
    }

    /** An empty CRL of the CA: nothing it issued is revoked. */
    public byte[] crl() throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), new Date());
        builder.setNextUpdate(daysFromNow(1));
        X509CRLHolder crl = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return crl.getEncoded();
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /** The name as X500Principal reads it, so its first RDN prints first. */
    private static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    private static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * 86_400_000L);
    }
}
