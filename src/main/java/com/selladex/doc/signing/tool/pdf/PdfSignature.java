/*
 * Signs a PDF in two passes with an external signer, producing an ETSI.CAdES.detached CMS
 * signature, and can add RFC 3161 timestamps and a Document Security Store (DSS) holding
 * certificates, CRLs and OCSP responses. getHash builds the signature dictionary, digests the byte
 * range and returns the Base64 SHA-256 of the DER-encoded signed attributes. The caller signs that
 * value and passes the raw signature to embedSignature, which rebuilds the same dictionary and
 * attributes and wraps the signature in a SignedData. Both passes read the file, document ID and
 * sign date from signatureInfo, so it must be set once and left unchanged between the calls.
 * getRevocationInformation fetches revocation data per certificate through HTTPClient,
 * longTermValidation writes it into the DSS with an incremental save, and timestampDocument chains
 * all of these for a document timestamp.
 */
package com.selladex.doc.signing.tool.pdf;

import com.selladex.doc.signing.tool.exception.PdfException;
import com.selladex.doc.signing.watch.folder.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class PdfSignature {
    private final static Logger logger = LogManager.getLogger(PdfSignature.class);

    /**
     * Never written after construction; getHash and embedSignature each load it afresh, so the
     * file must not change between the two passes.
     */
    private File pdfDocFile;

    /**
     * Entry 0 supplies the signer DN for the visible appearance, the ESSCertIDv2 hash and the
     * IssuerAndSerialNumber, and every entry is embedded in the SignedData certificates set.
     */
    private List<X509Certificate> signerCertChain; // 0th index is signer

    /**
     * Must be set before getHash or embedSignature, since both dereference it without a null check
     * for the document ID, sign date and placement values.
     */
    private PdfSignatureInfo signatureInfo;

    /**
     * A null value makes embedSignature omit the signature-time-stamp attribute, which gives a
     * CAdES-B signature.
     */
    private String tsaUrl;

    /**
     * This class supports generation of CAdES-B-LT, CAdES-B-T and CAdES-B-B signature for PDF documents.
     * start sign process using getHash method.
     * @param pdfDocFile
     * @param signerCertChain
     */
    public PdfSignature (File pdfDocFile, List<X509Certificate> signerCertChain) {
        // Only stores references; nothing is loaded or validated until getHash runs.
        this.pdfDocFile = pdfDocFile;
        this.signerCertChain = signerCertChain;

    }

    /**
     * Set signatureInfo of PDF
     * @param signatureInfo
     */
    public void setSignatureInfo(PdfSignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    /**
     * Set the tsaUrl if CAdES-B-T or CAdES-B-LT signature is required.
     * @param tsaUrl
     */
    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    /**
     * Start the signing process
     * This method returns base64 SHA-256 hash of the signed attributes, which is to be signed externally.
     * Generate the CAdES signature using embedSignature method
     * @return
     * @throws Exception
     */
    public String getHash() throws Exception {
        PDDocument document = null;
        // PDFBox needs an output stream to lay out the incremental update and its byte range;
        // getHash returns only the hash, not these bytes.
        ByteArrayOutputStream outputPDF = new ByteArrayOutputStream();
        try {
            document = PDDocument.load(pdfDocFile);
            // A fixed document ID taken from signatureInfo in both passes keeps the file
            // identifier PDFBox writes the same, so embedSignature can reproduce the bytes
            // digested here.
            document.setDocumentId(signatureInfo.getDocumentId());
        } catch (IOException ex) {
            // Only load failures are mapped to PdfException; later errors propagate as they are.
            throw new PdfException("invalid PDF format"); // return invalid PDF format error
        }
        try {
            PDSignature signature = new PDSignature();
            // The ETSI.CAdES.detached sub-filter means Contents will hold a CMS whose content is
            // the external byte range rather than embedded data.
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            // Location, reason and contact info are optional and left out of the dictionary when
            // null.
            if (signatureInfo.getSigningLocation() != null) {
                signature.setLocation(signatureInfo.getSigningLocation());
            }
            if (signatureInfo.getSigningReason() != null) {
                signature.setReason(signatureInfo.getSigningReason());
            }
            if (signatureInfo.getContactInfo() != null) {
                signature.setContactInfo(signatureInfo.getContactInfo());
            }
            // The sign date comes from signatureInfo rather than the clock, so both passes write
            // the same date and the same signing-time attribute.
            signature.setSignDate(signatureInfo.getSignDate());

            // The preferred size set next reserves 13000 bytes for Contents; the CMS later passed
            // to setSignature, including the whole chain and any timestamp token, has to fit into
            // that space.
            SignatureOptions options = new SignatureOptions();

            // default size, where some additional contents of 'Contents' string would be allowed
            options.setPreferredSignatureSize(13000);

            // Showing signature to a page
            if (signatureInfo.getX() != -1 && signatureInfo.getY() != -1 && signatureInfo.getWidth() != -1
                    && signatureInfo.getHeight() != -1 && signatureInfo.getPageNo() != -1) {
                // A visible appearance is built only when x, y, width, height and page number are
                // all different from -1; any single -1 yields an invisible signature. The escaped
                // comma in the DN is unescaped, so CN=A\, B becomes CN=A, B.
                String signerName = signerCertChain.get(0).getSubjectDN().getName();
                signerName = signerName.replace("\\,", ",");
                // The same page index goes to getPage and setPage, both of which count pages from
                // 0 in PDFBox, so getPageNo must be zero-based.
                PDPage pdPage = document.getPage( signatureInfo.getPageNo());
                options.setPage(signatureInfo.getPageNo());
                // Builds the appearance template for pdPage from the rectangle values and the
                // signer name text.
                PdfSignatureUtils pdfSignatureUtils = new PdfSignatureUtils(signatureInfo.getX(), signatureInfo.getY(),
                        signatureInfo.getWidth(), signatureInfo.getHeight(), null);
                options.setVisualSignature(pdfSignatureUtils.createVisualSignatureTemplate(pdPage, signature, signerName));
            }

            // The signature must be added before the incremental save, because the save is what
            // reserves the Contents placeholder and fixes the byte range.
            document.addSignature(signature, options);

            // The returned ExternalSigningSupport exposes the byte range content, meaning every
            // byte of the output except the Contents placeholder.
            ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(outputPDF);

            // Calculate hash (digest) of the document content to be signed (all except 'Contents')
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The whole byte range is read into memory and hashed in a single update.
            messageDigest.update(IOUtils.toByteArray(externalSigning.getContent()));
            byte[] contentDigest = messageDigest.digest();

            // Add signed attributes of CMSAttributes
            ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();

            // Add 'content-type' CMSAttribute
            signedAttributesVector.add(new org.bouncycastle.asn1.cms.Attribute(
                    PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));

            // Add 'message-digest' CMSAttribute
            signedAttributesVector.add(new org.bouncycastle.asn1.cms.Attribute(
                    PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(contentDigest))));

            // Add 'signing-time' CMSAttribute
            signedAttributesVector.add(new org.bouncycastle.asn1.cms.Attribute(
                    PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(
                    new org.bouncycastle.asn1.cms.Time(signatureInfo.getSignDate().getTime()))));

            // Add 'signingCertificateV2' CMSAttribute
            messageDigest = MessageDigest.getInstance("SHA-256");
            // SigningCertificateV2 binds the signer certificate by the SHA-256 of its full DER
            // encoding, so a different certificate at index 0 in the second pass would change the
            // signed attributes.
            messageDigest.update(signerCertChain.get(0).getEncoded());
            ESSCertIDv2 essCert = new ESSCertIDv2(new AlgorithmIdentifier(
                    new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.toString()), null), messageDigest.digest());
            SigningCertificateV2 scv2 = new SigningCertificateV2(new ESSCertIDv2[]{essCert});
            signedAttributesVector.add(new org.bouncycastle.asn1.cms.Attribute(
                    PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(scv2)));

            // DERSet sorts its elements by their DER encoding, so the order of the adds above does
            // not affect the bytes hashed here or embedded later.
            DERSet signedAttributes = new DERSet(signedAttributesVector);

            // Calculate SHA-256 hash of signedAttributes, which is to be signed
            messageDigest = MessageDigest.getInstance("SHA-256");
            // The digest covers the attributes encoded as a SET OF with its universal tag, which
            // is the form CMS signs even though SignerInfo stores them under an implicit tag.
            messageDigest.update(signedAttributes.getEncoded());
            // A 32-byte SHA-256 digest Base64-encodes to 44 characters.
            String hashToSign = Base64.getEncoder().encodeToString(messageDigest.digest());

            // Resources are closed before the return; the finally block closes the document again
            // and also covers any exception thrown after loading.
            IOUtils.close(options);
            outputPDF.close();
            document.close();
            return hashToSign;
        } finally {
            document.close();
        }
    }
    /**
     * Embeds a CAdES detached signature (CAdES-B, or CAdES-B-T when a tsaUrl is set) into the PDF document.
     * sigAlgo is the OID of the signature algorithm, e.g.
     * 1. RSA PKCS#1 - 1.2.840.113549.1.1.1
     * 2. sha256WithRSAEncryption - 1.2.840.113549.1.1.11
     * 3. RSASSA-PSS - 1.2.840.113549.1.1.10
     * @param pkcs1Signature
     * @param sigAlgo
     * @throws Exception
     */
    public byte[] embedSignature(byte[] pkcs1Signature, String sigAlgo) throws Exception{
        // Repeats every getHash step up to the signed attributes; the appearance, dates, ID and
        // certificate must match exactly, so that contentDigest and the signed attributes equal
        // those whose hash the caller signed.
        PDDocument document = null;
        ByteArrayOutputStream outputPDF = new ByteArrayOutputStream();
        try {
            document = PDDocument.load(pdfDocFile);
            document.setDocumentId(signatureInfo.getDocumentId());
        } catch (IOException ex) {
            throw new PdfException("invalid PDF format"); // return invalid PDF format error
        }
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        if (signatureInfo.getSigningLocation() != null) {
            signature.setLocation(signatureInfo.getSigningLocation());
        }
        if (signatureInfo.getSigningReason() != null) {
            signature.setReason(signatureInfo.getSigningReason());
        }
        if (signatureInfo.getContactInfo() != null) {
            signature.setContactInfo(signatureInfo.getContactInfo());
        }
        signature.setSignDate(signatureInfo.getSignDate());

        SignatureOptions options = new SignatureOptions();

        // default size, where some additional contents of 'Contents' string would be allowed
        options.setPreferredSignatureSize(13000);

        // Showing signature to a page
        if (signatureInfo.getX() != -1 && signatureInfo.getY() != -1 && signatureInfo.getWidth() != -1
                && signatureInfo.getHeight() != -1 && signatureInfo.getPageNo() != -1) {
            PDPage pdPage = document.getPage( signatureInfo.getPageNo());
            options.setPage(signatureInfo.getPageNo());
            PdfSignatureUtils pdfSignatureUtils = new PdfSignatureUtils(signatureInfo.getX(), signatureInfo.getY(),
                    signatureInfo.getWidth(), signatureInfo.getHeight(), null);
            // Same name handling as in getHash, applied inline.
            options.setVisualSignature(pdfSignatureUtils.createVisualSignatureTemplate(pdPage, signature, signerCertChain.get(0).getSubjectDN().getName().replace("\\,", ",")));
        }

        document.addSignature(signature, options);

        ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(outputPDF);

        // Calculate hash (digest) of the document content to be signed (all except 'Contents')
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(IOUtils.toByteArray(externalSigning.getContent()));
        byte[] contentDigest = messageDigest.digest();

        // Add signed attributes of CMSAttributes
        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();

        // Add 'content-type' CMSAttribute
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));

        // Add 'message-digest' CMSAttribute
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(contentDigest))));

        // Add 'signing-time' CMSAttribute
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(
                new org.bouncycastle.asn1.cms.Time(signatureInfo.getSignDate().getTime()))));

        // Add 'signingCertificateV2' CMSAttribute
        messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(signerCertChain.get(0).getEncoded());
        ESSCertIDv2 essCert = new ESSCertIDv2(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.toString()), null), messageDigest.digest());
        SigningCertificateV2 scv2 = new SigningCertificateV2(new ESSCertIDv2[]{essCert});
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(scv2)));

        // Yields the same encoding that getHash hashed, given identical inputs in both passes.
        DERSet signedAttributes = new DERSet(signedAttributesVector);

        // Left null when there is no TSA, so SignerInfo omits the unsigned attributes field
        // entirely.
        DERSet unSignedAttributes = null;

        // Add 'signature-time-stamp' CMSAttribute
        if (this.tsaUrl != null) {
            ASN1EncodableVector unSignedAttributesVector = new ASN1EncodableVector();
            // The timestamp imprint is taken over the raw signature value, as signatureTimestamp
            // hashes pkcs1Signature with SHA-256; the token bytes are parsed back into an ASN.1
            // object so they nest as the attribute value.
            unSignedAttributesVector.add(new Attribute(new ASN1ObjectIdentifier(PKCSObjectIdentifiers
                    .id_aa_signatureTimeStampToken.getId()), new DERSet(ASN1Primitive.fromByteArray(
                    signatureTimestamp(pkcs1Signature, tsaUrl)))));
            unSignedAttributes = new DERSet(unSignedAttributesVector);
        }

        // The signer is identified by issuer name and serial number taken from the certificate at
        // index 0.
        Certificate signerCert = Certificate.getInstance(signerCertChain.get(0).getEncoded());
        // The digest algorithm is fixed to SHA-256 to match the hashes computed above, while the
        // signature algorithm OID comes from the caller with absent parameters.
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(signerCert)),
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.toString()), null), signedAttributes,
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgo), null),
                new DEROctetString(pkcs1Signature), unSignedAttributes);

        // The digestAlgorithms set holds the single SHA-256 identifier used by the one SignerInfo.
        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.toString()), null));

        // Null content makes the encapsulated data absent, which is what makes the signature
        // detached: the content is the PDF byte range.
        ContentInfo encapContentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);

        ASN1EncodableVector certificatesVector = new ASN1EncodableVector();

        // Every chain entry is included in list order; the DERSet built below then sorts them by
        // encoding.
        for (java.security.cert.X509Certificate cert : signerCertChain) {
            certificatesVector.add(Certificate.getInstance(cert.getEncoded()));
        }

        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(signerInfo.toASN1Primitive());

        // The CRLs field is null, so no revocation data goes inside the CMS; revocation data
        // belongs in the DSS via longTermValidation.
        SignedData signedData = new SignedData(new DERSet(digestAlgorithmsVector), encapContentInfo,
                new DERSet(certificatesVector), null, new DERSet(signerInfosVector));

        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);

        // embed cades signature to PDF document
        byte[] cades = contentInfo.getEncoded();
        // Writes the DER CMS into the reserved Contents placeholder and completes the incremental
        // save into outputPDF.
        externalSigning.setSignature(cades);

        // cleaning up
        IOUtils.close(options);
        outputPDF.close();
        document.close();

        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after
        // close.
        return outputPDF.toByteArray();
    }

    /**
     * Requests a timestamp token from the TSA for the given data, used for the signature-time-stamp
     * attribute of the CAdES signature and for document timestamps.
     * @param pkcs1Signature data to be timestamped
     * @return TimeStamp Token in bytes 
     */
    public static byte[] signatureTimestamp(byte[] pkcs1Signature, String tsaUrl) throws Exception {
        // Calculate SHA256 hash of pkcs1signature
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The message imprint is the 32-byte SHA-256 of the given data.
        md.update(pkcs1Signature);
        byte[] messageImprint = md.digest();

        // Setup the timestamp request
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        // Asking for the TSA certificate makes the token carry it, and timestampDocument reads the
        // chain from that store.
        tsqGenerator.setCertReq(true);

        // The nonce is the current time in milliseconds, for example 1700000000000, and validate
        // checks that the response echoes it.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        TimeStampRequest request = tsqGenerator.generate(new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.toString()), messageImprint, nonce);

        byte[] tspRequestBytes = request.getEncoded();

        Map<String, String> reqHeaders = new HashMap<>();
        // RFC 3161 over HTTP expects this content type for a DER-encoded TimeStampReq.
        reqHeaders.put("content-type", "application/timestamp-query");

        HTTPClient client = new HTTPClient(tsaUrl, reqHeaders);

        client.sendPOSTRequest(tspRequestBytes);

        byte[] timestampRes = client.getBody();

        TimeStampResponse response = new TimeStampResponse(timestampRes);
        // validate throws when the response does not correspond to this request, for example a
        // different imprint, nonce or policy.
        response.validate(request);

        TimeStampToken token = response.getTimeStampToken();
        // The encoded token is itself a CMS ContentInfo, which is why callers can parse it as
        // ASN.1 or as CMSSignedData.
        return token.getEncoded();
    }

    /**
     * This method is used to create Document Security Store (DSS)
     * CAdES-B-LT format includes following extra attributes to CAdES-B-T.
     * 1. complete certificate chain
     * 2. revocation information (OCSP or CRL)
     * It is used for building the revocation information in DSS dictionary.
     * @param pdfDocumentBytes
     * @param revInfos
     * @return
     * @throws Exception
     */
    public static byte[] longTermValidation(byte[] pdfDocumentBytes, List<List<byte[]>> revInfos) throws Exception{
        ByteArrayOutputStream outputPDF = new ByteArrayOutputStream();
        // Loads from the bytes of an already signed or timestamped PDF; the saved result appends
        // to those bytes.
        PDDocument document = PDDocument.load(pdfDocumentBytes);
        COSDictionary catalogDict = document.getDocumentCatalog().getCOSObject();
        // The catalog must be flagged so the incremental save rewrites it with the new DSS entry.
        catalogDict.setNeedToBeUpdated(true);

        // Note: An incremental-update must be called for the catalog really being updated
        COSDictionary catalogDictItem = new COSDictionary();
        // An existing DSS is reused, so new streams are appended to its arrays instead of
        // replacing earlier revocation data.
        if (catalogDict.containsKey(COSName.getPDFName("DSS")))
        {
            catalogDictItem = (COSDictionary) catalogDict.getDictionaryObject(COSName.getPDFName("DSS"));
        }

        // getRevocationInformation returns certificates, OCSP responses and CRLs at indexes 0, 1
        // and 2, while createDssDictionary takes certificates, CRLs, then OCSPs, hence the 2
        // before 1.
        COSDictionary dss = createDssDictionary(revInfos.get(0), revInfos.get(2),
                revInfos.get(1), catalogDictItem);
        logger.info("revocation information embedded in PDF document");

        catalogDict.setItem(COSName.getPDFName("DSS"), dss);
        // An incremental save keeps the earlier bytes, so byte ranges of existing signatures stay
        // intact.
        document.saveIncremental(outputPDF);
        outputPDF.close();
        document.close();

        return outputPDF.toByteArray();
    }

    /**
     * It will create DSS dictionary for CAdES-B-LT formated signature.
     * @param certifiates list of certificates in byte[]
     * @param crls list of crls in byte[]
     * @param ocspResponses list of ocsp in byte[]
     * @param catalogDictItem COSDictionary from document catalog
     * @return Document Security Store Dictionary
     * @throws IOException
     */
    public static COSDictionary createDssDictionary(List<byte[]> certifiates, List<byte[]> crls,
                                                    List<byte[]> ocspResponses, COSDictionary catalogDictItem) throws IOException
    {
        // A null argument starts a fresh dictionary; longTermValidation always passes a non-null
        // one.
        COSDictionary dssDictionary = catalogDictItem == null ? new COSDictionary() : catalogDictItem ;

        // Note: An incremental-update must be called for the DSS really being updated
        dssDictionary.setNeedToBeUpdated(true);
        // Type is set to DSS even when the dictionary was reused.
        dssDictionary.setName(COSName.TYPE, "DSS");

        // Each list must be non-null because size() is called on it; an empty list leaves any
        // existing array under that key untouched.
        if (certifiates.size() != 0)
        {
            COSName key = COSName.getPDFName("Certs");
            // The existing array is appended to in place, so repeated calls add further streams,
            // including duplicates of data already stored.
            COSArray cosArrays = dssDictionary.containsKey(key) ? dssDictionary.getCOSArray(key) : new COSArray();
            dssDictionary.setItem(key, createArray(certifiates, cosArrays));
        }
        if (crls.size() != 0)
        {

            COSName key = COSName.getPDFName("CRLs");
            COSArray cosArrays = dssDictionary.containsKey(key) ? dssDictionary.getCOSArray(key) : new COSArray();
            dssDictionary.setItem(key, createArray(crls, cosArrays));
        }
        if (ocspResponses.size() != 0)
        {
            COSName key = COSName.getPDFName("OCSPs");
            COSArray cosArrays = dssDictionary.containsKey(key) ? dssDictionary.getCOSArray(key) : new COSArray();
            dssDictionary.setItem(key, createArray(ocspResponses, cosArrays));
        }

        return dssDictionary;
    }

    public static COSArray createArray(List<byte[]> datas, COSArray cosArray) throws IOException
    {
        // Without an existing array a new one is made; with a null datas list the array is
        // returned unchanged except for the update flag.
        COSArray array = cosArray != null ? cosArray : new COSArray();
        // Flagged so an incremental save writes the array even when it already existed in the
        // file.
        array.setNeedToBeUpdated(true);
        if (datas != null)
        {
            for (byte[] data : datas)
            {
                array.add(createStream(data));
            }
        }
        return array;
    }

    public static COSStream createStream(byte[] data) throws IOException
    {
        COSStream stream = new COSStream();
        stream.setNeedToBeUpdated(true);
        // Writing through this stream compresses the data with Flate and records the filter on the
        // stream; it must be closed before the document is saved.
        OutputStream unfilteredStream = stream.createOutputStream(COSName.FLATE_DECODE);
        unfilteredStream.write(data);
        unfilteredStream.flush();
        unfilteredStream.close();

        return stream;
    }

    /**
     * This method is for fetching revocation information.
     * @param signerCertChain
     * @return list of list of certificates, ocsp and crls
     * @throws Exception
     */
    public static List<List<byte[]>> getRevocationInformation(List<X509Certificate> signerCertChain) throws Exception{
        // The result always has three lists in this order: certificates, OCSP responses, CRLs.
        List<List<byte[]>> revInfo = new ArrayList<>();
        List<byte[]> certList = new ArrayList<>();
        List<byte[]> crlList = new ArrayList<>();
        List<byte[]> ocspList = new ArrayList<>();
        // The chain must run from leaf to root, each entry followed by its issuer. The last entry
        // is only used as an issuer, never fetched for or added to certList; with 3 certificates
        // indexes 0 and 1 are processed, and with 0 or 1 the loop does not run.
        for (int i = 0; i<signerCertChain.size()-1; i++) {
            String ocspResponderURL = null, cdpURL = null;
            X509Certificate cert = signerCertChain.get(i);
            certList.add(cert.getEncoded());
            // The issuer is needed to build the OCSP CertificateID and to verify the OCSP response
            // signature.
            X509CertificateHolder issuer = new X509CertificateHolder(signerCertChain.get(i+1).getEncoded());

            // Get AuthorityInformationAccess Extensions
            byte[] aiaExtVal = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaExtVal != null) {
                ASN1InputStream ais1 = new ASN1InputStream(new ByteArrayInputStream(aiaExtVal));
                DEROctetString oct = (DEROctetString) ais1.readObject();
                ASN1InputStream ais2 = new ASN1InputStream(oct.getOctets());
                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ais2.readObject());
                // When several OCSP URIs are listed, the last one read is kept.
                for (AccessDescription accessDescription : aia.getAccessDescriptions()) {
                    if (accessDescription.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod)) {
                        GeneralName gn = accessDescription.getAccessLocation();
                        if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            ASN1IA5String str = ASN1IA5String.getInstance(gn.getName());
                            ocspResponderURL = str.getString();
                            logger.info("certificate from which OCSP URL is extracted: " + cert.getSubjectDN());
                            logger.info("OCSP responder URL from AIA: " + ocspResponderURL);
                        }
                    }
                }
            }

            // Get CRL Distribution Points
            byte[] cdpExtVal = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (cdpExtVal != null) {
                ASN1InputStream ais1 = new ASN1InputStream(new ByteArrayInputStream(cdpExtVal));
                DEROctetString oct = (DEROctetString) ais1.readObject();
                ASN1InputStream ais2 = new ASN1InputStream(oct.getOctets());
                CRLDistPoint cdp = CRLDistPoint.getInstance(ais2.readObject());
                // Only full-name distribution points are used; across all points the last URI read
                // is kept.
                for (DistributionPoint dp : cdp.getDistributionPoints()){
                    DistributionPointName dpn = dp.getDistributionPoint();
                    if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME){
                        GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                        for (int j=0; j<genNames.length; j++){
                            if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier){
                                cdpURL = DERIA5String.getInstance(genNames[j].getName()).getString();
                                logger.info("certificate from which CDP URL is extracted: "+cert.getSubjectDN());
                                logger.info("CRL URL from CDP: "+cdpURL);
                            }
                        }
                    }
                }
            }

            // A CRL is preferred whenever a CDP URI exists; OCSP is used only when the certificate
            // has none.
            if (cdpURL != null) {
                logger.info("Embedding CRL for cert: "+cert.getSubjectDN());
                Map<String, String> reqHeaders = new HashMap<>();
                HTTPClient client = new HTTPClient(cdpURL, reqHeaders);
                client.sendGETRequest();
                byte[] crl = client.getBody();
                X509CRLHolder crlHolder = new X509CRLHolder(crl);
                // Any entry for this serial number, whatever its reason, aborts the whole
                // collection.
                if (crlHolder.getRevokedCertificate(cert.getSerialNumber()) != null){
                    throw new Exception("certificate status in CRL is not GOOD");
                }
                // The raw downloaded bytes are stored, not a re-encoding.
                crlList.add(crl);
            }
            else {
                logger.info("Embedding OCSP response for cert: "+cert.getSubjectDN());
                // The CertificateID hashes the issuer name and key with SHA-1 and pairs them with
                // the serial number.
                DigestCalculator digestCalculator = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
                CertificateID id = new CertificateID(digestCalculator, issuer, cert.getSerialNumber());
                // A 16-byte random nonce binds the response to this request; verifyOcspResponse
                // compares it.
                byte[] nonce = new byte[16];
                SecureRandom rand = new SecureRandom();
                rand.nextBytes(nonce);
                OCSPReqBuilder generator = new OCSPReqBuilder();
                generator.addRequest(id);
                ExtensionsGenerator extGen = new ExtensionsGenerator();
                // The nonce extension is marked non-critical, so a responder may ignore it.
                extGen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce));
                generator.setRequestExtensions(extGen.generate());
                byte[] ocspReq = generator.build().getEncoded();

                Map<String, String> reqHeaders = new HashMap<>();
                reqHeaders.put("content-type", "application/ocsp-request");
                HTTPClient client = new HTTPClient(ocspResponderURL, reqHeaders);
                client.sendPOSTRequest(ocspReq);
                OCSPResp ocspRes = new OCSPResp(client.getBody());
                logger.info("OCSP response status: "+ocspRes.getStatus());
                // Status 0 is successful in OCSP; malformedRequest, tryLater and other codes stop
                // collection.
                if (ocspRes.getStatus() != 0) {
                    throw new Exception("OCSP response status is not successful");
                }
                BasicOCSPResp basicOcsp = (BasicOCSPResp)ocspRes.getResponseObject();
                SingleResp singleResp = verifyOcspResponse(basicOcsp, issuer, id, nonce);
                // BouncyCastle reports a good status as null, so revoked or unknown both raise.
                if (singleResp.getCertStatus() != null){
                    throw new Exception("certificate status in OCSP response is not GOOD");
                }
                // The complete OCSPResp, not only the basic response, goes into the DSS.
                ocspList.add(ocspRes.getEncoded());
            }
        }
        revInfo.add(certList);
        revInfo.add(ocspList);
        revInfo.add(crlList);
        return revInfo;
    }

    private static SingleResp verifyOcspResponse(BasicOCSPResp basicOcsp, X509CertificateHolder issuer,
                                                 CertificateID id, byte[] nonce) throws Exception {
        // First accepts a response signed directly by the issuer's key.
        boolean signatureValid = isOcspSignedBy(basicOcsp, issuer);
        if (!signatureValid) {
            // Otherwise a delegated responder certificate from the response qualifies only if it
            // has the OCSPSigning extended key usage, is valid now, was signed by the issuer and
            // signed this response; the first match ends the search, and none raises below.
            for (X509CertificateHolder responderCert : basicOcsp.getCerts()) {
                ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                        && responderCert.isValidOn(new Date())
                        && isCertSignedBy(responderCert, issuer)
                        && isOcspSignedBy(basicOcsp, responderCert)) {
                    signatureValid = true;
                    break;
                }
            }
        }
        if (!signatureValid) {
            throw new Exception("OCSP response signature is not valid");
        }
        Extension nonceExt = basicOcsp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // A response without a nonce is accepted; one with a nonce must match.
        if (nonceExt != null) {
            byte[] respNonce = nonceExt.getExtnValue().getOctets();
            // The extension value may hold the DER OCTET STRING wrapping the nonce (18 bytes: tag
            // 0x04, length 0x10, then 16 bytes) or the bare 16 bytes, and either form is accepted.
            if (!Arrays.equals(respNonce, new DEROctetString(nonce).getEncoded()) && !Arrays.equals(respNonce, nonce)) {
                throw new Exception("OCSP response nonce does not match");
            }
        }
        for (SingleResp singleResp : basicOcsp.getResponses()) {
            // Only the entry for the requested CertificateID is used; a null nextUpdate is not
            // treated as expired.
            if (singleResp.getCertID().equals(id)) {
                if (singleResp.getNextUpdate() != null && singleResp.getNextUpdate().before(new Date())) {
                    throw new Exception("OCSP response is expired");
                }
                return singleResp;
            }
        }
        throw new Exception("OCSP response does not contain requested certificate");
    }

    /**
     * Any exception, such as an unsupported key or algorithm, is reported as not signed.
     */
    private static boolean isOcspSignedBy(BasicOCSPResp basicOcsp, X509CertificateHolder signer) {
        try {
            return basicOcsp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * As with isOcspSignedBy, any failure while verifying counts as false.
     */
    private static boolean isCertSignedBy(X509CertificateHolder cert, X509CertificateHolder signer) {
        try {
            return cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer));
        } catch (Exception ex) {
            return false;
        }
    }

    public static byte[] timestampDocument(File pdfDocFile, String tsaUrl) throws Exception {
        ByteArrayOutputStream outputPDF = new ByteArrayOutputStream();
        PDDocument document;
        try {
            document = PDDocument.load(pdfDocFile); // load pdf into document
            // A random ID suffices here because the document is saved in a single pass, with no
            // second pass that has to reproduce the bytes.
            document.setDocumentId(new java.util.Random().nextLong());
        } catch (IOException ex) {
            throw new PdfException("invalid PDF format"); // return invalid PDF format error
        }
        PDSignature signature = new PDSignature();
        // A DocTimeStamp with sub-filter ETSI.RFC3161 has Contents holding a bare timestamp token
        // whose imprint covers the byte range.
        signature.setType(COSName.DOC_TIME_STAMP);
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
        signature.setSignDate(Calendar.getInstance());

        // No preferred size is set, so the token must fit PDFBox's default reserved space.
        SignatureOptions options = new SignatureOptions();
        document.addSignature(signature, options);
        ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(outputPDF);

        // invoke external signature service with TimeStampRequest
        byte[] token = signatureTimestamp(IOUtils.toByteArray(externalSigning.getContent()), tsaUrl);
        externalSigning.setSignature(token);

        IOUtils.close(options);
        outputPDF.close();
        document.close();

        // get complete certificate chain.
        CMSSignedData data = new CMSSignedData(token);
        TimeStampToken timeToken = new TimeStampToken(data);
        Store<X509CertificateHolder> certificatesStore = timeToken.getCertificates();
        List<X509Certificate> certs = new ArrayList<>();
        // A null selector matches every certificate in the store; the list keeps the store's
        // order.
        for (X509CertificateHolder certHolder : certificatesStore.getMatches(null)) {
            certs.add(new JcaX509CertificateConverter().getCertificate(certHolder));
        }
        // The last certificate is treated as the top of the chain; if it is not self-issued, its
        // issuer is fetched through the AIA caIssuers URI and appended, adding at most one level.
        // An empty store makes this index -1 and throws.
        X509Certificate lastCertificate = certs.get(certs.size() - 1);
        if (!lastCertificate.getSubjectDN().equals(lastCertificate.getIssuerDN())){
            X509Certificate issuerCertificate = getIssuerCertificate(lastCertificate);
            certs.add(issuerCertificate);
        }

        // getRevocationInformation needs each certificate followed by its issuer, so the store
        // order must already run from the TSA certificate upward; the DSS is then added in a
        // second incremental update after the timestamp.
        List<List<byte []>> revInfos = getRevocationInformation(certs);
        return longTermValidation(outputPDF.toByteArray(), revInfos);
    }

    /**
     * GET Issuer Certificate from AIA
     * @param certificate
     * @return issuer CA in X509Certificate
     * @throws Exception
     */
    public static X509Certificate getIssuerCertificate(X509Certificate certificate) throws Exception {
        logger.info("Get Issuer CA for cert: "+certificate.getSubjectDN());
        Map<String, String> reqHeaders = new HashMap<>();
        // Returns an empty string when the certificate has no caIssuers URI, and that value is
        // still passed to HTTPClient.
        String issuerURL = getAuthorityInformationAccess(certificate);
        HTTPClient client = new HTTPClient(issuerURL, reqHeaders);
        client.sendGETRequest();
        byte[] issuerCertBytes = client.getBody();
        // The response body is parsed as a single DER certificate, so any other format fails here.
        return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(issuerCertBytes));
    }

    /**
     * Extract CA Issuer URL from Certificate extension value
     * @param certificate
     * @return CA Issuer URL
     * @throws IOException
     */
    public static String getAuthorityInformationAccess(X509Certificate certificate) throws IOException {
        byte[] aiaExtVal = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtVal != null) {
            ASN1InputStream ais1 = new ASN1InputStream(new ByteArrayInputStream(aiaExtVal));
            DEROctetString oct = (DEROctetString) ais1.readObject();
            ASN1InputStream ais2 = new ASN1InputStream(oct.getOctets());
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ais2.readObject());
            // Unlike the OCSP lookup in getRevocationInformation, the first caIssuers URI found is
            // returned.
            for (AccessDescription accessDescription : aia.getAccessDescriptions()) {
                if (accessDescription.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
                    GeneralName gn = accessDescription.getAccessLocation();
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        ASN1IA5String str = ASN1IA5String.getInstance(gn.getName());
                        String caIssuerURL = str.getString();
                        logger.info("certificate from which CA Issuer URL is extracted: " + certificate.getSubjectDN());
                        logger.info("CA Issuer URL from AIA: " + caIssuerURL);
                        return caIssuerURL;
                    }
                }
            }
        }
        // Reached when the extension is absent or holds no caIssuers URI.
        return "";
    }
}
