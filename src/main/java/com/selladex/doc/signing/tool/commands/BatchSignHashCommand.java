/*
 * Signs a directory of prepared PDF or Office documents as one batch, using hashes computed
 * earlier and saved beside each document in a serialized .meta file. run checks the input
 * directory through validateInputDirectory, which returns an ordered map from each meta file name
 * to its document name. It then reads every meta file to collect the hashes and credential
 * details. All hashes are authorized and signed in one set of CscApi calls, and a second pass over
 * the same map embeds each returned signature into its document and writes the result to the
 * output directory. Both passes rely on the map keeping the same iteration order, so that
 * signature i belongs to document i.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.watch.folder.office.OfficeSignature;
import com.selladex.doc.signing.tool.office.OfficeSignatureInfo;
import com.selladex.doc.signing.tool.pdf.PdfSignature;
import com.selladex.doc.signing.tool.pdf.PdfSignatureInfo;
import com.selladex.doc.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.xml.security.Init;
import org.openxml4j.opc.PackageAccess;
import org.openxml4j.opc.PackageRelationshipCollection;
import org.openxml4j.opc.signature.RelationshipTransformProvider;
import org.w3c.dom.Document;

import picocli.CommandLine;

@CommandLine.Command(name = "batch_sign_hash", mixinStandardHelpOptions = true, version = "v1.2.4",
        description = "Batch sign of pre-computed hash(es)")
public class BatchSignHashCommand implements Runnable {
    
    private static final Logger logger;
    
    static {
        // Loads the Log4j2 configuration from the tool's path before the logger is created; a
        // failure here is only printed, and the class still loads.
        try {
            InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Initializes the XML security library and registers the relationship transform provider
        // before any Office signature is built in run.
        Init.init();
        RelationshipTransformProvider.InstallProvider();
        
        logger = LogManager.getLogger(BatchSignHashCommand.class);
    }
    
    /**
     * Used as given for the CSC calls; unlike the other commands, this one takes an existing token
     * instead of obtaining one from a username and password.
     */
    @CommandLine.Option(names = "-access_token", description = "Access token", required = true)
    private String accessToken;
    
    @CommandLine.Option(names = "-input_dir_path", description = "Input directory path where to pick unsigned files and corresponding"
            + "hash files for signing", required = true)
    private String inputDirPath;
    
    @CommandLine.Option(names = "-output_dir_path", description = "Output directory to place signed files", required = true)
    private String outputDirPath;
    
    /**
     * Required when the credential is a document signing certificate and forbidden for an eseal,
     * as checked in run after the meta files are read.
     */
    @CommandLine.Option(names = "-otp", description = "OTP value", required = false)
    private String otp;
    
    @Override
    public void run() {
        try {
            logger.info("Command: Batch sign hash");
            
            Properties props = new Properties();
            try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configStream);
            }
            
            // Only the CSC endpoint and the TSA URL are read here; a missing key gives null, which
            // is passed on without a check.
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);
            
            File inputDirFile = new File(inputDirPath);
            if (!inputDirFile.isDirectory()) {
                logger.info("Not a valid input directory: " + inputDirPath);
                System.out.print("Error: Not a valid input directory - " + inputDirPath);
                return;
            }
            
            File outputDirFile = new File(outputDirPath);
            if (!outputDirFile.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return;
            }
            
            // A null result means validation has already printed and logged its own error, so run
            // just stops.
            HashMap<String, String> filesInfo = this.validateInputDirectory(inputDirFile);
            if (filesInfo == null) {
                return;
            }
            
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            
            // Overwritten by every meta file, so the credential and certificate type of the last
            // file read apply to the whole batch; with an empty input directory they stay null and
            // true.
            String credentialId = null;
            boolean isDocSigningCert = true;
            List<String> hashesList = new ArrayList<>();
            
            // First pass: hashes are appended in map order, which fixes the index that each
            // document's signature will have in the signing response.
            for (String metaFileName : filesInfo.keySet()) {
                File file = new File(inputDirPath + File.separator + metaFileName);
                FileInputStream finMetadata = new FileInputStream(file);
                ObjectInputStream objMetadata = new ObjectInputStream(finMetadata);
                
                try {
                    // The .pdf.meta suffix selects the PDF metadata class; any other meta file is
                    // read as Office metadata.
                    if (file.getName().endsWith(".pdf.meta")) {
                        PdfSignatureInfo metadata = (PdfSignatureInfo) objMetadata.readObject();
                        hashesList.add(metadata.getHash());
                        credentialId = metadata.getCredentialId();
                        isDocSigningCert = metadata.isDocSigningCert();
                    } else {
                        OfficeSignatureInfo metadata = (OfficeSignatureInfo) objMetadata.readObject();
                        hashesList.add(metadata.getHash());
                        credentialId = metadata.getCredentialId();
                        isDocSigningCert = metadata.isDocSigningCert();
                    }
                } finally {
                    finMetadata.close();
                    objMetadata.close();
                }
            }
            
            logger.info("doc signing certificate: " + isDocSigningCert);
            
            // An eseal credential must run without an OTP, and a document signing credential must
            // have one; either mismatch stops the command before any signing call.
            if (!isDocSigningCert) {
                if (otp != null) {
                    logger.info("OTP must not be present for eseal");
                    System.out.print("Error: OTP must not be present for eseal");
                    return;
                }
            } else {
                if (otp == null) {
                    logger.info("OTP must be present");
                    System.out.print("Error: OTP must be present");
                    return;
                }
            }
            
            String[] hashes = new String[hashesList.size()];
            hashesList.toArray(hashes);
            
            // The certificate list is fetched once; its first entry is logged as the signer, and
            // the whole list is passed to every PDF and Office signature.
            List<X509Certificate> certs = cscApi.getCredentialInfo(credentialId).getCerts();
            logger.info("Subject DN: " + certs.get(0).getSubjectDN());
            logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
            logger.info("Certificate expiry: " + certs.get(0).getNotAfter());
            
            // One authorization covers all hashes, so the returned value and the single OTP serve
            // the whole batch.
            String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);
            // Signatures come back Base64 encoded and are matched to documents by their position
            // in hashes; the same algorithm identifier is passed to embedSignature later, so the
            // embedded signature matches how it was produced.
            String[] signatures = cscApi.signHash(credentialId, sad, hashes, "1.2.840.113549.1.1.11");
            
            // Revocation data for the chain is fetched once and reused in every PDF's long-term
            // validation step; the Office path does not use it.
            List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(certs);
            int i = 0;
            
            // Second pass walks the same LinkedHashMap, so its order equals the first pass and i
            // lines up with signatures; each meta file is reopened because the first pass closed
            // it.
            for (String metaFileName : filesInfo.keySet()) {
                String unsignedFileName = filesInfo.get(metaFileName);
                File unsignedFile = new File(inputDirPath + File.separator + unsignedFileName);
                File metaFile = new File(inputDirPath + File.separator + metaFileName);
                FileInputStream finMetadata = new FileInputStream(metaFile);
                ObjectInputStream objMetadata = new ObjectInputStream(finMetadata);
                
                byte[] signedDocument = null;
                if (metaFileName.endsWith(".pdf.meta")) {
                    PdfSignatureInfo signatureInfo = (PdfSignatureInfo) objMetadata.readObject();
                    PdfSignature pdfSig = new PdfSignature(unsignedFile, certs);
                    pdfSig.setTsaUrl(tsaUrl);
                    pdfSig.setSignatureInfo(signatureInfo);
                    // The Base64 signature is decoded to raw bytes and embedded, with the TSA URL
                    // set for timestamping; longTermValidation then adds the revocation data and
                    // yields the final bytes.
                    byte[] signedTimestampedPdf = pdfSig.embedSignature(Base64.getDecoder().decode(signatures[i]), "1.2.840.113549.1.1.11");
                    signedDocument = pdfSig.longTermValidation(signedTimestampedPdf, revInfos);
                } else {
                    OfficeSignatureInfo signatureInfo = (OfficeSignatureInfo) objMetadata.readObject();
                    
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    
                    // XXE (external entities) prevention
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    
                    Document doc = dbf.newDocumentBuilder().newDocument();
                    // The package is opened read-write so the signature parts can be added; the
                    // Office signature builds its XML in the empty DOM document and uses the
                    // signing time stored in the metadata.
                    org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(unsignedFile.getAbsolutePath(), PackageAccess.READ_WRITE);

                    OfficeSignature officeSignature = new OfficeSignature(container, doc, certs, signatureInfo.getSigningTime());
                    officeSignature.setSigningReason(signatureInfo.getSigningReason());
                    // Unlike the PDF path, the signature is passed still Base64 encoded.
                    signedDocument = officeSignature.sign(signatures[i]);
                    // revert closes the package without saving, so the input file stays unsigned
                    // and only the returned bytes carry the signature.
                    container.revert();
                }
                objMetadata.close();
                
                // The signed file keeps the unsigned file's name in the output directory, and any
                // existing file with that name is overwritten.
                try (FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + unsignedFileName)) {
                    fout.write(signedDocument);
                }
                
                i++;
            }
            
            System.out.println("Batch sign hash command executed successfully. Output directory for signed files: "
                    + this.outputDirPath);
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }
    
    /**
     * Accepts the input directory only if it holds pairs of one allowed document and its name.meta
     * file, all PDF or all Office, none of them already signed. Returns a LinkedHashMap from meta
     * name to document name in directory listing order, or prints an error and returns null.
     */
    private HashMap<String, String> validateInputDirectory(File inputDir) throws Exception {
        HashMap<String, String> filesInfo = new LinkedHashMap<>();
        
        boolean pdfDocPresent = false;
        boolean officeDocPresent = false;
        
        // The limit applies to the raw file count, which includes the meta files.
        File[] listFiles = inputDir.listFiles();
        if (listFiles.length > 200) {
            logger.info("Error: only 100 files can be signed in a single batch");
            System.out.print("Error: only 100 files can be signed in a single batch");
            return null;
        }
        
        // First pass registers every .meta file under a META placeholder, so the second pass can
        // find each document's partner whatever the listing order.
        for (File file : listFiles) {
            if (file.isDirectory()) {
                logger.info("Error: Directory must not be present: " + file.getName());
                System.out.print("Error: Directory must not be present: " + file.getName());
                return null;
            }
            
            if (file.isFile()) {
                String fileExtension = FilenameUtils.getExtension(file.getName());
                if (fileExtension.equals("meta")) {
                    filesInfo.put(file.getName(), "META");
                }
            }
        }
        
        // Second pass checks each document; the first PDF or Office file seen sets the batch type,
        // and a later file of the other type ends validation.
        for (File file : listFiles) {
            String fileExtension = FilenameUtils.getExtension(file.getName());
            
            if (!fileExtension.equals("meta")) {
                if (fileExtension.equals("pdf")) {
                    pdfDocPresent = true;
                    if (officeDocPresent) {
                        logger.info("Either all PDF or Office(docx, xlsx and pptx) documents must present");
                        System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) documents must present");
                        return null;
                    }
                } else if (fileExtension.equals("docx") || fileExtension.equals("xlsx") || fileExtension.equals("pptx")) {
                    officeDocPresent = true;
                    if (pdfDocPresent) {
                        logger.info("Either all PDF or Office(docx, xlsx and pptx) documents must present");
                        System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) documents must present");
                        return null;
                    }
                    
                    // The package is opened only to look for digital-signature origin
                    // relationships and is then reverted, so nothing is saved; any such
                    // relationship marks the document as already signed.
                    org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(), PackageAccess.READ_WRITE);
                    PackageRelationshipCollection dsigOriginPartTypeRelationships
                            = container.getRelationshipsByType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
                    container.revert();
                    
                    if (dsigOriginPartTypeRelationships.size() != 0) {
                        logger.info("Document already signed: " + file.getName());
                        System.out.print("Error: document already signed: " + file.getName());
                        return null;
                    }
                } else {
                    logger.info("Error: File extension not allowed: " + file.getName());
                    System.out.print("Error: File extension not allowed: " + file.getName());
                    return null;
                }
                
                // Each document needs a meta file named with its full name plus .meta; for
                // example, report.pdf needs report.pdf.meta.
                String usignedFilename = filesInfo.get(file.getName() + ".meta");
                if (usignedFilename == null) {
                    logger.info("Error: No matching meta file found against unsigned file: " + file.getName());
                    System.out.print("Error: No matching meta file found against unsigned file: " + file.getName());
                    return null;
                }
                // Replacing the placeholder keeps the key's insertion position, so the map still
                // follows the listing order of the meta files.
                filesInfo.put(file.getName() + ".meta", file.getName());
            }
        }
        
        // Each pair is one key and two files, so 3 documents with 3 meta files give 3 keys and 6
        // files; one extra meta file with no document gives 4 keys against 7 files and is
        // rejected.
        if (filesInfo.size() * 2 != listFiles.length) {
            logger.info("Error: remove extra files from input directory: " + inputDir.getAbsolutePath());
            System.out.print("Error: remove extra files from the input directory: " + inputDir.getAbsolutePath());
            return null;
        }
        
        return filesInfo;
    }
}
