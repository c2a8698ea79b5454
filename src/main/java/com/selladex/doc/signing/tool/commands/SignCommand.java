/*
 * Signs a PDF or Office document through a remote CSC signing service from the command line. `run`
 * loads endpoints from a properties file and validates the output target and the input file type.
 * It then obtains an OAuth2 access token and picks one credential from the "DS" (document signing)
 * or "DS_ESEAL" lists. The document hash is computed locally with PdfSignature or OfficeSignature.
 * Next it collects an OTP where needed, authorizes the credential to get a SAD, and has the
 * service sign that hash. Finally it embeds the returned signature and writes the result. The
 * embed step must see the same signing parameters as the hash step, so the PdfSignature object is
 * kept between them, and the Office path reuses the same signing time and algorithm choices.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.watch.folder.constants.Constant;
import com.selladex.doc.signing.tool.csc.CredentialInfo;
import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.office.OfficeSignature;
import com.selladex.doc.signing.tool.pdf.PdfSignature;
import com.selladex.doc.signing.tool.pdf.PdfSignatureInfo;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.poifs.crypt.dsig.SignatureMethod;
import org.w3c.dom.Document;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Binds this class to the picocli subcommand "sign"; the mixin adds the standard help and version
 * options, and the version option prints the string given here.
 */
@Command(name = "sign", description = "Sign document", version = "v1.3.0", mixinStandardHelpOptions = true)
public class SignCommand implements Runnable {

    private static final Logger logger = LogManager.getLogger(SignCommand.class);
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;
    /**
     * Optional; when omitted, signing goes ahead only if the user has exactly one credential
     * across both lists. `run` also overwrites this field with the chosen ID, which later calls
     * rely on.
     */
    @Option(names = {"-credential_id"}, description = "Credential ID", required = false)
    private String credentialId;
    @Option(names = {"-input_file_path"}, description = "Path of the document to be signed", required = true)
    private String inputFilePath;
    @Option(names = {"-output_dir_path"}, description = "Directory where signed document will be written", required = false)
    private String outputDirPath;
    /**
     * Base64-encoded seed used to compute an OTP instead of prompting, but only for a
     * document-signing credential whose OTP type is not online. Any non-null value is rejected for
     * e-seal credentials.
     */
    @Option(names = {"-totp_secret"}, description = "TOTP secret", required = false)
    private String totpSecret;
    @Option(names = {"-signing_reason"}, description = "Signing reason", required = false)
    private String signingReason;
    @Option(names = {"-signing_location"}, description = "Signing location - PDF document only", required = false)
    private String signingLocation;
    @Option(names = {"-contact_info"}, description = "Contact info - PDF document only", required = false)
    private String contactInfo;
    /**
     * Expected as four comma-separated numbers x,y,width,height. It is applied only when -page_no
     * is also given; otherwise the position and page stay at -1.
     */
    @Option(names = {"-sig_field_position"}, description = "Signature field position - PDF document only", required = false)
    private String sigFieldPosition;
    /**
     * One-based page number; `run` subtracts one before passing it on, so "1" becomes 0.
     */
    @Option(names = {"-page_no"}, description = "Page number - PDF document only", required = false)
    private String pageNo;
    /**
     * When set and no output directory is given, the confirmation prompt is skipped and the input
     * file is overwritten in place.
     */
    @Option(names = {"-override"}, description = "Overrides the input file after signing, if this parameter is set and no -output_dir_path parameter", required = false)
    private boolean override;    

