package de.drariren.autent.sdk.eidservice.wrapper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Gives access to the key entries of a keystore.
 */
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class KeyStoreAccessor
{
    /**
     * The keystore
     */
    private KeyStore keyStore;

    /**
     * the password of the keystore
     */
    private String keystorePassword;

    /**
     * the alias in the keystore from which the private key and certificates should be extracted
     */
    private String keystoreAlias;

    /**
     * the password to access the private key for the given keyStoreAlias in the keystore.
     */
    private String privateKeyPassword;

    /**
     * The alias stays null and the private key password is taken equal to the keystore password.
     */
    public KeyStoreAccessor(KeyStore keyStore, String keystorePassword)
    {
        this(keyStore, keystorePassword, null, keystorePassword);
    }

    /**
     * The private key password is taken equal to the keystore password.
     */
    public KeyStoreAccessor(KeyStore keyStore,
                            String keystorePassword,
                            String keystoreAlias)
    {
        this(keyStore, keystorePassword, keystoreAlias, keystorePassword);
    }

    public KeyEntry getDefaultEntry()
    {
        return getEntry(keystoreAlias);
    }

    public KeyEntry getEntry(String alias)
    {
        try
        {
            // An unknown alias gives null for both the certificate and the key. A certificate that
            // is not X509, or a key that is not private, throws ClassCastException. A null
            // privateKeyPassword throws NullPointerException.
            return KeyEntry.builder()
                           .certificate((X509Certificate)keyStore.getCertificate(alias))
                           .privateKey((PrivateKey)keyStore.getKey(alias, privateKeyPassword.toCharArray()))
                           .build();
        }
        catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
        {
            // Checked keystore failures are rethrown unchecked, with the original exception kept
            // as the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plain holder for the result of getEntry, where either field may be null.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @AllArgsConstructor
    public static class KeyEntry
    {
        private X509Certificate certificate;

        private PrivateKey privateKey;
    }
}
