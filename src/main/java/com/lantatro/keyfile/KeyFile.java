package com.lantatro.keyfile;

import java.io.File;

/** KeyFile access interface. It can read EDE file contents.<br>
 * keyfile 의 각 버전 별로 header 
 * payload 등을 갖고 있기 때문에 어떤 메소드들을 구현해야 하는지 판단함.
 * KeyFile 인터페이스 작성.<br>
 * @see com.lantatro.keyfile.KeyFileV4
 *  */
public interface KeyFile
{
    ///////////////////////////////////////
    // Operations
    ///////////////////////////////////////

    /**
     * Get the byte array of header special key.
     *
     * @return plain key value.
     */
    byte[] getHeaderKey();
    
    /** 
     * Get the master key; for RSA the public key (mode 0) or the private key.
     *
     * @param mode int
     * @param algorithm String
     *
     * @return specified value.
     *
     * @see #getDocuEncKey(String, byte[], byte[], String)
     *
     * @throws KeyFileException 
     */
    byte[] getMasterKey(int mode, String algorithm) throws KeyFileException;

    /** 
     * Get the key of the service; for RSA its public key (mode 0) or its private key.
     *
     * @param mode int
     * @param algorithm String
     * @param serviceID String
     *
     * @return specified value.
     *
     * @see #getDocuEncKey(String, byte[], byte[], String)
     *
     * @throws KeyFileException 
     */
    byte[] getServiceKey(int mode, String algorithm, String serviceID) throws KeyFileException;

    
    /** 
     * Get a byte[] field of the service's key entry.
     *
     * @param serviceID String
     * @param field String
     *
     * @return specified value.
     *
     * @throws KeyFileException 
     */
    byte[] getValue(String serviceID, String field) throws KeyFileException;

    /** 
     * Get a char[] field of the service's key entry.
     *
     * @param serviceID String
     * @param field String
     *
     * @return specified value.
     *
     * @throws KeyFileException 
     */
    char[] getValueCharArray(String serviceID, String field) throws KeyFileException;
    
    /** 
     * Decrypt the document key, with the master key or the key of the service.
     *
     * @param serviceID String
     * @param masterEncryptedKey byte array
     * @param encryptedKey byte array
     * @param algorithm String
     *
     * @return specified value.
     *
     * @throws KeyFileException 
     */
    byte[] getDocuEncKey(String serviceID, byte[] masterEncryptedKey, byte[] encryptedKey, String algorithm) 
                    throws KeyFileException;

    /////////////////////////////////////////////////////////////////
    // Properties
    /** 
     * Get Key type from EDE file. {MAC(0), DAC(1), Grade(2)}
     *
     * @return integer keyType
     *
     * @throws KeyFileException 
     */
    int getKeyType() throws KeyFileException;

    /** 
     * Get the format version in EDE file.
     *
     * @return integer version
     *
     */
    int getVersion();

    /** 
     * Get payload count in EDE file.
     *
     * @return integer payload count
     *
     * @see #getGradeType
     */
    int getPayloadCount();

    /** 
     * Get the grade type.
     *
     * @return integer gradeType
     *
     * @see #getPayloadCount
     *
     */
    int getGradeType();

    /** 
     * Get the key count.
     *
     * @return integer key count
     *
     */
    int getKeyCount();

    /** 
     * Get the last-modified time of the key file when it was loaded.
     *
     * @return long lastModified
     *
     */
    long getLastModified();

    /** 
     * Get a randomly chosen service id of EDE file.
     *
     * @return String service id, or an empty string
     *
     */
    String getRandomServiceID();

    /** 
     * Get the cipher the EDE file is encrypted with.
     *
     * @return String cipher name
     *
     */
    String getCipherName();

    /** 
     * Get server id from EDE file.
     *
     * @return String server id
     *
     */
    String getServerID();

    /** 
     * Get the name of the server that issued the EDE file.
     *
     * @return String server name
     *
     */
    String getServerName();
    
    /** 
     * Check the status of a service. return true if the service is available.
     *
     * @param serviceID String
     *
     * @return boolean indicates service is enabled or not
     *
     */
    boolean isServiceEnabled(String serviceID);
    /** 
     * Check the status of a service. Throws exception if the service is not ready.
     * 
     * @param serviceID
     *            String
     * 
     * @return None
     * 
     * @throws KeyFileException
     *             serviceID가 존재하지 않을때 예외발생.
     * 
     * @throws Exception
     */
    void checkService(String serviceID) throws Exception;
    
    
    /** 
     * Close key file. This method must be called after key file operation at last.
     *
     */
    void close();

    /**
     * Returns true if the master key decrypts the given key to a document key.
     * 
     * @param masterEncryptedKey document key encrypted with a master key
     * @param algorithm String
     * @return true if the master key decrypts it.
     */
    boolean matchesMasterKey(byte[] masterEncryptedKey, String algorithm) throws KeyFileException;
    
    File getFile();
    
    boolean isModified();
}