    /**
     * Each validation failure prints an "Error:" message and returns before anything is written.
     * Exceptions are handled by the catch blocks at the end, so no exception escapes to picocli.
     */
    @Override
    public void run() {
        try {

            logger.info("Command: sign");

            Properties props = new Properties();
            // A missing or unreadable config file throws here and ends in the generic catch with a
            // stack trace.
            try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configStream);
            }

            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);
            String tsaLegacyUrl=props.getProperty("TSA_LEGACY_URL");
            logger.info("TSA Legacy URL: " + tsaLegacyUrl);

            // A non-empty output path must name an existing directory. With no output path and no
            // -override, the user must confirm overwriting the input.
            if (outputDirPath != null && !outputDirPath.equals("")) {
                File outputDir = new File(outputDirPath);
                if (!outputDir.isDirectory()) {
                    logger.info("Not a valid output directory: " + outputDirPath);
                    System.out.print("Error: Not a valid output directory - " + outputDirPath);
                    return;
                }
                logger.info("Output directory path: " + outputDir);
            } else if (!override) {
                
                // The reply is compared case-insensitively. "n" aborts quietly; any other answer
                // except "y", including an empty line, aborts with an error.
                logger.info("'-output_directory' parameter is not set. The output signed file will replace the original file. Do you still want to continue [y/n]? ");
                System.out.print("Warn: '-output_directory' parameter is not set. The output signed file will replace the original file. Do you still want to continue [y/n]? ");
                Scanner sc = new Scanner(System.in);
                String yesOrNo = sc.nextLine();
                logger.info("User selected: " + yesOrNo);
                if (yesOrNo.equalsIgnoreCase("n")) {
                    return;
                } else if (!yesOrNo.equalsIgnoreCase("y")) {
                    System.out.print("Error: Possible value is y/n");
                    return;
                }
            }

            File inputFile = new File(inputFilePath);
            if (!inputFile.exists()) {
                logger.info("Invalid input file path: " + inputFile);
                System.out.print("Error: Invalid input file path - " + inputFile);
                return;
            }
            logger.info("Input file path: " + inputFilePath);

            // The type is chosen by extension only. The comparison with "pdf" is case-sensitive,
            // so "doc.PDF" does not take the PDF branch.
            String docType = null;
            String ext = FilenameUtils.getExtension(inputFilePath);
            if (ext.equals("pdf")) {
                docType = "PDF";
            } else if (Constant.SUPPORTED_OFFICE_FILE_TYPES.contains(ext)) {
                docType = "Office";
            } else {
                logger.info("only PDF/DOCX/DOCM/XLSX/XLSM/PPTX/PPTM documents are allowed");
                System.out.print("Error: only PDF/DOCX/DOCM/XLSX/XLSM/PPTX/PPTM documents are allowed");
                return;
            }
            logger.info("File type: " + ext);
            logger.info("Document type: " + docType);
           
            // Token failures surface as AccessTokenException, which is caught at the bottom and
            // printed as an error.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();

            CscApi cscApi = new CscApi(accessToken, cscEndpoint);

            String[] credentialIds = null;
            // Defaults to true; it stays true unless a credential is found only in the e-seal
            // list.
            boolean isDocSigningCert = true;
            // Both lists are fetched up front, so an explicit ID can be classified and the
            // implicit choice can count every credential.
            String[] dsCredentialIds = cscApi.getCredentialIDs("DS");          
            String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
               
            
            if (credentialId != null && !credentialId.equals("")) {
                logger.info("Credential ID in input parameter: " + credentialId);                                              
                List<String> credentialList=Arrays.asList(dsCredentialIds); 
                // The DS list is checked first, so an ID present in both lists is treated as
                // document signing and needs an OTP.
                if(credentialList.contains(credentialId)){
                   isDocSigningCert=true;                   
                }else{
                   credentialList=Arrays.asList(esealCredentialIds);
                   if(credentialList.contains(credentialId)){
                      isDocSigningCert=false;                      
                   }else{
                     logger.info("invalid credential_id in request: " + credentialId);   
                     System.out.print("Error: Invalid credential_id in request: " + credentialId);   
                     return;
                   }
                }             
                credentialIds = new String[]{credentialId};                 
            } else {
                logger.info("No credential ID provided in input parameter");
                
                // Implicit selection merges both lists. For example, one DS and zero e-seal IDs
                // gives a single DS credential. One of each gives two IDs, so the options are
                // listed and the command exits without signing.
                credentialIds = Stream.concat(Arrays.stream(dsCredentialIds), Arrays.stream(esealCredentialIds))
                        .toArray(String[]::new);
                
                if (credentialIds.length == 0) {
                    logger.info("No credential ID found for this user");
                    System.out.print("Error: No credential ID found for this user");
                    return;
                } else if (credentialIds.length > 1) {                                                          
                    System.out.println("Multiple valid credential IDs are available for this user. Please use the '-credential_id' option to designate which certificate to use for signing. Please use the 'credential_info' command to obtain more details about each credential ID");
                    System.out.println("Document Signing Credential ID(s): ");
                    for (String credId : dsCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }

                    System.out.println("Document seal Credential ID(s): ");
                    for (String credId : esealCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }
                    return;                  

                } else if (credentialIds.length == 1 && dsCredentialIds.length == 1) {                    
                    isDocSigningCert = true;                    

                } else if (credentialIds.length == 1 && esealCredentialIds.length == 1) {                   
                    isDocSigningCert = false;                   
                }
            }
            // The field is updated so the OTP, authorize and sign calls below all use the chosen
            // ID.
            credentialId = credentialIds[0];
            logger.info("Credential ID retrieved from signatures service: " + credentialId);

            // The first certificate of the returned chain is the one logged; the whole list is
            // handed to the signature builders.
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialIds[0]);
            List<X509Certificate> certs = credentialInfo.getCerts();
            logger.info("Subject DN: " + certs.get(0).getSubjectDN());
            logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
            logger.info("Certificate expiry: " + certs.get(0).getNotAfter());
            
            // `signingTime` is set only on the Office path and must reach both OfficeSignature
            // constructions unchanged. `pdfSig` links the PDF hash step to the later embed step.
            String signingTime = null;           
            String hash = null;
            PdfSignature pdfSig = null;
            
            if(docType.equals("PDF")) {
                
                // These -1 values are passed on unchanged when no position or page is supplied.
                float x = -1, y = -1, width = -1, height = -1;
                int pageNumber = -1;
                
                // Both options must be present; if only one is given, it is silently ignored.
                if (sigFieldPosition != null && pageNo != null) {
                    logger.info("Signature field position values: " + sigFieldPosition);
                    String[] sigFieldPositionArray = sigFieldPosition.split(",");
                    if (sigFieldPositionArray.length != 4) {
                        logger.info("Invalid signature field position value. Must be of form x, y,widhth,height");
                        System.out.print("Error: Invalid signature field position value. Must be of form x, y,widhth,height");
                        return;
                    }
                    try {
                        x = Float.parseFloat(sigFieldPositionArray[0]);
                        y = Float.parseFloat(sigFieldPositionArray[1]);
                        width = Float.parseFloat(sigFieldPositionArray[2]);
                        height = Float.parseFloat(sigFieldPositionArray[3]);
                    } catch (NumberFormatException ex) {
                        logger.error("", ex);
                        System.out.print("Error: Format of signature field position values is not valid");
                        return;
                    }
                    try {
                        // For example, "-page_no 3" gives pageNumber 2, and that zero-based value
                        // is what gets logged.
                        pageNumber = Integer.parseInt(pageNo) - 1; // user friendly (i.e start from 1)
                        logger.info("Page number: " + pageNumber);
                    } catch (NumberFormatException ex) {
                        logger.error("", ex);
                        System.out.print("Error: Invalid page number format");
                        return;
                    }
                }            
                // A random 64-bit value is used as the document ID in the signature info.
                long docId = new Random().nextLong();
                PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
                signatureInfo.setDocumentId(docId);
                signatureInfo.setX(x);
                signatureInfo.setY(y);
                signatureInfo.setWidth(width);
                signatureInfo.setHeight(height);
                signatureInfo.setPageNo(pageNumber);
                signatureInfo.setSigningReason(signingReason);
                signatureInfo.setSigningLocation(signingLocation);
                signatureInfo.setContactInfo(contactInfo);
                signatureInfo.setSignDate(Calendar.getInstance());
                
                pdfSig = new PdfSignature(inputFile, certs);
                pdfSig.setSignatureInfo(signatureInfo);
                pdfSig.setTsaUrl(tsaUrl);
                // The hash covers the PDF as prepared by this PdfSignature instance; the same
                // instance must later embed the signature.
                hash = pdfSig.getHash();
            }
            else{
                                            
                // Produces a GMT timestamp in "yyyy-MM-dd'T'HH:mm:ss" form with "Z" appended. The
                // same string is passed to the second OfficeSignature so the signed content
                // matches this hash.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                signingTime = sdf.format(now.getTime())+"Z";
                
                // External entities and DOCTYPE declarations are disabled. The factory only
                // creates an empty DOM document that OfficeSignature builds into.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc        = dbf.newDocumentBuilder().newDocument();

                // The package is opened read-write. `revert` (rather than close) discards any
                // in-memory changes, so the input file is not modified during hashing.
                OPCPackage container = OPCPackage.open(inputFilePath, PackageAccess.READ_WRITE);
                PackageRelationshipCollection dsigOriginPartTypeRelationships = container.getRelationshipsByType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");

                // A signature-origin relationship already present means the package is signed, so
                // signing is refused.
                if (dsigOriginPartTypeRelationships.size() != 0) {
                    logger.info("document already signed");
                    System.out.print("Error: document already signed");
                    container.revert();
                    return;
                }

                // SHA-256 is always the digest. Only the signature method name varies:
                // ECDSA_SHA256 when the credential's algorithm identifier equals the string below,
                // otherwise RSA_SHA256.
                String hashAlgo = SignatureMethod.RSA_SHA256.getHashAlgo();
                String sigAlgo = null;
                if (credentialInfo.getSignatureAlgorithm().equals("1.2.840.10045.4.3.2")) {
                    sigAlgo = SignatureMethod.ECDSA_SHA256.getName();
                } else {
                    sigAlgo = SignatureMethod.RSA_SHA256.getName();
                }

                try {
                    OfficeSignature officeSignature = new OfficeSignature(container, doc, certs, signingTime, sigAlgo, hashAlgo,tsaLegacyUrl);
                    officeSignature.setSigningReason(signingReason);

                    // The hash is taken before the finally block reverts the package.
                    hash = officeSignature.getHash();
                } finally {
                    container.revert();
                }
            }
            
            // Remains null for e-seal credentials, which the authorize call then receives.
            String otp = null;            
            if(isDocSigningCert){
                // For an online OTP type, the service sends the code and the user types it in. An
                // empty line aborts.
                boolean isOtpTypeOnline = cscApi.isOtpTypeOnline(credentialId);
                
                if(isOtpTypeOnline) {
                    cscApi.sendOtp(credentialId);
                    System.out.println("OTP sent on your registered mobile number");
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    Scanner otpInput = new Scanner(System.in);
                    otp = otpInput.nextLine();
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                }
                else if (totpSecret != null && !totpSecret.equals("")) {

                    //decode base64 encoded secret
                    byte[] totpSeed = java.util.Base64.getDecoder().decode(totpSecret);
                    // `TOTP.getOTP` takes a hex key, so the Base64 seed is decoded and re-encoded
                    // as hex. Invalid Base64 throws IllegalArgumentException, which ends in the
                    // generic catch.
                    String hexKey = Hex.encodeHexString(totpSeed);
                    otp = TOTP.getOTP(hexKey);

                } else {
                    
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    Scanner otpInput = new Scanner(System.in);
                    otp = otpInput.nextLine();
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                }
            }else{
                // The check is for non-null rather than non-empty, so even an empty -totp_secret
                // is rejected for an e-seal.
                if (totpSecret != null) {
                    logger.info("TOTP secret must not be present for eseal");
                    System.out.print("Error: TOTP secret must not be present for eseal");
                    return;
                }
                if (otp != null) {
                    logger.info("OTP must not be present for eseal");
                    System.out.print("Error: OTP must not be present for eseal");
                    return;
                }
            }            
            

            // One hash is authorized for one signature. `signHash` returns an array, and its first
            // element is the Base64 signature value decoded below for PDF.
            String[] hashes = {hash};
            
            String sad = cscApi.getCredentialsAuthorize(credentialId, 1, hashes, otp);
            String signature = cscApi.signHash(credentialId, sad, hashes, credentialInfo.getSignatureAlgorithm())[0];

            logger.info("Signature value: " + signature);
            
            byte[] signedDoc = null;
            
            if (docType.equals("PDF")) {
                
                // Revocation data for the chain is gathered before embedding. `longTermValidation`
                // then adds it to the signed, timestamped PDF.
                List<List<byte[]>> revInfos =  PdfSignature.getRevocationInformation(certs);
                byte[] signedTimestampedPdf = pdfSig.embedSignature(java.util.Base64.getDecoder().decode(signature), credentialInfo.getSignatureAlgorithm());
                
                signedDoc=PdfSignature.longTermValidation(signedTimestampedPdf,revInfos);
            } else {
                
                // The OfficeSignature is rebuilt with the same algorithms and `signingTime` as in
                // the hash phase, because the external signature only fits content identical to
                // what was hashed.
                String hashAlgo = SignatureMethod.RSA_SHA256.getHashAlgo();

                String sigAlgo = null;
                if (credentialInfo.getSignatureAlgorithm().equals("1.2.840.10045.4.3.2")) {
                    sigAlgo = SignatureMethod.ECDSA_SHA256.getName();
                } else {
                    sigAlgo = SignatureMethod.RSA_SHA256.getName();
                }

                OPCPackage container = OPCPackage.open(inputFilePath, PackageAccess.READ_WRITE);
                
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc        = dbf.newDocumentBuilder().newDocument();
                try {
                    OfficeSignature officeSignature = new OfficeSignature(container, doc, certs, signingTime, sigAlgo, hashAlgo,tsaLegacyUrl);
                    officeSignature.setSigningReason(signingReason);
                    // `sign` returns the signed package as bytes. The package itself is reverted
                    // in the finally block, and the bytes are written to disk below.
                    signedDoc = officeSignature.sign(signature);
                } finally {
                    container.revert();
                }
            }
            // A file of the same name in the output directory is overwritten. Otherwise the signed
            // bytes replace the input file.
            if (outputDirPath != null && !outputDirPath.equals("")) {
                try (FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + inputFile.getName())) {
                    fout.write(signedDoc);
                }
                System.out.println("Document signed successfully: " + outputDirPath + File.separator + inputFile.getName());
            } else {
                try (FileOutputStream fout = new FileOutputStream(inputFilePath)) {
                    fout.write(signedDoc);
                }
                System.out.println("Document signed successfully: " + inputFilePath);
            }

        } catch (AccessTokenException ex) {
            // Token and CSC errors print only their message; the full trace goes to the log.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            // Other failures print a stack trace but no "Error:" line.
            ex.printStackTrace();
            logger.error("", ex);
        }
    }

}
