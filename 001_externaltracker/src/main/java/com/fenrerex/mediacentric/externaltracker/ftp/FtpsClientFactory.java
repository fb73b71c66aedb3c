/*
 * Supplies clients for FTPS: each call builds a new FTPSClient with default settings and returns
 * it as a plain FTPClient.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsClientFactory{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FtpsClientFactory.class);
	
	
	/**
	 * Create an FTPS client
	 * @return the new client
	 */
	public FTPClient createFtpsClient(){
		FTPClient client=new FTPSClient(); 
		
		return client;
	}

}
