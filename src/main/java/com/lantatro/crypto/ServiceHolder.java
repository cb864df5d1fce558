package com.lantatro.crypto;

class ServiceHolder
{
	HeaderWriter keyStore;
	ServerInfo cryptoEngine;
	MasterKeyHolder keyGenerator;
	ServiceHolder()
	{
		keyStore = new HeaderWriter();
		cryptoEngine = new ServerInfo();
		keyGenerator = new MasterKeyHolder();
	}
}
