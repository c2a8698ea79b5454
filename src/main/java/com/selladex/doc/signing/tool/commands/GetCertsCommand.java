/*
 * Writes the certificate chain of a credential to files in an output directory. run loads the
 * client ID and endpoints from the config file and checks the output directory. It then obtains an
 * access token from the username and password and fetches the credential's certificate list
 * through CscApi. Each certificate is saved in its encoded form, in a file named by its position
 * in the list.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

import picocli.CommandLine;

@CommandLine.Command(name = "get_certs", mixinStandardHelpOptions = true, version = "v1.2.4",
        description = "Returns the certificate chain")
public class GetCertsCommand implements Runnable {
    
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
        logger = LogManager.getLogger(GetCertsCommand.class);
    }
    
    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;
    
    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;
    
    @CommandLine.Option(names = "-credential_id", description = "Credential ID", required = true)
    private String credentialId;
    
    @CommandLine.Option(names = "-output_dir_path", description = "Directory where certificate chain will be written", required = true)
    private String outputDirPath;
    
    @Override
    public void run() {
        try {
            logger.info("Command: Get Certs");
            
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
            
            // The directory is checked before any token or CSC request, so a bad path fails
            // without making network calls.
            File outputDir = new File(outputDirPath);
            if (!outputDir.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return;
            }
            logger.info("Output directory path: " + outputDir);
            
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            
            List<X509Certificate> certs = cscApi.getCredentialInfo(credentialId).getCerts();
            // Files are named by list position, 0.cer for the first certificate, 1.cer for the
            // next and so on; existing files with those names are overwritten, and getEncoded
            // supplies the DER bytes.
            for (int i = 0; i < certs.size(); i++) {
                try (FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + i + ".cer")) {
                    fout.write(certs.get(i).getEncoded());
                }
            }
            
            System.out.println("Get certificates command executed successfully. Certificate files are created at: "
                    + outputDirPath);
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }
}
