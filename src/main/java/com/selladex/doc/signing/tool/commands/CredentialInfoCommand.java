/*
 * Prints the subject DN, expiry and issuer DN of the first certificate of a credential. run reads
 * the client ID, OAuth2 endpoint and CSC endpoint from the config file and exchanges the username
 * and password for an access token through AccessToken. It then asks CscApi for the credential's
 * info. The results go both to the log and to standard output.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

import picocli.CommandLine;

@CommandLine.Command(name = "credential_info", mixinStandardHelpOptions = true, version = "v1.2.4",
        description = "Returns signing credential information")
public class CredentialInfoCommand implements Runnable {
    
    private static final Logger logger;
    
    static {
        // Configures Log4j2 from the tool's file before the logger is created; a failure is only
        // printed, and the class still loads.
        try {
            InputStream inputStream = new FileInputStream(Paths.getLog4j2Path());
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        logger = LogManager.getLogger(CredentialInfoCommand.class);
    }
    
    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;
    
    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;
    
    @CommandLine.Option(names = "-credential_id", description = "Credential ID", required = true)
    private String credentialId;
    
    @Override
    public void run() {
        try {
            logger.info("Command: credential_info");
            
            Properties props = new Properties();
            try (FileInputStream configStream = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configStream);
            }
            
            // A missing key comes back as null and is passed on to AccessToken and CscApi without
            // a check.
            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);
            
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            // The token is requested before any CSC call, so bad RA credentials stop the command
            // before the credential lookup.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            
            // Only the first certificate of the returned list is shown, under the signing
            // certificate heading; an empty list would make get(0) throw, and the generic handler
            // would catch it.
            X509Certificate cert = cscApi.getCredentialInfo(credentialId).getCerts().get(0);
            
            System.out.println("Signing Certificate Subject Information: ");
            logger.info("Subject DN: " + cert.getSubjectDN());
            System.out.println("- Subject DN: " + cert.getSubjectDN());
            
            logger.info("Certificate Expiry: " + cert.getNotAfter());
            System.out.println("- Certificate Expiry: " + cert.getNotAfter());
            
            logger.info("Issuer DN: " + cert.getIssuerDN());
            System.out.println("- Issuer DN: " + cert.getIssuerDN());
            
            logger.info("credential_info command executed successfully");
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
