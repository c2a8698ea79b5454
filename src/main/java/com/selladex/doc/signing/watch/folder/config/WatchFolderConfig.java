/*
 * Holds the settings Jackson reads from doc_signing_watch_folder.yaml: folder paths, account and
 * credential details, signature text, field placement and service endpoints. Jackson fills the
 * fields through the setters, whose snake_case names are the YAML keys, and App reads them through
 * the getters. Every value is a string; App parses sig_field_position and page_no and
 * Base64-decodes totp_secret itself. Absent keys leave fields null, and with default ObjectMapper
 * settings an unknown key fails the read.
 */
package com.selladex.doc.signing.watch.folder.config;

public class WatchFolderConfig {
	
	/**
	 * Must name an existing directory, or findFiles throws and the watcher stops.
	 */
	private String input_folder_path;
	private String output_folder_path;
	private String error_folder_path;
	private String user_name;
	private String password;
	private String credential_id;
	/**
	 * Base64 text, read only when the credential is in the DS list.
	 */
	private String totp_secret;
	private String signing_reason;
	private String signing_location;
	private String contact_info;
	/**
	 * Four comma-separated numbers x,y,width,height, applied only when page_no is also set.
	 */
	private String sig_field_position;
	/**
	 * One-based page number as text, parsed with Integer.parseInt.
	 */
	private String page_no;
	private String client_id;
	private String oauth2_endpoint;
	private String csc_api_endpoint;
	private String tsa_url;

	public String getInput_folder_path(){
		return this.input_folder_path;
	}
	public String getOutput_folder_path(){
		return this.output_folder_path;
	}
	public String getError_folder_path(){
		return this.error_folder_path;
	}
	public String getUser_name(){
		return this.user_name;
	}
	public String getPassword(){
		return this.password;
	}
	public String getCredential_id(){
		return this.credential_id;
	}
	public String getTotp_secret(){
		return this.totp_secret;
	}
	public String getSigning_reason(){
		return this.signing_reason;
	}
	public String getSigning_location(){
		return this.signing_location;
	}
	public String getContact_info(){
		return this.contact_info;
	}
	public String getSig_field_position(){
		return this.sig_field_position;
	}
	public String getPage_no(){
		return this.page_no;
	}
	public String getClient_id(){
		return this.client_id;
	}
	public String getOauth2_endpoint(){
		return this.oauth2_endpoint;
	}
	public String getCsc_api_endpoint(){
		return this.csc_api_endpoint;
	}

	public String getTsa_url(){
		return this.tsa_url;
	}

	public void setInput_folder_path(String input_folder_path){
		this.input_folder_path = input_folder_path;
	}
	public void setOutput_folder_path(String output_folder_path){
		this.output_folder_path = output_folder_path;
	}
	public void setError_folder_path(String error_folder_path){
		this.error_folder_path = error_folder_path;
	}
	public void setUser_name(String user_name){
		this.user_name = user_name;
	}
	public void setPassword(String password){
		this.password = password;
	}
	public void setCredential_id(String credential_id){
		this.credential_id = credential_id;
	}
	public void setTotp_secret(String totp_secret){
		this.totp_secret =  totp_secret;
	}

	public void setSigning_reason(String signing_reason){
		this.signing_reason = signing_reason;
	}
	public void setSigning_location(String signing_location){
		this.signing_location = signing_location;
	}
	public void setContact_info(String contact_info){
		this.contact_info = contact_info;
	}
	public void setSig_field_position(String sig_field_position){
		this.sig_field_position = sig_field_position;
	}
	public void setPage_no(String page_no){
		this.page_no = page_no;
	}
	public void setClient_id(String client_id){
		this.client_id = client_id;
	}
	public void setOauth2_endpoint(String oauth2_endpoint){
		this.oauth2_endpoint = oauth2_endpoint;
	}
	public void setCsc_api_endpoint(String csc_api_endpoint){
		this.csc_api_endpoint = csc_api_endpoint;
	}
	public void setTsa_url(String tsa_url){
		this.tsa_url = tsa_url;
	}

}
