/*
 * Runs a polling loop that signs PDF, DOCX, XLSX and PPTX files found in a configured input folder
 * through a remote signing service. Signed copies go to an output folder and failures go to an
 * error folder. main reads the YAML config once. Each cycle lists the folder with findFiles, and
 * only when files exist does it fetch an access token, check the configured credential and load
 * its certificate chain. Each file then goes through hash, authorize, sign-hash and embed steps,
 * using PdfSignature for PDFs and OfficeSignature otherwise. Delete of the input is attempted on
 * success and on failure, then the cycle sleeps.
 */
package com.selladex.doc.signing.watch.folder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.selladex.doc.signing.watch.folder.config.WatchFolderConfig;
import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.watch.folder.office.OfficeSignature;
import com.selladex.doc.signing.tool.pdf.PdfSignature;
import com.selladex.doc.signing.tool.pdf.PdfSignatureInfo;
import com.selladex.doc.signing.tool.util.AccessToken;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.stream.Collectors;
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

public class App 
{

	static {
		// Loads Log4j settings from log4j2.xml in the working directory; if the file is missing or
		// invalid, the stack trace is printed and startup continues.
		try {
      		InputStream inputStream = new FileInputStream("log4j2.xml");
			ConfigurationSource source = new ConfigurationSource(inputStream);
			Configurator.initialize(null, source);
			inputStream.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		// Both calls run once at class load, before main starts, so they are done before any
		// Office package is opened.
		Init.init();//NOSONAR
        RelationshipTransformProvider.InstallProvider();
	}

	/**
	 * Static initializers run in order, so this logger is created after the static block has
	 * applied log4j2.xml.
	 */
	private static final Logger logger = LogManager.getLogger(App.class);

    public static void main( String[] args )
    {	
		try{
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			// The config file is read once from the working directory, so edits take effect only
			// after restart; a read or mapping failure reaches the outer catch and main returns
			// without polling.
			WatchFolderConfig myConfig = om.readValue(new File("doc_signing_watch_folder.yaml"), WatchFolderConfig.class);

			// Extensions are lower case and have no dot because isEndWith compares them against
			// the lower-cased path.
			String[] fileExt = {"pdf", "docx", "xlsx", "pptx"};	
			while(true){

				// These are reset each cycle and stay null when no files are found; the file loop
				// then runs zero times, so nothing reads them.
				String[] credentialIds = null;
				List<X509Certificate> certs = null;
				CscApi cscApi = null;
				boolean certIndicator = true;

				List<String> files = findFiles(Paths.get(myConfig.getInput_folder_path()), fileExt);
				if(files.size() > 0){					
					logger.info("Client ID: " + myConfig.getClient_id());
					logger.info("Username: " + myConfig.getUser_name());					
					logger.info("oauth2 endpoint: " + myConfig.getOauth2_endpoint());

					// A new token is requested on every cycle that finds files, so no token is
					// carried across the sleep.
					AccessToken accessTokenObj = new AccessToken(myConfig.getClient_id(), myConfig.getUser_name(), myConfig.getPassword(), myConfig.getOauth2_endpoint());
					String accessToken = accessTokenObj.getAccessToken();

					
					logger.info("csc API end point: " + myConfig.getCsc_api_endpoint());
					cscApi = new CscApi(accessToken, myConfig.getCsc_api_endpoint());

					// The configured credential selects the mode: found in the "DS" list sets
					// certIndicator true and a TOTP code is sent later; found only in "DS_ESEAL"
					// sets it false. In neither list, the exception escapes the per-file try,
					// reaches the outer catch and ends main, stopping the watcher.
					String[] dscCredentialIds = cscApi.getCredentialIDs("DS");
					String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
					List<String> credID = Arrays.asList(dscCredentialIds);
					if(credID.contains(myConfig.getCredential_id())){
						certIndicator = true;
						logger.info("doc signing certificate: " + certIndicator);
					}
					else{
						credID = Arrays.asList(esealCredentialIds);
						if(credID.contains(myConfig.getCredential_id())){
							certIndicator = false;
							logger.info("doc signing certificate: " + certIndicator);
						}
						else{
							throw new Exception("invalid credential_id in config file: " + myConfig.getCredential_id());
						}
					}

					credentialIds = new String[1];
					credentialIds[0] = myConfig.getCredential_id(); 

					logger.info("Credential ID: " + credentialIds[0]);
					// Only the first certificate of the chain is logged; the whole list is passed
					// to the PDF and Office signers.
					certs = cscApi.getCredentialInfo(credentialIds[0]).getCerts();
					logger.info("Subject DN: " + certs.get(0).getSubjectDN());
					logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
					logger.info("Certificate expiry: " + certs.get(0).getNotAfter());
				}
				else{
					logger.info("No file(s) present in input folder path for signing: " + myConfig.getInput_folder_path());
				}

				for(String file: files){
					logger.info("file name: " + file);
					org.openxml4j.opc.Package container = null;
					// A failure inside this try moves only the current file to the error folder,
					// and the loop goes on with the next file.
					try{
						String hash = null;
						PdfSignature pdfSig = null; 
						OfficeSignature officeSignature = null;

						String ext = FilenameUtils.getExtension(file).toLowerCase();
						if(ext.equals("pdf")){
							float x = -1, y = -1, width = -1, height = -1;
							int pageNumber = -1;
							// A field position is used only when both settings are present;
							// otherwise every value stays -1. Config pages are one-based: page_no
							// "3" gives pageNumber 2. "50,700,200,60" gives x=50, y=700,
							// width=200, height=60; three or five parts throw and send the file to
							// the error folder.
							if(myConfig.getSig_field_position() != null && myConfig.getPage_no() != null){
								logger.info("Signature field position values: " + myConfig.getSig_field_position());
								String [] sigFieldPositionArray = myConfig.getSig_field_position().split(",");
								if(sigFieldPositionArray.length != 4){
									throw new Exception("Invalid signature field position value. Must be of form x, y,width,height");
								}
								x = Float.parseFloat(sigFieldPositionArray[0]);
								y = Float.parseFloat(sigFieldPositionArray[1]);
								width = Float.parseFloat(sigFieldPositionArray[2]);
								height = Float.parseFloat(sigFieldPositionArray[3]);
								pageNumber = Integer.parseInt(myConfig.getPage_no()) - 1;
								logger.info("Page number: " + pageNumber);
							}
							long docId = new Random().nextLong();
							PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
							signatureInfo.setDocumentId(docId);
							signatureInfo.setX(x);
							signatureInfo.setY(y);
							signatureInfo.setWidth(width);
							signatureInfo.setHeight(height);
							signatureInfo.setPageNo(pageNumber);
							signatureInfo.setSigningReason(myConfig.getSigning_reason());
							signatureInfo.setSigningLocation(myConfig.getSigning_location());
							signatureInfo.setContactInfo(myConfig.getContact_info());
							signatureInfo.setSignDate(Calendar.getInstance());

							pdfSig = new PdfSignature(new File(file), certs);
							pdfSig.setSignatureInfo(signatureInfo);
							pdfSig.setTsaUrl(myConfig.getTsa_url());
							// The signature info and TSA URL are set before getHash is called.
							hash = pdfSig.getHash();
						}
						else{
							// The formatter gets its own GMT zone because a Date carries no zone
							// from the Calendar; the result is yyyy-MM-ddTHH:mm:ss with a literal
							// Z appended.
							Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							String signingTime = sdf.format(now.getTime()) + "Z";

							// This yields an empty namespace-aware Document for OfficeSignature,
							// with external entities and DOCTYPE declarations turned off.
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							dbf.setNamespaceAware(true);
							dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
							Document doc = dbf.newDocumentBuilder().newDocument();

							// The package is opened read-write for in-place signing; an existing
							// digital-signature origin relationship throws, so the file goes to
							// the error folder and the package is reverted.
							container = org.openxml4j.opc.Package.open(file, PackageAccess.READ_WRITE);
							PackageRelationshipCollection dsigOriginPartTypeRelationships = container.getRelationshipsByType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
							if(dsigOriginPartTypeRelationships.size() != 0){
								throw new Exception("document already signed");
							}
							officeSignature = new OfficeSignature(container, doc, certs, signingTime);
							officeSignature.setSigningReason(myConfig.getSigning_reason());
							hash = officeSignature.getHash();
						}

						String otp = null;
						// Only DS credentials get a code; totp_secret is stored as Base64 and
						// TOTP.getOTP takes a hex key, so it is decoded and then hex-encoded.
						if(certIndicator){
							byte[] totpSeed = Base64.getDecoder().decode(myConfig.getTotp_secret());
							String hexKey = Hex.encodeHexString(totpSeed);
							otp = TOTP.getOTP(hexKey);
						}
						// Authorization is requested for exactly 1 signature, and the same
						// credential id and single-element hashes array are passed to signHash
						// with the returned SAD.
						String[] hashes = new String[1];
						hashes[0] = hash;
						String sad = cscApi.getCredentialsAuthorize(
								myConfig.getCredential_id(), 
								1, 
								hashes, 
								otp);
						
						// Index 0 is the signature for the single hash; the same algorithm OID
						// string is passed again to embedSignature for PDFs.
						String signature = cscApi.signHash(
								myConfig.getCredential_id(), 
								sad, 
								hashes, 
								"1.2.840.113549.1.1.11")[0];
						logger.info("Signature value: " + signature);


						byte[] signedDoc = null;
						if(ext.equals("pdf")){
							// The PDF is built in two passes: the decoded signature is embedded
							// first, then longTermValidation adds the revocation data gathered for
							// the chain.
							List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(certs);
							byte[] signedTimestampedPdf = pdfSig.embedSignature(Base64.getDecoder().decode(signature), "1.2.840.113549.1.1.11");
							signedDoc = pdfSig.longTermValidation(signedTimestampedPdf, revInfos);
						}
						else{
							// The Office path gets the Base64 signature string as is, while the
							// PDF path decodes it first.
							signedDoc = officeSignature.sign(signature);
							// The package opened READ_WRITE is closed here; on failure the catch below reverts it.
							container.close();
						}
						
						// The signed bytes go to the output folder under the input name,
						// overwriting any file there; the log then shows whether deleting the
						// input succeeded.
						File f = new File(file);						
						try(FileOutputStream out = new FileOutputStream(myConfig.getOutput_folder_path() + File.separator + f.getName())){
							out.write(signedDoc);
						}
						logger.info("Signed file path: " + myConfig.getOutput_folder_path() + File.separator + f.getName());

						logger.info("File deleted: " + f.delete());

					}
					catch(Exception ex){
						// The original bytes are copied to the error folder under the same name
						// before the input is deleted; if this copy throws, the exception leaves
						// the loop and ends main.
						logger.error("",ex);
						if(container != null){
							container.revert();
						}
						File f = new File(file);
						try(FileOutputStream out = new FileOutputStream(myConfig.getError_folder_path() + File.separator + f.getName())){
							out.write(Files.readAllBytes(Paths.get(file)));
						}
						f.delete();
					}
				}
				// sleep the thread for 5 minutes i.e. 300000 milli seconds
				Thread.sleep(300000);
			}
		}
		catch(Exception ex){
			logger.error("",ex);
		}
    }

	/**
	 * Walks depth 1 only, so subfolders are not searched; the root and other directories are
	 * dropped, and paths whose lower-cased text ends with an extension are kept. A non-directory
	 * path throws, which in main stops the watcher. try-with-resources closes the walk stream.
	 */
	public static List<String> findFiles(Path path, String[] fileExtensions)
    	throws IOException {
       
        if (!Files.isDirectory(path)) {
            throw new IllegalArgumentException("Path must be a directory!");
        }
 
        try(Stream<Path> walk = Files.walk(path, 1)) {
            return walk
                    .filter(p -> !Files.isDirectory(p))
                    // convert path to string first
                    .map(p -> p.toString())
                    .filter(f -> isEndWith(f.toLowerCase(), fileExtensions))
                    .collect(Collectors.toList());
        }
 
    }

	/**
	 * Returns true at the first matching extension and false for an empty array; with no dot in
	 * the check, "a.pdf" matches "pdf", and so does any name ending in those letters.
	 */
	private static boolean isEndWith(String file, String[] fileExtensions){
        boolean result = false;
        for(String fileExtension : fileExtensions){
            if(file.endsWith(fileExtension)){
                result = true;
                break;
            }
        }
        return result;
    }

}
