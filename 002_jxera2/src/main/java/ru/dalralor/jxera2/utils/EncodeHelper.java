/*
 * Singleton holding the login and password that the server checks at auth. It turns them into
 * encrypted text with getEncryptedAuthData and reads them back with initAuthData. encrypt and
 * decrypt use AES with a key fixed in the class and carry the cipher text as Base64. Because the
 * key is the same in every run, text encrypted by one run decrypts in another.
 */
package ru.dalralor.jxera2.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the login and password the phone client must send, and encrypts the settings and the
 * auth data of the QR code: AES, the cipher text as one line of Base64.
 */
public class EncodeHelper {
    private static final String ALGORITHM = "AES";
    /**
     * One key is used for both directions, built from the UTF-8 bytes of the text.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("jxera2.settings!".getBytes(StandardCharsets.UTF_8), ALGORITHM);
    private static EncodeHelper instance = null;
    /**
     * Created lazily; synchronized so concurrent first calls still get one instance.
     */
    public static synchronized EncodeHelper getInstance(){
        if (instance == null){
            instance = new EncodeHelper();
        }
        return instance;
    }

    private String login = "";
    private String password = "";

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        // A new Cipher is made on each call because a Cipher is not safe to share, and client
        // threads may decrypt at the same time; plain "AES" takes the provider's default mode and
        // padding.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        // trim drops surrounding whitespace such as a trailing newline. Bad Base64 throws
        // IllegalArgumentException rather than GeneralSecurityException, so callers catch both.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
    }

    public String getEncryptedAuthData() {
        try {
            // Login and password are joined by "\n"; since initAuthData splits at the first
            // newline, the password may contain newlines but the login may not.
            return encrypt(login + "\n" + password);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads login and password back from getEncryptedAuthData's text; false when it can't.
     */
    public boolean initAuthData(String data) {
        try {
            String[] parts = decrypt(data).split("\n", 2);
            // Decrypted text with no newline gives false and leaves both fields as they were.
            if (parts.length < 2) {
                return false;
            }
            // Both fields change only together, once both parts are present.
            login = parts[0];
            password = parts[1];
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
