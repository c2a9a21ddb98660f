package com.lanretro.lib.crypto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES-GCM under a 16-byte key kept in a key file, which is made on first use.
 * The key file is the system property lanretro.keyfile, or .lanretro.key in the user's home.
 * The encrypted text is the Base64 of the random IV followed by the cipher text and its tag.
 */
public final class CryptoTools
{
    private static final String Transformation = "AES/GCM/NoPadding";
    private static final int IvLength = 12;
    private static final int TagBits = 128;
    private static final SecureRandom random = new SecureRandom();

    private CryptoTools(){
    }

    public static String encryptToString(String text){
        final byte[] iv = new byte[IvLength];
        random.nextBytes(iv);
        try {
            final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            final byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            final byte[] data = Arrays.copyOf(iv, IvLength + encrypted.length);
            System.arraycopy(encrypted, 0, data, IvLength, encrypted.length);
            return Base64.getEncoder().encodeToString(data);
        }
        catch (GeneralSecurityException e){
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * Throws DecryptionException for any text that encryptToString did not make with this key.
     */
    public static String decryptFromString(String text) throws DecryptionException {
        try {
            final byte[] data = Base64.getDecoder().decode(text);
            if (data.length < IvLength + TagBits / 8)
                throw new DecryptionException("Encrypted text is too short", null);

            final Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IvLength));
            return new String(cipher.doFinal(data, IvLength, data.length - IvLength), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException | GeneralSecurityException e){
            throw new DecryptionException("Unable to decrypt", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(Transformation);
        cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(TagBits, iv));
        return cipher;
    }

    private static synchronized byte[] key(){
        final Path file = Paths.get(System.getProperty("lanretro.keyfile",
                Paths.get(System.getProperty("user.home"), ".lanretro.key").toString()));
        try {
            if (!Files.exists(file)) {
                final byte[] key = new byte[16];
                random.nextBytes(key);
                Files.write(file, key);
            }
            return Files.readAllBytes(file);
        }
        catch (IOException e){
            throw new UncheckedIOException("Unable to read the key file: " + file, e);
        }
    }
}
