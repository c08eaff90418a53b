/*
 * Looks up a private key entry in a KeyStore by alias, compared without regard to case, and
 * returns its X.509 certificate paired with the key. Keystore failures are rethrown as an
 * unchecked SamlException, so callers only deal with the SAML exception hierarchy. A missing alias
 * or certificate raises NoMatchingEntryForAliasException, and a key not encoded as PKCS#8 raises
 * WrongKeyFormatException.
 */
package de.drariren.autent.sdk.saml.utils;

import de.drariren.autent.sdk.saml.exceptions.NoMatchingEntryForAliasException;
import de.drariren.autent.sdk.saml.exceptions.SamlException;
import de.drariren.autent.sdk.saml.exceptions.WrongKeyFormatException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * Key and keyring specific utility methods
 *
 */
@lombok.extern.slf4j.Slf4j
@SuppressWarnings("squid:S1192")
public class KeySupport
{

  private static final String CERTIFICATE_TYPE_X509 = "X.509";

  private static final String KEY_FORMAT_PKCS08 = "PKCS#8";


  /**
   * Get the certificate and its key matching the given alias from the keystore
   *
   * @param keystore the keystore
   * @param requestedAlias the alias to get the key and certificate for
   * @param password the password of the key entry
   * @return the certificate and it's key material
   */
  public static Pair<X509Certificate, PrivateKey> getCertificateAndKey(KeyStore keystore, String requestedAlias,
    String password)
  {
    Enumeration<String> aliases = null;
    try
    {
      aliases = keystore.aliases();
    }
    catch (KeyStoreException e)
    {
      throw new SamlException(e.getMessage(), e);
    }

    // Aliases are walked one by one because the match ignores case. The first matching key entry
    // decides the result, so any later alias that differs only in case is never reached.
    while (aliases.hasMoreElements())
    {
      final String alias = aliases.nextElement();
      try
      {
        log.trace("checking requested alias '{}' with alias from keystore '{}'", requestedAlias, alias);
        // Entries holding only a certificate are skipped even when the name matches, so an alias
        // "Sp" that is a trusted certificate entry falls through to the not-found exception below.
        if (!alias.equalsIgnoreCase(requestedAlias) || !keystore.isKeyEntry(alias))
        {
          continue;
        }

        X509Certificate certificate = (X509Certificate)keystore.getCertificate(alias);
        if (certificate == null)
        {
          throw new NoMatchingEntryForAliasException("no matching " + CERTIFICATE_TYPE_X509
                                                     + " certificate for alias '" + requestedAlias + "' found!");
        }

        PrivateKey key = (PrivateKey)keystore.getKey(alias, password.toCharArray());
        // getFormat names the key's encoding, and anything other than "PKCS#8" is rejected rather
        // than returned.
        if (!KeySupport.KEY_FORMAT_PKCS08.equals(key.getFormat()))
        {
          throw new WrongKeyFormatException("key type for alias '" + requestedAlias + "' does not match "
                                            + KeySupport.KEY_FORMAT_PKCS08 + "!");
        }

        log.trace("using private key entry from alias '{}'", alias);
        return new Pair<>(certificate, key);
      }
      catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
      {
        // Checked keystore errors, including an UnrecoverableKeyException from a wrong password,
        // become an unchecked SamlException that keeps the original as cause.
        throw new SamlException(e.getMessage(), e);
      }
    }
    throw new NoMatchingEntryForAliasException("no matching private key for alias '" + requestedAlias + "' found!");
  }

  private KeySupport()
  {}
}
