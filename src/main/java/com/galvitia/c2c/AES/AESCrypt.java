package com.galvitia.c2c.AES;

/**
 * Instance form of the AES helper, used by Function.encryptData/decryptData. Note the argument
 * order: data first, key second (AESCrypt_New takes the key first). The cipher and the output
 * format are those of AESCrypt_New, so text encrypted by one can be decrypted by the other.
 */
public class AESCrypt
{
    public AESCrypt()
    {

    }

    public String encrypt(String data, String key) throws Exception
    {
        return AESCrypt_New.encrypt(key, data);
    }

    public String decrypt(String data, String key) throws Exception
    {
        return AESCrypt_New.decrypt(key, data);
    }
}
