package com.selladex.doc.signing.tool.commands;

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
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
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
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.xml.security.Init;
import org.openxml4j.opc.PackageAccess;
import org.openxml4j.opc.PackageRelationshipCollection;
import org.openxml4j.opc.signature.RelationshipTransformProvider;
import org.w3c.dom.Document;

import picocli.CommandLine;

/**
 * Picocli fills the annotated fields from the command line before calling run(), so each
 * invocation reads them fresh and may overwrite credentialId.
 */
@CommandLine.Command(
        name = "sign",
        description = "Sign document",
        version = "v1.2.4",
        mixinStandardHelpOptions = true)
public class SignCommand implements Runnable {
    private final static Logger logger;
    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;
    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;
    @CommandLine.Option(names = "-credential_id", description = "Credential ID", required = false)
    private String credentialId;
    @CommandLine.Option(names = "-input_file_path", description = "Path of the document to be signed", required = true)
    private String inputFilePath;
    @CommandLine.Option(names = "-output_dir_path", description = "Directory where signed document will be written", required = false)
    private String outputDirPath;
    @CommandLine.Option(names = "-totp_secret", description = "TOTP secret", required = false)
    private String totpSecret;
    @CommandLine.Option(names = "-signing_reason", description = "Signing reason", required = false)
    private String signingReason;
    @CommandLine.Option(names = "-signing_location", description = "Signing location - PDF document only", required = false)
    private String signingLocation;
    @CommandLine.Option(names = "-contact_info", description = "Contact info - PDF document only", required = false)
    private String contactInfo;
    @CommandLine.Option(names = "-sig_field_position", description = "Signature field position - PDF document only", required = false)
    private String sigFieldPosition;
    @CommandLine.Option(names = "-page_no", description = "Page number - PDF document only", required = false)
    private String pageNo;
    @CommandLine.Option(names = "-override", description = "Overrides the input file after signing, if this parameter is set and no -output_dir_path parameter", required = false)
    private boolean override;

