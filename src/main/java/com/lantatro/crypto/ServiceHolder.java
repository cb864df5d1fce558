/*
 * Creates a new header writer, server info and master key holder together at construction.
 */
package com.lantatro.crypto;

class ServiceHolder
{
	HeaderWriter headerWriter;
	ServerInfo serverInfo;
	MasterKeyHolder masterKeyHolder;
	ServiceHolder()
	{
		headerWriter = new HeaderWriter();
		serverInfo = new ServerInfo();
		masterKeyHolder = new MasterKeyHolder();
	}
}
