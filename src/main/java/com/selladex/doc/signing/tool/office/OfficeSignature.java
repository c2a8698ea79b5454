/*
 * Signs an OOXML package in two steps, with the signature value produced outside this class. The
 * constructor builds an Apache POI signature configuration. getHash runs POI's pre-signing and
 * returns a Base64 digest of the canonicalized SignedInfo for an external signer. sign takes that
 * signer's Base64 result, adds revocation data, lets POI finish the signature and returns the
 * saved package bytes. Both methods share the XML sign context held in a field, and sign creates
 * one itself when getHash was not called first.
 */
package com.selladex.doc.signing.tool.office;

import com.selladex.doc.signing.tool.pdf.PdfSignature;
import com.selladex.doc.signing.watch.folder.util.AlgorithmUtils;
import com.selladex.doc.signing.tool.util.SignatureUtils;
import com.selladex.doc.signing.watch.folder.security.DummyPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream;
import org.apache.jcp.xml.dsig.internal.dom.DOMSignedInfo;
import org.apache.jcp.xml.dsig.internal.dom.DOMSubTreeData;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.crypt.dsig.SignatureAlg;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignatureMethod;
import org.apache.poi.poifs.crypt.dsig.facets.KeyInfoSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.OOXMLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.Office2010SignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.XAdESSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.XAdESXLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.services.RevocationData;
import org.apache.poi.poifs.crypt.dsig.services.RevocationDataService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OfficeSignature {
    private static final String XML_SIGNED_INFO = "SignedInfo";
    /**
     * Suppliers rather than facet objects, so each constructor call gets new facet instances and
     * configurations never share them.
     */
    private static final List<Supplier<SignatureFacet>> DEFAULT_FACETS = Arrays.asList(
        OOXMLSignatureFacet::new,
        KeyInfoSignatureFacet::new,
        Office2010SignatureFacet::new,
        XAdESSignatureFacet::new,
        XAdESXLSignatureFacet::new
    );

    private OPCPackage container;
    private Document document;
    private SignatureInfo signatureInfo;
    private DOMSignContext xmlSignContext;
    private HashAlgorithm hashAlgorithm;
    private SignatureMethod signatureAlgorithm;

    /**
     * The hash algorithm found from hashAlgo is used for both the document digests and the XAdES
     * digests, and also picks the signature method together with signatureAlgo.
     */
    public OfficeSignature(OPCPackage container, Document document, List<X509Certificate> signerCertChain, String signingTime, String signatureAlgo, String hashAlgo, String tsaUrl) throws Exception {
        this.container = container;
        this.document = document;

        SignatureConfig signatureConfig = new SignatureConfig();
        signatureConfig.setExecutionTime(signingTime);
        hashAlgorithm = AlgorithmUtils.findHashAlgo(hashAlgo);
        signatureConfig.setDigestAlgo(hashAlgorithm);
        signatureConfig.setXadesDigestAlgo(hashAlgorithm);
        signatureAlgorithm = SignatureMethod.findSignatureAlgo(signatureAlgo, hashAlgo);
        signatureConfig.setSignatureMethodFromUri(signatureAlgorithm.getUri());
        signatureConfig.setSigningCertificateChain(signerCertChain);
        signatureConfig.setSignatureFacets(DEFAULT_FACETS.stream().map(Supplier::get).collect(Collectors.toList()));
        // The configuration needs a key matching the signature algorithm, but the real signature
        // value is supplied later through sign.
        signatureConfig.setKey(DummyPrivateKey.Key(signatureAlgorithm));
        signatureConfig.setCommitmentType("");
        signatureConfig.setSecureValidation(false);
        signatureConfig.setTspUrl(tsaUrl);
        signatureConfig.setTspOldProtocol(false);
        signatureConfig.setIncludeEntireCertificateChain(false);
        signatureConfig.setXadesIssuerNameNoReverseOrder(false);

        signatureInfo = new SignatureInfo();
        signatureInfo.setSignatureConfig(signatureConfig);
        signatureInfo.setOpcPackage(container);
    }

    public void setSigningReason(String signingReason) {
        signatureInfo.getSignatureConfig().setSignatureDescription(signingReason);
    }

    /**
     * Creates the sign context, lets preSign write the SignedInfo into the DOM, then canonicalizes
     * and hashes that element. The result is the value the external signer must sign, and the
     * stored context is reused by sign.
     */
    public String getHash() throws Exception {
        xmlSignContext = signatureInfo.createXMLSignContext(document);

        DOMSignedInfo domSignedInfo = signatureInfo.preSign(xmlSignContext);

        Document parentDocument = (Document) xmlSignContext.getParent();
        NodeList signedInfoNodes = parentDocument.getElementsByTagNameNS(XMLSignature.XMLNS, XML_SIGNED_INFO);

        UnsynchronizedByteArrayOutputStream out = UnsynchronizedByteArrayOutputStream.builder().get();
        // Takes the first SignedInfo in document order in the XML signature namespace.
        Element signatureElement = (Element) signedInfoNodes.item(0);
        DOMSubTreeData subTree = new DOMSubTreeData(signatureElement, true);
        // Canonicalizing with the method the SignedInfo itself declares gives the same bytes a
        // verifier digests.
        domSignedInfo.getCanonicalizationMethod().transform(subTree, xmlSignContext, out);

        // jceId is the JCE digest name, so this matches the hash set as the configuration's digest
        // algorithm.
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm.jceId);
        byte[] canonXmlBytes = md.digest(out.toByteArray());
        return Base64.getEncoder().encodeToString(canonXmlBytes);
    }

    public byte[] sign(String signatureValue) throws Exception {
        // A JCE ECDSA signature arrives DER-encoded, but XML signatures carry ECDSA values as
        // plain r and s concatenated. It is converted here and re-encoded to Base64.
        if (signatureAlgorithm.getName().equals(SignatureAlg.ECDSA)) {
            byte[] plainSignature = SignatureUtils.toPlainDSASignatureValue(Base64.getDecoder().decode(signatureValue));
            signatureValue = Base64.getEncoder().encodeToString(plainSignature);
        }

        // The code reads index 1 of the returned lists as OCSP responses and index 2 as CRLs.
        // Index 0 is not used here.
        List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(signatureInfo.getSignatureConfig().getSigningCertificateChain());
        RevocationData revocationData = new RevocationData();
        revInfos.get(1).forEach(revocationData::addOCSP);
        revInfos.get(2).forEach(revocationData::addCRL);
        // The service ignores the chain POI passes in and always returns the revocation data
        // collected above.
        RevocationDataService revocationDataService = revocationChain -> revocationData;
        signatureInfo.getSignatureConfig().setRevocationDataService(revocationDataService);

        // After getHash on this instance, postSign uses its context. Otherwise preSign runs here so
        // postSign has a context. The SignedInfo must come out identical to
        // the one digested in getHash, which holds because the configuration, including the fixed
        // signing time, is unchanged.
        if (xmlSignContext == null) {
            xmlSignContext = signatureInfo.createXMLSignContext(document);
            signatureInfo.preSign(xmlSignContext);
        }

        // postSign inserts the supplied signature value and completes the signature in the package
        // using the configured facets.
        signatureInfo.postSign(xmlSignContext, signatureValue);

        // Saves the whole container into memory, so the caller receives the complete signed
        // package rather than only the signature part.
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        container.save(fout);
        return fout.toByteArray();
    }
}