    static {
        try {
            InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The XML security library and the relationship transform must be registered before any
        // Office signature is built in run().
        Init.init();
        RelationshipTransformProvider.InstallProvider();
        logger = LogManager.getLogger(SignCommand.class);
    }

    @Override
    public void run() {
        try {
            logger.info("Command: sign");
            Properties props = new Properties();
            props.load(new FileInputStream(Paths.getConfigFilePath()));
            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);
            // With no output directory the signed bytes overwrite the input file. -override skips
            // the confirmation; otherwise only "y" or "n" (any case) is accepted, and any other
            // answer aborts.
            if (outputDirPath == null || outputDirPath.equals("")) {
                if (override) {
                    //do nothing - continue
                } else {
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
            } else {
                File outputDir = new File(outputDirPath);
                // The output directory must already exist; it is never created here.
                if (!outputDir.isDirectory()) {
                    logger.info("Not a valid output directory: " + outputDirPath);
                    System.out.print("Error: Not a valid output directory - " + outputDirPath);
                    return;
                }
                logger.info("Output directory path: " + outputDir);
            }
            File inputFile = new File(inputFilePath);
            if (!inputFile.exists()) {
                logger.info("Invalid input file path: " + inputFile);
                System.out.print("Error: Invalid input file path - " + inputFile);
                return;
            }
            logger.info("Input file path: " + inputFilePath);

            String docType;
            String ext = FilenameUtils.getExtension(inputFilePath);
            // Extension matching is case-sensitive, so "report.PDF" is rejected. The extension
            // alone picks the signing path; the content is not checked.
            if (ext.equals("pdf")) {
                docType = "PDF";
            } else if (ext.equals("docx") || ext.equals("xlsx") || ext.equals("pptx")) {
                docType = "Office";
            } else {
                logger.info("only PDF/DOCX/XLSX/PPTX documents are allowed");
                System.out.print("Error: only PDF/DOCX/XLSX/PPTX documents are allowed");
                return;
            }
            logger.info("File type: " + ext);
            logger.info("Document type: " + docType);
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            String[] credentialIds = null;
            boolean isDocSigningCert = true;
            // Both lists are fetched on every run. With an explicit ID they are used only to
            // classify it; without one they are the candidate set.
            String[] dsCredentialIds = cscApi.getCredentialIDs("DS");
            String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
            // The document-signing list is checked first, so an ID present in both lists is
            // treated as document signing and needs an OTP.
            if (credentialId != null && !credentialId.equals("")) {
                logger.info("Credential ID in input parameter: " + credentialId);
                List<String> credentialList = Arrays.asList(dsCredentialIds);
                if (credentialList.contains(credentialId)) {
                    isDocSigningCert = true;
                } else {
                    credentialList = Arrays.asList(esealCredentialIds);
                    if (credentialList.contains(credentialId)) {
                        isDocSigningCert = false;
                    } else {
                        logger.info("invalid credential_id in request: " + credentialId);
                        System.out.print("Error: Invalid credential_id in request: " + credentialId);
                        return;
                    }
                }
                credentialIds = new String[]{credentialId};
            } else {
                logger.info("No credential ID provided in input parameter");
                // Automatic selection only works when the user has exactly one credential across
                // both types. Zero or several stop here, and several print every ID grouped by
                // type.
                credentialIds = Stream.concat(Arrays.stream(dsCredentialIds), Arrays.stream(esealCredentialIds)).toArray(String[]::new);
                if (credentialIds.length == 0) {
                    logger.info("No credential ID found for this user");
                    System.out.print("Error: No credential ID found for this user");
                    return;
                }
                if (credentialIds.length > 1) {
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
                }
                // exactly one credential ID remains; it is registered
                // either as document signing or as eseal
                if (credentialIds.length == 1 && dsCredentialIds.length == 1) {
                    isDocSigningCert = true;
                } else if (credentialIds.length == 1 && esealCredentialIds.length == 1) {
                    isDocSigningCert = false;
                }
            }
            // From here credentialId always holds the credential used for every later CSC call,
            // whether it came from the option or was picked automatically.
            credentialId = credentialIds[0];
            logger.info("Credential ID retrieved from signatures service: " + credentialId);
            // Only the first certificate is logged. The whole list is passed to the PDF or Office
            // signer.
            List<X509Certificate> certs = cscApi.getCredentialInfo(credentialIds[0]);
            logger.info("Subject DN: " + certs.get(0).getSubjectDN());
            logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
            logger.info("Certificate expiry: " + certs.get(0).getNotAfter());
            String hash = null;
            PdfSignature pdfSig = null;
            OfficeSignature officeSignature = null;
            if (docType.equals("PDF")) {
                // -1 means "no visible field position". It stays -1 unless both
                // -sig_field_position and -page_no are given; either one alone is ignored.
                float x = -1;
                float y = -1;
                float width = -1;
                float height = -1;
                int pageNumber = -1;
                if (sigFieldPosition != null && pageNo != null) {
                    logger.info("Signature field position values: " + sigFieldPosition);
                    // Expects exactly four comma-separated floats, x,y,width,height. For example
                    // "50,700,200,50" gives x=50, y=700, width=200, height=50.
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
                        // -page_no is 1-based on the command line and stored 0-based. For example
                        // 1 becomes 0. Values below 1 are not rejected here.
                        pageNumber = Integer.parseInt(pageNo) - 1;
                        logger.info("Page number: " + pageNumber);
                    } catch (NumberFormatException ex) {
                        logger.error("", ex);
                        System.out.print("Error: Invalid page number format");
                        return;
                    }
                }
                // A random document ID is assigned on every run, so signing the same file twice
                // gives different IDs.
                long docId = (new Random()).nextLong();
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
                // Only the hash leaves this machine. The signature comes back from the CSC service
                // and is embedded into pdfSig later.
                hash = pdfSig.getHash();
            } else {
                // The timestamp is formatted in GMT, so the literal "Z" suffix is correct. The
                // pattern gives "yyyy-MM-ddTHH:mm:ssZ" with no fractional seconds.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String signingTime = sdf.format(now.getTime()) + "Z";
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                // These features turn off external entity resolution and reject DOCTYPE
                // declarations in the builder's documents.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = dbf.newDocumentBuilder().newDocument();
                // The package is opened read-write because OfficeSignature adds signature parts to
                // this same container.
                org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(inputFilePath, PackageAccess.READ_WRITE);
                PackageRelationshipCollection dsigOriginPartTypeRelationships =
                        container.getRelationshipsByType(
                                "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin"
                        );
                // A digital-signature origin relationship means the package already carries a
                // signature, and this command refuses to add a second one.
                if (dsigOriginPartTypeRelationships.size() != 0) {
                    logger.info("document already signed");
                    System.out.print("Error: document already signed");
                    return;
                }
                officeSignature = new OfficeSignature(container, doc, certs, signingTime);
                officeSignature.setSigningReason(signingReason);
                hash = officeSignature.getHash();
            }
            // otp stays null for eseal credentials
            String otp = null;
            if (isDocSigningCert) {
                // Three ways to get an OTP for document signing. Online credentials have the
                // server send one and the user types it. Otherwise a TOTP secret generates it
                // locally. Otherwise the user is prompted.
                boolean isOtpTypeOnline = cscApi.isOtpTypeOnline(credentialId);
                if (isOtpTypeOnline) {
                    cscApi.sendOtp(credentialId);
                    System.out.println("OTP sent on your registered mobile number");
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    Scanner otpInput = new Scanner(System.in);
                    otp = otpInput.nextLine();
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                } else if (totpSecret != null && !totpSecret.equals("")) {
                    // TOTP.getOTP takes a hex key, so the Base64 secret is re-encoded. For example
                    // "AQID" gives bytes 01 02 03, which becomes "010203".
                    byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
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
            } else {
                // For an eseal credential a -totp_secret is rejected even if it is empty. The
                // document-signing branch instead treats an empty secret as absent.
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
            String[] hashes = new String[]{hash};
            // The authorization covers exactly one signature, matching the single hash sent to
            // signHash.
            String sad = cscApi.getCredentialsAuthorize(credentialId, 1, hashes, otp);
            // The OID is sha256WithRSAEncryption. The service returns one Base64 signature per
            // hash, in order.
            String signature = cscApi.signHash(credentialId, sad, hashes, "1.2.840.113549.1.1.11")[0];
            logger.info("Signature value: " + signature);
            byte[] signedDoc = null;
            if (docType.equals("PDF")) {
                // Revocation data is gathered from the certificates before embedding, then added
                // after the timestamped signature for long-term validation.
                List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(certs);
                byte[] signedTimestampedPdf = pdfSig.embedSignature(Base64.getDecoder().decode(signature));
                signedDoc = pdfSig.longTermValidation(signedTimestampedPdf, revInfos);
            } else {
                // The Office path receives the Base64 string as-is. The PDF path decodes it first.
                signedDoc = officeSignature.sign(signature);
            }
            if (outputDirPath != null && !outputDirPath.equals("")) {
                // The output keeps the input file's name, so an existing file with that name in
                // the directory is replaced.
                FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + inputFile.getName());
                fout.write(signedDoc);
                fout.close();
                System.out.println("Document signed successfully: " + outputDirPath + File.separator + inputFile.getName());
            } else {
                FileOutputStream fout = new FileOutputStream(inputFilePath);
                fout.write(signedDoc);
                fout.close();
                System.out.println("Document signed successfully: " + inputFilePath);
            }
        } catch (AccessTokenException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }
}
