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
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.stream.Stream;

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

@CommandLine.Command(name = "hash", description = "Pre-compute hash(es) to sign", version = "v1.2.4", mixinStandardHelpOptions = true)
public class HashCommand implements Runnable {
	/**
	 * Assigned at the end of the static block, after Log4j has been configured from the file, so
	 * the logger picks up that configuration.
	 */
	private static final Logger logger;
	static {
		try {
			// If the Log4j config file cannot be read, the stack trace is printed and class
			// loading continues without that configuration.
			InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
			ConfigurationSource source = new ConfigurationSource(inputStream);
			Configurator.initialize(null, source);
			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// init Apache XML security for Office document
		Init.init();

		// Installed once when the class loads, before any Office package is opened for hashing.
		RelationshipTransformProvider.InstallProvider();
		logger = LogManager.getLogger(HashCommand.class);

	}

	@CommandLine.Option(names = { "-access_token" }, description = "Access token", required = true)
	private String accessToken;

	@CommandLine.Option(names = { "-input_dir_path" }, description = "Input directory path where to pick PDF files for hash computation", required = true)
	private String inputDirPath;

	@CommandLine.Option(names = { "-credential_id" }, description = "Credential ID", required = false)
	private String credentialId;

	@CommandLine.Option(names = { "-signing_reason" }, description = "Signing reason", required = false)
	private String signingReason;

	@CommandLine.Option(names = { "-signing_location" }, description = "Signing location - PDF document only", required = false)
	private String signingLocation;

	@CommandLine.Option(names = { "-contact_info" }, description = "Contact info - PDF document only", required = false)
	private String contactInfo;

	/**
	 * Expected as four comma-separated numbers "x,y,width,height"; run applies it only when
	 * -page_no is also given.
	 */
	@CommandLine.Option(names = { "-sig_field_position" }, description = "Signature field position - PDF document only", required = false)
	private String sigFieldPosition;

	/**
	 * One-based page number as typed by the user; run converts it to a zero-based index.
	 */
	@CommandLine.Option(names = { "-page_no" }, description = "Page number - PDF document only", required = false)
	private String pageNo;

	/**
	 * Reports problems by printing an "Error: ..." message and returning rather than throwing, so
	 * the outcome is visible only on the console and in the log.
	 */
	public void run() {
		try {
			logger.info("Command: compute hash(es)");

			Properties props = new Properties();
			try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
				props.load(configStream);
			}
			// getProperty returns null for a missing key, which is then logged as "null" and
			// passed on to CscApi.
			String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
			logger.info("CSC Endpoint: " + cscEndpoint);

			String tsaUrl = props.getProperty("TSA_URL");
			logger.info("TSA URL: " + tsaUrl);

			File inputDir = new File(inputDirPath);
			if (!inputDir.isDirectory()) {
				logger.info("Not a valid input directory: " + inputDir);
				System.out.print("Error: Not a valid input directory - " + inputDir);
				return;
			}

			if (!this.checkValidInputDir(inputDir)) {
				return;
			}

			// new CSC API instance
			CscApi cscApi = new CscApi(this.accessToken, cscEndpoint);

			// fetch certificate info based on provided credential ID or retrieved from
			// signatures service
			boolean isDocSigningCert = true;
			List<X509Certificate> certs = null;
			String[] credentialIds = null;
			// Both lists are fetched even when a credential ID is supplied, because they are
			// needed to classify that ID.
			String[] dsCredentialIds = cscApi.getCredentialIDs("DS");
			String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
			// An empty -credential_id is handled the same way as an absent one.
			if ((this.credentialId != null) && (!this.credentialId.equals(""))) {
				logger.info("Credential ID in input parameter: " + this.credentialId);

				// check whether the input credential belongs to document signing or seal
				List<String> credentialList = Arrays.asList(dsCredentialIds);
				// The DS list is checked first, so an ID found in both lists is treated as a
				// document signing credential.
				if (credentialList.contains(this.credentialId)) {
					isDocSigningCert = true;
				} else {
					credentialList = Arrays.asList(esealCredentialIds);
					if (credentialList.contains(this.credentialId)) {
						isDocSigningCert = false;
					} else {
						logger.info("invalid credential_id in request: " + this.credentialId);
						System.out.print("Error: Invalid credential_id in request: " + this.credentialId);
						return;
					}
				}

				credentialIds = new String[] { this.credentialId };

			} else {
				logger.info("No credential ID provided in input parameter");
				// retrieve credential ID from signatures service
				credentialIds = Stream.concat(Arrays.stream(dsCredentialIds), Arrays.stream(esealCredentialIds)).toArray(String[]::new);
				if (credentialIds.length == 0) {
					logger.info("No credential ID found for this user");
					System.out.print("Error: No credential ID found for this user");
					return;
				}

				// With several candidates the IDs are only listed and the command stops, so the
				// user must run it again with -credential_id; no .meta files are written.
				if (credentialIds.length > 1) {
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
				} else if ((credentialIds.length == 1) && (dsCredentialIds.length == 1)) {
					// document signing credential ID
					isDocSigningCert = true;
				} else if ((credentialIds.length == 1) && (esealCredentialIds.length == 1)) {
					// document seal credential ID
					isDocSigningCert = false;
				}
			}

			// set the credential ID
			this.credentialId = credentialIds[0];
			logger.info("Credential ID retrieved from signatures service: " + this.credentialId);

			// get credential info
			certs = cscApi.getCredentialInfo(credentialIds[0]).getCerts();

			logger.info("Subject DN: " + certs.get(0).getSubjectDN());
			logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
			logger.info("Certificate expiry: " + certs.get(0).getNotAfter());

			// for each file in the input directory
			logger.info("Input directory path: " + inputDirPath);
			// Every entry is processed, and each .meta file lands in this same directory; because
			// "meta" is not an accepted extension, a later run on the same directory fails
			// validation.
			File[] listFiles = inputDir.listFiles();
			String fileExtension = "";
			for (File file : listFiles) {
				// check whether file is PDF or office document
				fileExtension = FilenameUtils.getExtension(file.getName());
				logger.info("File extension: " + fileExtension);

				// After checkValidInputDir, only lowercase pdf, docx, xlsx and pptx files remain,
				// so the else branch handles only the three Office types.
				if (fileExtension.equals("pdf")) {
					// set the default signature field position, page number

					// by default, position is -1, -1 -1, -1
					float x = -1;
					// Left at -1 when no custom position and page are supplied.
					float y = -1;
					float width = -1;
					float height = -1;
					int pageNumber = -1;

					// set custom position
					if ((this.sigFieldPosition != null) && (this.pageNo != null)) {
						// assign signature field position values
						logger.info("Signature field position values: " + this.sigFieldPosition);
						// For example "100, 200,150,50" gives x=100, y=200, width=150 and
						// height=50; Float.parseFloat trims the surrounding spaces.
						String[] sigFieldPositionArray = this.sigFieldPosition.split(",");

						if (sigFieldPositionArray.length != 4) {
							logger.info("Invalid signature field position value. Must be of form x, y,widhth,height");
							System.out.print("Error: Invalid signature field position value. Must be of form x, y,widhth,height");
							// The options are the same for every file, so a bad value fails on the
							// first PDF, before any metadata is written.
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

						// get page number
						try {
							// Unlike Float.parseFloat, Integer.parseInt does not trim, so " 2"
							// fails here.
							pageNumber = Integer.parseInt(this.pageNo);
							// For example -page_no 1 becomes index 0 and -page_no 3 becomes 2.
							pageNumber = pageNumber - 1;

							logger.info("Page number: " + pageNumber);
						} catch (NumberFormatException ex) {
							logger.error("", ex);
							System.out.print("Error: Invalid page number format");
							return;
						}
					}

					// generate document id
					long docId = new Random().nextLong();

					// generate signature metadata
					PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
					signatureInfo.setDocumentId(docId);
					signatureInfo.setX(x);
					signatureInfo.setY(y);
					signatureInfo.setWidth(width);
					signatureInfo.setHeight(height);
					signatureInfo.setPageNo(pageNumber);
					signatureInfo.setSigningReason(this.signingReason);
					signatureInfo.setSigningLocation(this.signingLocation);
					signatureInfo.setContactInfo(this.contactInfo);
					signatureInfo.setSignDate(Calendar.getInstance());
					signatureInfo.setCredentialId(credentialIds[0]);
					signatureInfo.setDocSigningCert(isDocSigningCert);

					// get the hash
					PdfSignature pdfSig = new PdfSignature(file, certs);
					pdfSig.setSignatureInfo(signatureInfo);
					// The hash is stored back into the same info object, so the .meta file carries
					// both the signing settings and the hash.
					String hash = pdfSig.getHash();
					signatureInfo.setHash(hash);

					// save signature metadata in file system
					FileOutputStream foutMetadata = new FileOutputStream(file.getAbsolutePath() + ".meta");
					// Standard Java serialization, so the reader must deserialize the same
					// PdfSignatureInfo class.
					ObjectOutputStream objMetadata = new ObjectOutputStream(foutMetadata);
					objMetadata.writeObject(signatureInfo);
					objMetadata.close();

				} else {
					// signing time
					Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					// The formatter runs in GMT, so the literal "Z" suffix correctly marks the
					// time as UTC.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String signingTime = sdf.format(now.getTime()) + "Z";

					// create new XML document
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// These parser features turn off external entities and reject DOCTYPE
					// declarations.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					// An empty namespace-aware DOM document that OfficeSignature receives along
					// with the package, certificates and signing time.
					Document doc = dbf.newDocumentBuilder().newDocument();

					// get the hash
					org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(), PackageAccess.READ_WRITE);
					OfficeSignature officeSignature = new OfficeSignature(container, doc, certs, signingTime);
					officeSignature.setSigningReason(this.signingReason);
					String hash = officeSignature.getHash();
					// revert closes the package without saving, so computing the hash leaves the
					// Office file unchanged on disk.
					container.revert();

					// save metadata information
					OfficeSignatureInfo signatureInfo = new OfficeSignatureInfo();
					signatureInfo.setSigningTime(signingTime);
					signatureInfo.setHash(hash);
					signatureInfo.setSigningReason(this.signingReason);
					// Equals credentialIds[0] at this point, because run assigned it just before
					// fetching the certificates.
					signatureInfo.setCredentialId(this.credentialId);
					signatureInfo.setDocSigningCert(isDocSigningCert);

					// save signature metadata in file system
					FileOutputStream foutMetadata = new FileOutputStream(file.getAbsolutePath() + ".meta");
					ObjectOutputStream objMetadata = new ObjectOutputStream(foutMetadata);
					objMetadata.writeObject(signatureInfo);
					objMetadata.close();

				}
			}

			System.out.println("Hash command executed successfully. Hash files created at: " + this.inputDirPath);

		} catch (CscApiException ex) {
			// Only CSC API errors are shown to the user by message; any other exception is printed
			// as a stack trace and logged.
			logger.error("", ex);
			System.out.println("Error: " + ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("", ex);
		}
	}

	/**
	 * Stops at the first offending entry, prints why and returns false. Subdirectories, other
	 * extensions, mixing PDF with Office files, an already-signed Office package and more than 100
	 * entries are all rejected. Extension checks are case-sensitive, so "A.PDF" is rejected.
	 */
	private boolean checkValidInputDir(File inputDirPath) throws Exception {
		boolean pdfDocPresent = false;
		boolean officeDocPresent = false;

		// check file extensions in the input directory: only allow pdf, docx, xlsx and
		// pptx
		String fileExtension = "";
		File[] listFiles = inputDirPath.listFiles();
		for (File file : listFiles) {
			if (file.isDirectory()) {
				logger.info("Directory must not be present: " + file.getName());
				System.out.print("Error: Directory must not be present: " + file.getName());
				return false;
			}

			// Entries that are neither a directory nor a regular file are skipped by the type
			// checks but still count toward the 100 limit.
			if (file.isFile()) {
				fileExtension = FilenameUtils.getExtension(file.getName());
				if (fileExtension.equals("pdf")) {
					pdfDocPresent = true;
					// Mixing is caught in either order: with a.docx seen before b.pdf, the check
					// fails at b.pdf.
					if (officeDocPresent) {
						logger.info("Either all PDF or Office(docx, xlsx and pptx) documents must present");
						System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) documents must present");
						return false;
					}
				} else if (fileExtension.equals("docx") || fileExtension.equals("xlsx") || fileExtension.equals("pptx")) {
					officeDocPresent = true;
					if (pdfDocPresent) {
						logger.info("Either all PDF or Office(docx, xlsx and pptx) documents must present");
						System.out.print("Error: Either all PDF or Office(docx, xlsx and pptx) documents must present");
						return false;
					}

					// check whether document is signed or not
					org.openxml4j.opc.Package container = org.openxml4j.opc.Package.open(file.getAbsolutePath(), PackageAccess.READ_WRITE);

					// Origin part and signature existence
					PackageRelationshipCollection dsigOriginPartTypeRelationships = container.getRelationshipsByType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
					// The relationships were read before this call, so reverting here closes the
					// package without changes and leaves the collection available for the size
					// check below.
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

		// check if file count not greater than 100
		if (listFiles.length > 100) {
			logger.info("max 100 files are allowed. Current file count is: " + listFiles.length);
			System.out.print("max 100 files are allowed. Current file count is: " + listFiles.length);
			return false;
		}

		return true;
	}
}
