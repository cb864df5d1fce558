/*
 * Groups one new HeaderWriter, ServerInfo, MasterKeyHolder and MacCategoryInfo, all created with
 * each context.
 */
package com.lantatro.crypto;

public class CryptoContext {
	HeaderWriter	headerWriter = new HeaderWriter();
	ServerInfo		serverInfo = new ServerInfo();
	MasterKeyHolder masterKeyHolder = new MasterKeyHolder() ;
	MacCategoryInfo macCategoryInfo = new MacCategoryInfo() ;

	public CryptoContext() {
	}

}
