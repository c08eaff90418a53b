package de.drariren.autent.sdk.eidservice.config;

import de.drariren.autent.sdk.eidservice.exceptions.ConfigurationException;
import de.drariren.autent.sdk.eidservice.wrapper.KeyStoreAccessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config-validation-helper and logging-helper for the eID webservice configuration
 */
public class EidServiceConfigHandler
{

  private static final Logger log = LoggerFactory.getLogger(EidServiceConfigHandler.class);

  protected EidServiceConfiguration configuration;

  /**
   * @param configuration the configuration to validate and log
   */
  public EidServiceConfigHandler(EidServiceConfiguration configuration)
  {
    this.configuration = configuration;
  }

  /**
   * perform validation checks on the given configurations
   */
  public void validateConfiguration()
  {
    // The first failing check throws a ConfigurationException, so a bad WSDL URL is reported
    // before the service URL is checked at all.
    validateWsdlEndpointUrl();
    validateEidWebServiceUrl();
  }





  /**
   * @see #validateUrl(String, String, String)
   */
  private void validateWsdlEndpointUrl()
  {
    final String hintMessage = "\nthis URL must point to the WSDL of the eid-webservice on the autent-server.";
    validateUrl(getConfiguration().getEidServiceWsdlUrl(), hintMessage, "WSDL-url");
  }

  /**
   * @see #validateUrl(String, String, String)
   */
  private void validateEidWebServiceUrl()
  {
    final String hintMessage = "\nthis URL must point to the WSDL of the eid-webservice on the autent-server.";
    validateUrl(getConfiguration().getEidServiceUrl(), hintMessage, "eid-service-url");
    // This runs after validateUrl, so the value is non-blank and parseable here. The test compares
    // the literal text prefix "https" of the raw string.
    if (!getConfiguration().getEidServiceUrl().startsWith("https"))
    {
      throw new ConfigurationException("the URL pointing to the EID webservice MUST be accessed with HTTPS! '"
                                       + getConfiguration().getEidServiceUrl()
                                       + "'");
    }
  }

  /**
   * validate that the given url is a valid URL.
   * 
   * @param url the urls to check
   * @param hintMessage the message to use when presenting the error message to the user
   * @param paramName the name of the parameter to use when presenting the error message to the user
   */
  private void validateUrl(final String url, final String hintMessage, final String paramName)
  {
    // Blank covers null, empty and whitespace-only values. These get the "must not be blank"
    // message instead of a parse error.
    if (StringUtils.isBlank(url))
    {
      throw new ConfigurationException(paramName + " must not be blank! " + hintMessage);
    }
    try
    {
      // The URL is built only to force parsing, and the object is discarded. An unknown protocol
      // also raises MalformedURLException.
      new URL(url);
    }
    catch (MalformedURLException e)
    {
      throw new ConfigurationException(paramName + " is not a valid URL: '" + url + "'" + hintMessage, e);
    }
  }

  /**
   * Create a log-message of the parsed configuration
   */
  public void logConfiguration()
  {
    // With debug off, the whole method is skipped, including the warnings below and the alias
    // enumeration.
    if (!log.isDebugEnabled())
    {
      return;
    }
    log.debug("using WSDL-URL: {}", getConfiguration().getEidServiceWsdlUrl());
    log.debug("using eID-Service-URL: {}", getConfiguration().getEidServiceUrl());
    log.debug("using webservice features: {}",
              Arrays.toString(getConfiguration().getEidWebServiceFeatures()));
    log.debug("using XML signature verification ceritificate: {}",
              getConfiguration().getXmlSignatureVerificationCertificate());
    KeyStore trustStore = getConfiguration().getTruststore();
    if (trustStore == null)
    {
      log.warn("no additional truststore information have been provided");
    }
    else
    {
      log.debug("using truststore with aliases: {}",
                toAliasList(trustStore, "Truststore not initialized"));
    }
    KeyStoreAccessor accessor = getConfiguration().getXmlSignatureCreationKeystore();
    // A missing accessor and an accessor without a key store are treated the same and only produce
    // a warning.
    if (accessor != null && accessor.getKeyStore() != null)
    {
      log.debug("using XML signature creation keystore with aliases: {}",
                toAliasList(accessor.getKeyStore(),
                            "XML signature Keystore not initialized"));
    }
    else
    {
      log.warn("no keystore provided for XML signature creation. Service calls will probably fail");
    }

    accessor = getConfiguration().getSslKeystoreForMutualTlsAuthentication();
    if (accessor != null && accessor.getKeyStore() != null)
    {
      log.debug("using keystore for mutual client authentication with aliases: {}",
                toAliasList(accessor.getKeyStore(),
                            "Keystore for mutual client authentication not initialized"));
    }
    else
    {
      log.warn("no keystore provided for client authentication");
    }

  }

  /**
   * convert the given {@link KeyStore} to a list of aliases
   * 
   * @param keyStore the keystore
   * @param errorMessage the message if a KeyStoreException occurs
   * @return the list of aliases of the given keystore
   */
  private List<String> toAliasList(KeyStore keyStore, String errorMessage)
  {
    // A key store without entries yields an empty list.
    List<String> aliases = new ArrayList<>();
    try
    {
      Enumeration<String> aliasEnumeration = keyStore.aliases();
      while (aliasEnumeration.hasMoreElements())
      {
        aliases.add(aliasEnumeration.nextElement());
      }
      return aliases;
    }
    catch (KeyStoreException e)
    {
      // KeyStore.aliases() throws KeyStoreException for a store that was not loaded. This turns it
      // into an unchecked exception with the caller's message.
      throw new IllegalArgumentException(errorMessage, e);
    }
  }

  /**
   * @return the {@link #configuration} of this config-handler
   */
  public EidServiceConfiguration getConfiguration()
  {
    return configuration;
  }

}
