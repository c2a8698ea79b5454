/*
 * Signs every file in one input directory with a single remote signing round trip. After checking
 * that the directory holds only PDFs or only unsigned docx/xlsx/pptx files, run reads the
 * endpoints from the config file, gets an access token, picks a credential and computes one hash
 * per file. All hashes are then authorized together, with an OTP for document-signing credentials,
 * and signed in one signHash call. A second pass over the same file array rebuilds each signer
 * from the info saved in the first pass and embeds signature i into file i, so both passes depend
 * on the same file order.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.DocSignTool;
import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.watch.folder.office.OfficeSignature;
import com.selladex.doc.signing.tool.office.OfficeSignatureInfo;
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
import java.util.ArrayList;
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "batch_sign", description = "Batch sign", version = "v1.2.4", mixinStandardHelpOptions = true)
public class BatchSignCommand implements Runnable {
	
    static {

        // Runs once when the class loads, before run; any failure loading the Log4j2 configuration
        // is only printed, so the command still proceeds.
        try {
            @SuppressWarnings("deprecation")
			InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The XML security library is initialised and the OPC relationship transform provider is
        // installed here, ahead of any Office package handling in run.
        Init.init();
        RelationshipTransformProvider.InstallProvider();
    }
    
    private static final Logger logger = LogManager.getLogger(BatchSignHashCommand.class);

	/**
	 * Username and password are passed to AccessToken together with the client ID and OAuth2
	 * endpoint from the config file.
	 */
	@Option(names = "-username", description = "RA username", required = true)
	private String username;
	
	@Option(names = "-password", description = "RA password", required = true)
	private String password;
	
	/**
	 * When absent or empty, run chooses the user's only credential itself; when given, it must be
	 * one of the user's DS or DS_ESEAL credential IDs.
	 */
	@Option(names = "-credential_id", description = "Credential ID", required = false)
	private String credentialId;
	
	//File System Location of the input Folder                (Mandatory)
	@Option(names = "-input_dir_path", description = "Input directory path where to pick unsigned files", required = true)
	private String inputDirPath;
	
	/**
	 * Each signed file is written here under its input file name; this command does not create the
	 * directory.
	 */
	@Option(names = "-output_dir_path", description = "Directory where signed code objects will be written", required = true)
	private String outputDirPath;
	
	//TOTP secret with base 64 encoded (Optional)
	//Must not be present for E-seals
	@Option(names = "-totp_secret", description = "TOTP secret", required = false)
	private String totpSecret;
	
	//(Optional)
	@Option(names = "-signing_reason", description = "Signing reason", required = false)
	private String signingReason;
	
	//(Optional)
	@Option(names = "-signing_location", description = "Signing location - PDF document only", required = false)
	private String signingLocation;
	
	//(Optional)
	@Option(names = "-contact_info", description = "Contact info - PDF document only", required = false)
	private String contactInfo;

	//Signature field position, four comma separated value of signature box coordinates (x,y,width,height in PDF document bounds) (optional, PDF signing only)
	@Option(names = "-sig_field_position", description = "Signature field position - PDF document only", required = false)
	private String sigFieldPosition;
	
	//Page number of signature box (1 based indexing) (Optional, PDF signing only)
	@Option(names = "-page_no", description = "Page number - PDF document only", required = false)
	private String pageNo;
	
	@Override
	public void run() {
		// Problems are reported by printing a message and returning rather than throwing; token
		// and CSC API failures print their message, and any other exception prints a stack trace.
		try {
			
			logger.info("Command: Batch sign command");
			
    		// read properties
            Properties props = new Properties();
            // A key missing from the config file yields null from getProperty, and that null is
            // passed on as is.
            try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configStream);
            }
            
            String clientId = props.getProperty(DocSignTool.CLIENT_ID);
            logger.info("Client ID: " + clientId);
            
            String oauth2Endpoint = props.getProperty(DocSignTool.OAUTH2_ENDPOINT);
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            
            String cscEndpoint = props.getProperty(DocSignTool.CSC_API_ENDPOINT);
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            String tsaUrl = props.getProperty(DocSignTool.TSA_URL);
            logger.info("TSA URL: " + tsaUrl);
            
            File inputDir = new File(inputDirPath);
            if(!inputDir.isDirectory()) {
            	logger.info("Not a valid input directory: " + inputDir);
            	System.out.print("Error: Not a valid input directory - " + inputDir);
            	return;
            }
            
            // The directory is validated before the token request, so a rejected directory makes
            // no network call.
            if(!checkValidInputDir(inputDir)) {
            	return;
            }
			
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
			
			CscApi cscApi = new CscApi(accessToken, cscEndpoint);
			
			// Stays true unless a single e-seal credential is found or an explicit e-seal ID is
			// given; false later skips the OTP step.
			boolean isDocSigningCert = true;

			// Both lists are fetched even when an ID is given, because a given ID is classified by
			// the list that contains it.
			String[] dsCredentialIds = cscApi.getCredentialIDs("DS");
			String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
			
			String[] credentialIds = null;
			
			if(credentialId == null || credentialId.equals("")) {
				logger.info("No credential ID provided in input parameter");
				
				credentialIds = Stream.concat(Arrays.stream(dsCredentialIds), Arrays.stream(esealCredentialIds))
			                .toArray(String[]::new);
				
				if(credentialIds.length == 0) {
					logger.info("No credential ID found for this user");
					System.out.print("Error: No credential ID found for this user");
					return;
				}
				
				// With several credentials the user must choose: both lists are printed and the
				// command ends without signing, e.g. DS [a] and DS_ESEAL [b] give length 2.
				if (credentialIds.length > 1) {
					System.out.println("Document Signing Credential ID(s): ");
					for (String credId : dsCredentialIds) {
						logger.info("Credential ID: " + credId);
                        System.out.println("- "+credId);
					}
					
					System.out.println("Document seal Credential ID(s): ");
					for (String credId : esealCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- "+credId);
                    }
					
					return;
				}
				
				// Exactly one ID remains and its source list sets the type: DS [a] with DS_ESEAL
				// [] gives true, DS [] with DS_ESEAL [b] gives false.
				if(credentialIds.length == 1 && dsCredentialIds.length == 1)
				{
					isDocSigningCert = true;
				} else if(credentialIds.length == 1 && esealCredentialIds.length == 1) {
					isDocSigningCert = false;
				}
			
			} else {
				logger.info("Credential ID in input parameter: " + credentialId);
				// DS is checked first, so an ID present in both lists is treated as document
				// signing.
				List<String> credentialList = Arrays.asList(dsCredentialIds); 
				if (credentialList.contains(credentialId)) {
					isDocSigningCert = true;
				} else {
					credentialList = Arrays.asList(esealCredentialIds); 
					if(credentialList.contains(credentialId)) {
					   isDocSigningCert = false;
					} else {
						logger.info("invalid credential_id in request: " + credentialId);
						System.out.print("Error: Invalid credential_id in request: " + credentialId);
						return;
					}
				}
				
				credentialIds = new String[] { credentialId };
			}
			
			credentialId = credentialIds[0];
			logger.info("Credential ID retrieved from signatures service: " + credentialId);
			
			// Only the first certificate is logged; the whole list is given to every PdfSignature
			// and OfficeSignature.
			List<X509Certificate> certs = cscApi.getCredentialInfo(credentialIds[0]).getCerts();
	
            logger.info("Subject DN: " + certs.get(0).getSubjectDN());
            logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
            logger.info("Certificate expiry: " + certs.get(0).getNotAfter());
            
			List<String> hashesList = new ArrayList<String>();
			List<PdfSignatureInfo> pdfSignatureInfoList = new ArrayList<PdfSignatureInfo>();
			List<OfficeSignatureInfo> officeSignatureInfoList = new ArrayList<OfficeSignatureInfo>();
			
			logger.info("Input directory path: " + inputDirPath);
			
			File inputPath = new File(inputDirPath);
			
			File[] listFiles = inputPath.listFiles();
			String fileExtension;
			// First pass computes hashes only and writes nothing. Hashes are appended in file
			// order, so index i of the hash list, of the info list for the file type and of the
			// returned signatures all refer to listFiles[i].
			for(File file: listFiles) {

				fileExtension = FilenameUtils.getExtension(file.getName());
				logger.info("File extension: " + fileExtension);
				if(fileExtension.equals("pdf")) {

					float x = -1, y = -1, width = -1, height = -1;
					int pageNumber = -1;
					
					// Position and page apply only when both options are given; otherwise all five
					// values stay -1. Example: 50,100,200,60 with page 3 gives x 50, y 100, width
					// 200, height 60 and zero-based page 2.
					if(sigFieldPosition != null && pageNo != null) {
						
						logger.info("Signature field position values: " + sigFieldPosition);
						String[] sigFieldPositionArray = sigFieldPosition.split(",");
						// A value with three or five parts, such as 50,100,200, ends the command
						// before anything is signed.
						if(sigFieldPositionArray.length != 4) {
							logger.info("Invalid signature field position value. Must be of form x, y," +
									"widhth,height");
							System.out.print("Error: Invalid signature field position value. Must be of form x, y," +
									"widhth,height");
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

						// Convert to zero based value of page
						try {
							pageNumber = Integer.parseInt(pageNo);
							pageNumber = pageNumber - 1;
							logger.info("Page number: " + pageNumber);
						} catch (NumberFormatException ex) {
							logger.error("", ex);
							System.out.print("Error: Invalid page number format");
							return;
						}
					}
					
					long docId = new Random().nextLong();
					
					// Each PDF gets its own info object, including its sign date; the second pass
					// reuses this object so the embedded signature fits the hash computed now.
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
					signatureInfo.setCredentialId(credentialIds[0]);
					
					PdfSignature pdfSig = new PdfSignature(file, certs);
					pdfSig.setSignatureInfo(signatureInfo);
					
					String hash = pdfSig.getHash();
					hashesList.add(hash);
					pdfSignatureInfoList.add(signatureInfo);

				} else {
					// Signing time
					Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					// Signing time is UTC in the form yyyy-MM-ddTHH:mm:ss with a literal Z
					// appended; it is stored with the hash because the second pass rebuilds the
					// signature with the same time.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String signingTime = sdf.format(now.getTime()) + "Z";

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);

					// External entities and DOCTYPE declarations are switched off on this factory;
					// the document itself is created empty and given to OfficeSignature.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

					Document doc = dbf.newDocumentBuilder().newDocument();

					org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(),
							PackageAccess.READ_WRITE);
					
					OfficeSignature officeSignature = new OfficeSignature(container, doc, certs, signingTime);
					officeSignature.setSigningReason(signingReason);
					
					String hash = officeSignature.getHash();
					// revert closes the package without saving, so the input file stays unsigned;
					// the second pass opens it again.
					container.revert();
					
					OfficeSignatureInfo signatureInfo = new OfficeSignatureInfo();
					signatureInfo.setSigningTime(signingTime);
					signatureInfo.setHash(hash);
					signatureInfo.setSigningReason(signingReason);
					signatureInfo.setCredentialId(credentialId);
					
					hashesList.add(hash);
					officeSignatureInfoList.add(signatureInfo);
				}
			}
			
			String[] hashes = new String[hashesList.size()];
			hashesList.toArray(hashes);
			
			PdfSignatureInfo[] pdfSignatureInfos = null;
			OfficeSignatureInfo[] officeSignatureInfos = null;
			
			// Only one of the two arrays is filled and the other stays null; the directory check
			// ensures all files share one type, so the second pass reads only the filled one.
			if(pdfSignatureInfoList.size() > 0) {
				pdfSignatureInfos = new PdfSignatureInfo[pdfSignatureInfoList.size()];
				pdfSignatureInfoList.toArray(pdfSignatureInfos);
			} else {
				officeSignatureInfos = new OfficeSignatureInfo[officeSignatureInfoList.size()];
				officeSignatureInfoList.toArray(officeSignatureInfos);
			}
			
			String otp = null;
			// Only document-signing credentials need an OTP: an online OTP is sent by the service
			// and typed in; otherwise it is typed in unless a TOTP secret is given, in which case
			// it is computed locally.
			if(isDocSigningCert) {
				
				boolean isOtpTypeOnline = cscApi.isOtpTypeOnline(credentialId);
				if(isOtpTypeOnline) {
					cscApi.sendOtp(credentialId);
					System.out.println("OTP sent on your registered mobile number");
					System.out.print("Enter the OTP - Press enter to continue: ");
					Scanner otpInput = new Scanner(System.in);
					otp = otpInput.nextLine();
					
					if(otp == null || otp.equals("")) {
						System.out.print("Error: OTP not provided");
						return;
					}
				} else {
					if(totpSecret == null || totpSecret.equals("")) {
						
						System.out.print("Enter the OTP - Press enter to continue: ");
						Scanner otpInput = new Scanner(System.in);
						otp = otpInput.nextLine();
						
						if(otp == null || otp.equals("")) {
							System.out.print("Error: OTP not provided");
							return;
						}
					} else {
						// TOTP.getOTP takes a hex key, so the Base64 secret is re-encoded: AQID
						// decodes to bytes 01 02 03 and becomes 010203.
						byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
		            	String hexKey = Hex.encodeHexString(totpSeed);
		        		otp = TOTP.getOTP(hexKey);
					}
				}
				
			} else {
				// Only a null secret passes for an e-seal; an empty string given on the command
				// line is still rejected.
				if(totpSecret != null) {
					logger.info("TOTP secret must not be present for eseal");
					System.out.print("Error: TOTP secret must not be present for eseal");
					return;
				}
			
				if(otp != null) {
					logger.info("OTP must not be present for eseal");
					System.out.print("Error: OTP must not be present for eseal");
					return;
				}
			}
			
			// One authorization covers the whole batch, with the hash count and every hash in file
			// order.
			String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);
			// The same algorithm OID is passed to embedSignature below, so each embedded signature
			// names the algorithm signHash used.
			String[] signatures = cscApi.signHash(credentialId, sad, hashes, "1.2.840.113549.1.1.11");

	        // Revocation data is fetched once for the certificate chain and shared by every PDF.
	        List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(certs);
	        
	        int i = 0;
			// Second pass walks the same listFiles array, so i matches the hash order of the first
			// pass.
			for(File file: listFiles) {

				fileExtension = FilenameUtils.getExtension(file.getName());

				byte[] signedDocument = null;
				if(fileExtension.equals("pdf")) {
					PdfSignature pdfSig = new PdfSignature(file, certs);
					pdfSig.setTsaUrl(tsaUrl);
					pdfSig.setSignatureInfo(pdfSignatureInfos[i]);
					
					// The decoded signature is embedded using the TSA URL from the config, and the
					// result is then extended with the shared revocation data.
					byte[] signedTimestampedPdf = pdfSig.embedSignature(Base64.getDecoder().decode(signatures[i]), "1.2.840.113549.1.1.11");
					
					//Embed revocation information and convert to PAdES - Long Term Validation
					signedDocument = pdfSig.longTermValidation(signedTimestampedPdf, revInfos);
					
				} else {
					
					org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(),
							PackageAccess.READ_WRITE);

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);

					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					
					Document doc = dbf.newDocumentBuilder().newDocument();
					
					OfficeSignature officeSignature = new OfficeSignature(container, doc,
							certs, officeSignatureInfos[i].getSigningTime());
					
					officeSignature.setSigningReason(officeSignatureInfos[i].getSigningReason());
					
					// The Base64 signature string is passed as is; revert then closes the package
					// without saving, and only the returned bytes are written out.
					signedDocument = officeSignature.sign(signatures[i]);
					container.revert();
				}
				
				// Output keeps the input file name, so an existing file with that name in the
				// output directory is overwritten.
				try (FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + file.getName())) {
					fout.write(signedDocument);
				}
				i++;
			}
			System.out.println("Batch sign command executed successfully. Output directory for signed files: " + outputDirPath);
		} catch(AccessTokenException ex) {
			logger.error("", ex);
			System.out.println("Error: " + ex.getMessage());
		} catch(CscApiException ex) {
			logger.error("", ex);
			System.out.println("Error: " + ex.getMessage());
		} catch(Exception ex) {
			ex.printStackTrace();
			logger.error("", ex);
	    }
	}
	
	/**
	 * Returns false after printing the reason at the first problem: a subdirectory, an extension
	 * other than pdf, docx, xlsx or pptx (compared case-sensitively, so report.PDF fails), a mix
	 * of PDF and Office files, or an Office package that already has a digital-signature origin
	 * relationship. An empty directory passes.
	 */
	private boolean checkValidInputDir(File inputDirPath) throws Exception {
		boolean pdfDocPresent = false;
		boolean officeDocPresent = false;
		String fileExtension;
		File[] listFiles = inputDirPath.listFiles();
		for(File file: listFiles) {
			
			if(file.isDirectory()) {
				logger.info("Directory must not be present: " + file.getName());
				System.out.print("Error: Directory must not be present: " + file.getName());
				return false;
			}

			if(file.isFile()) {
				fileExtension = FilenameUtils.getExtension(file.getName());
				if(fileExtension.equals("pdf")) {
					pdfDocPresent = true;
					if(officeDocPresent) {
						logger.info("Either all PDF or Office(docx, xlsx and pptx) "
								+ "documents must present");
						System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) "
								+ "documents must present");
						return false;
					}
				} else if(fileExtension.equals("docx") || fileExtension.equals("xlsx") || fileExtension.equals("pptx")) {
					officeDocPresent = true;
					if(pdfDocPresent) {
						logger.info("Either all PDF or Office(docx, xlsx and pptx) "
								+ "documents must present");
						System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) "
								+ "documents must present");
						return false;
					}
					
					// Each Office file is opened only to look for the signature origin
					// relationship, then reverted without saving.
					org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(),
							PackageAccess.READ_WRITE);
					PackageRelationshipCollection dsigOriginPartTypeRelationships = container.
							getRelationshipsByType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
					container.revert();
					
					if (dsigOriginPartTypeRelationships.size() != 0) {
						logger.info("Document already signed: " + file.getName());
						System.out.print("Error: document already signed: " + file.getName());
						return false;
					}
					
				} else {
					logger.info("Error: File extension not allowed: " + file.getName());
					System.out.print("Error: File extension not allowed: " + file.getName());
					return false;
				}
			}
		}

		//check if there are more than 100 files
		if(listFiles.length > 100) {
			logger.info("max 100 files are allowed. Current file count is: " + listFiles.length);
			System.out.print("max 100 files are allowed. Current file count is: " + listFiles.length);
			return false;
		}
		
		return true;
	}

}
