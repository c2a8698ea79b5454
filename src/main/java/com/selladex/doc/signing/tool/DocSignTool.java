/*
 * Command-line entry point built on picocli: main wraps a new root command in a CommandLine and
 * hands it the arguments, which picocli dispatches to one of the nine registered subcommands. The
 * root run does nothing, and the constants are property keys shared by the commands.
 */
package com.selladex.doc.signing.tool;

import com.selladex.doc.signing.tool.commands.BatchSignCommand;
import com.selladex.doc.signing.tool.commands.BatchSignHashCommand;
import com.selladex.doc.signing.tool.commands.CredentialInfoCommand;
import com.selladex.doc.signing.tool.commands.CredentialsIDCommand;
import com.selladex.doc.signing.tool.commands.GetCertsCommand;
import com.selladex.doc.signing.tool.commands.HashCommand;
import com.selladex.doc.signing.tool.commands.SignCommand;
import com.selladex.doc.signing.tool.commands.SignHashCommand;
import com.selladex.doc.signing.tool.commands.TimestampCommand;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * mixinStandardHelpOptions adds the help and version options, and the version option prints the
 * version string given here.
 */
@Command(name = "DocSignTool", 
   		  subcommands = { CredentialsIDCommand.class, CredentialInfoCommand.class, SignCommand.class, HashCommand.class, 
				  			BatchSignHashCommand.class, BatchSignCommand.class, SignHashCommand.class, GetCertsCommand.class, TimestampCommand.class }, 
   		  version = "v1.2.4", mixinStandardHelpOptions = true)
public class DocSignTool implements Runnable  {
	
	// These are key names, not values; commands such as batch_sign look them up with getProperty
	// on the loaded config file.
	public static final String CLIENT_ID = "CLIENT_ID";
    public static final String CSC_API_ENDPOINT= "CSC_API_ENDPOINT";
    public static final String OAUTH2_ENDPOINT = "OAUTH2_ENDPOINT";
    public static final String TSA_URL = "TSA_URL";

	@Override
	public void run() {
		
	}
	
	
    public static void main(String[] args) {
    	new CommandLine(new DocSignTool()).execute(args);
    }
}
