/*
 * Adds a document timestamp to a PDF file from the command line. `run` loads endpoints from the
 * same properties file used for signing. It validates the output directory or asks for
 * confirmation before overwriting, and accepts only ".pdf" inputs. It then requests an access
 * token only as a credential check. `PdfSignature.timestampDocument` obtains the timestamp from
 * the configured TSA and returns the new PDF bytes, which are written to the output directory or
 * over the input.
 */
package com.selladex.doc.signing.tool.commands;

import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.tool.pdf.PdfSignature;
import com.selladex.doc.signing.tool.util.AccessToken;
import com.selladex.doc.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Binds this class to the picocli subcommand "timestamp"; help and version options come from the
 * mixin.
 */
@Command(name = "timestamp", description = "Timestamp PDF document", version = "v1.3.0", mixinStandardHelpOptions = true)
public class TimestampCommand implements Runnable {

    private static final Logger logger = LogManager.getLogger(TimestampCommand.class);
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;    
    @Option(names = {"-input_file_path"}, description = "Path of the document to be signed", required = true)
    private String inputFilePath;
    @Option(names = {"-output_dir_path"}, description = "Directory where signed document will be written", required = false)
    private String outputDirPath;
    /**
     * When set and no output directory is given, the confirmation prompt is skipped and the input
     * is overwritten.
     */
    @Option(names = {"-override"}, description = "Overrides the input file after signing, if this parameter is set and no -output_dir_path parameter", required = false)
    private boolean override;    

    @Override
    public void run() {
        try {

            logger.info("Command: timestamp");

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
            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);

            // A non-empty output path must be an existing directory. Otherwise, unless -override
            // is set, only "y" (case-insensitive) continues, and "n" or any other reply aborts.
            if (outputDirPath != null && !outputDirPath.equals("")) {
                File outputDir = new File(outputDirPath);
                if (!outputDir.isDirectory()) {
                    logger.info("Not a valid output directory: " + outputDirPath);
                    System.out.print("Error: Not a valid output directory - " + outputDirPath);
                    return;
                }
                logger.info("Output directory path: " + outputDir);
            } else if (!override) {
                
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

            // Only the extension is checked, and case-sensitively, so a ".PDF" file is rejected.
            String docType = "pdf";
            String ext = FilenameUtils.getExtension(inputFilePath);
            if (!ext.equals("pdf")) {
                logger.info("only PDF documents are allowed");
                System.out.print("Error: only PDF documents are allowed");
                return;
            }
            logger.info("File type: " + ext);
            logger.info("Document type: " + docType);
           
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            // The token value is discarded. The call only ensures the username and password are
            // accepted, and a failure raises AccessTokenException, which stops the command before
            // any timestamp is requested.
            accessTokenObj.getAccessToken();            
            
            // The whole timestamped PDF is returned in memory and written out only after it
            // succeeds, so the input is untouched on failure.
            byte[] timestampDocument= PdfSignature.timestampDocument(inputFile,tsaUrl);

            // Writes into the output directory under the input's file name, or else replaces the
            // input file itself.
            if (outputDirPath != null && !outputDirPath.equals("")) {
                try (FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + inputFile.getName())) {
                    fout.write(timestampDocument);
                }
                System.out.println("Document timestamped successfully: " + outputDirPath + File.separator + inputFile.getName());
            } else {
                try (FileOutputStream fout = new FileOutputStream(inputFilePath)) {
                    fout.write(timestampDocument);
                }
                System.out.println("Document timestamped successfully: " + inputFilePath);
            }

        } catch (AccessTokenException ex) {
            // Credential failures print only the exception message; the trace is logged.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            // Other exceptions print a stack trace without an "Error:" line.
            ex.printStackTrace();
            logger.error("", ex);
        }
    }
}
