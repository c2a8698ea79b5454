/*
 * Signs one or more base64 hashes through a CSC signing service and writes the comma-joined
 * signatures to signatures.sig in the output directory. The static block configures log4j from a
 * file before the logger is created. run reads the client ID and endpoints from a properties file
 * and gets an OAuth2 token with the given username and password. It lists the user's DS and
 * DS_ESEAL credentials, picks one, and gets an OTP for a DS credential. It then authorizes that
 * credential for the hashes and signs them. Validation failures print an "Error:" line and return
 * without signing.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

import picocli.CommandLine;

/**
 * Picocli builds this command from the annotated fields, and mixinStandardHelpOptions adds the
 * help and version options that print the version string given here.
 */
@CommandLine.Command(
        name = "sign_hash",
        description = "Sign the hash(es)",
        version = "v1.2.4",
        mixinStandardHelpOptions = true)
public class SignHashCommand implements Runnable {
    /**
     * Assigned in the static block only after log4j has been configured, so the logger uses that
     * configuration.
     */
    private static final Logger logger;
    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;
    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;
    @CommandLine.Option(names = "-credential_id", description = "Credential ID", required = false)
    private String credentialId;
    /**
     * Split on commas with no trimming, so "a, b" sends " b" as the second hash; the number of
     * pieces is the number of signatures requested.
     */
    @CommandLine.Option(names = "-hash", description = "Comma separated base64 encoded hash(es) to sign", required = true)
    private String hash;
    /**
     * Expected in base64; it is decoded and hex-encoded before the OTP is computed, and it must be
     * absent for an eseal credential.
     */
    @CommandLine.Option(names = "-totp_secret", description = "TOTP secret", required = false)
    private String totpSecret;
    /**
     * Must name an existing directory; run checks this before any network call.
     */
    @CommandLine.Option(names = "-output_dir_path", description = "Directory where comma separated signature values will be written", required = true)
    private String outputDirPath;

    static {
        // If the log4j file cannot be read, the stack trace is printed and the logger is still
        // obtained afterwards under log4j's default setup.
        try {
            InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger = LogManager.getLogger(SignHashCommand.class);
    }

    @Override
    public void run() {
        try {
            logger.info("Command: sign hash");
            // A missing key yields null, which is logged and passed on unchanged to the token and
            // CSC clients.
            Properties props = new Properties();
            try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configStream);
            }
            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            File outputDir = new File(outputDirPath);
            if (!outputDir.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return;
            }
            logger.info("Output directory path: " + outputDir);
            // The token is fetched once and reused for every CSC call below.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            String[] credentialIds = null;
            boolean isDocSigningCert = true;
            // Both lists are fetched even when an ID was given, because the ID's type decides
            // whether an OTP is needed.
            String[] dsCredentialIds = cscApi.getCredentialIDs("DS");
            String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
            // A given ID is looked up in the DS list first, so an ID present in both lists is
            // treated as document signing and asks for an OTP.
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
                // DS IDs come first, then eseal IDs; with 1 DS and 0 eseal IDs the array has
                // length 1 and signing proceeds, with 1 and 1 it has length 2 and the lists are
                // printed.
                credentialIds = Stream.concat(Arrays.stream(dsCredentialIds), Arrays.stream(esealCredentialIds)).toArray(String[]::new);
                if (credentialIds.length == 0) {
                    logger.info("No credential ID found for this user");
                    System.out.print("Error: No credential ID found for this user");
                    return;
                }
                // This path prints the choices and returns without writing any file or an "Error:"
                // line.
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
            // For a given ID this reassigns the same value; otherwise it takes the only ID found.
            credentialId = credentialIds[0];
            logger.info("Credential ID retrieved from signatures service: " + credentialId);

            // otp stays null for eseal credentials
            String otp = null;
            if (isDocSigningCert) {
                if (totpSecret != null && !totpSecret.equals("")) {
                    // The secret's decoded bytes are turned into a hex string because TOTP.getOTP
                    // takes its key in hex, and the code it returns is used as the OTP.
                    byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
                    String hexKey = Hex.encodeHexString(totpSeed);
                    otp = TOTP.getOTP(hexKey);
                } else {
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    // An empty line aborts; if stdin is already closed, nextLine throws and the
                    // generic catch below only logs it.
                    Scanner otpInput = new Scanner(System.in);
                    otp = otpInput.nextLine();
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                }
            } else {
                // Any non-null secret, even an empty string, rejects an eseal credential, whereas
                // for DS an empty secret falls back to prompting.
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
            // For "aGFzaDE=,aGFzaDI=" this gives two entries; the count and the hashes go to
            // authorization, whose returned SAD string then authorizes signHash for that
            // credential.
            String[] hashes = hash.split(",");
            String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);
            // The algorithm identifier is a fixed string, the same for every credential type.
            String[] signatures = cscApi.signHash(credentialId, sad, hashes, "1.2.840.113549.1.1.11");
            // Joins the signatures with commas and no trailing comma, for example ["s1","s2"]
            // becomes "s1,s2".
            StringBuilder sigs = new StringBuilder();
            for (int i = 0; i < signatures.length; i++) {
                sigs.append(signatures[i]);
                if (i != signatures.length - 1) {
                    sigs.append(",");
                }
            }
            // The file name is fixed, so each run overwrites an earlier signatures.sig; getBytes
            // uses the platform default charset.
            FileOutputStream out = new FileOutputStream(outputDirPath + File.separator + "signatures.sig");
            out.write(sigs.toString().getBytes());
            out.close();
            System.out.println("Sign hash(es) command executed successfully. Signatures file is created at: " +
                    outputDirPath + File.separator + "signatures.sig");
        } catch (CscApiException ex) {
            // Only CSC errors are shown to the user as an "Error:" line; any other exception
            // prints a stack trace and is logged.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }
}
