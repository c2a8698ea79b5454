/*
 * Lists the user's credential IDs for two credential types, DS printed as document signing and
 * DS_ESEAL as document sealing. run loads the client ID and endpoints from the config file and
 * gets an access token with the given username and password. It then makes two getCredentialIDs
 * calls on one CscApi instance. Each ID is printed under its heading and also logged.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

import picocli.CommandLine;

@CommandLine.Command(name = "get_credential_ids", mixinStandardHelpOptions = true, version = "v1.2.4",
        description = "Returns list of credential IDs associated with the user")
public class CredentialsIDCommand implements Runnable {
    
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
        
        logger = LogManager.getLogger(CredentialsIDCommand.class);
    }
    
    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;
    
    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;
    
    @Override
    public void run() {
        try {
            logger.info("Command: get_credential_ids");
            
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
            
            // One token and one CscApi instance serve both lookups.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            
            // Both queries finish before anything is printed, so a failure in the second one
            // leaves no partial list on standard output.
            String[] dsCredentialIds = cscApi.getCredentialIDs("DS");
            String[] esealCredentialIds = cscApi.getCredentialIDs("DS_ESEAL");
            
            System.out.println("Document Signing Credential ID(s): ");
            
            // An empty array prints just the heading with no entries.
            for (String credId : dsCredentialIds) {
                logger.info("Credential ID: " + credId);
                System.out.println("- " + credId);
            }
            
            System.out.println("Document Sealing Credential ID(s): ");
            for (String credId : esealCredentialIds) {
                logger.info("Credential ID: " + credId);
                System.out.println("- " + credId);
            }
            
            logger.info("get_credential_ids command executed successfully");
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
