package com.lanretro.lib.crypto;

/**
 * Key names for encrypted values.
 */
public final class CryptoHelp
{
    private CryptoHelp(){
    }

    /**
     * The marker key that notes an encrypted value: "password" gives "password_is_encrypted".
     */
    public static String toIsEncryptedKey(String key){
        return key + "_is_encrypted";
    }
}
