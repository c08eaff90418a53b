package de.drariren.autent.sdk.eidservice.eidservices;

import de.dalrefen.gov.autent.common.Utils;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfigHandler;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.tctoken.TCTokenType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Basic holder-class for the eIDService of the autent-service.
 */
abstract class EidService<R, S, T>
{
  private EidServiceConfiguration eidServiceConfiguration;

  public EidService(EidServiceConfigHandler configurationHandler)
  {
    // The configuration is taken from the handler once, so replacing the handler's configuration
    // later does not affect this service.
    eidServiceConfiguration = configurationHandler.getConfiguration();
    configurationHandler.logConfiguration();
    // Logging runs before validation, so an invalid configuration is still logged at debug level
    // before the exception.
    configurationHandler.validateConfiguration();
  }

  /**
   * Get the TCToken Object from the autent service.
   * 
   * @param refreshUrl URL to which the autent service will redirect after the authentication
   *          (containing the sessionIdentifier after a successful authentication)
   * @return the TCToken retrieved from the eIDService service
   */
  public abstract TCTokenType getTcToken(String refreshUrl);

  /**
   * Get the Information from the EiD service of the autent service
   * 
   * @param sessionIdentifier the identifier for the authentication request
   * @return data returned by the eIDService with further information about the authentication
   */
  public abstract S getEidInformation(String sessionIdentifier);

  /**
   * Get the server info of the EIDService service
   * 
   * @return the information provided by the eIDService about the online-connection
   */
  public abstract T getServerInfo();

  /**
   * @return the webservice request
   */
  protected abstract R getWebserviceRequest();

  public String getEidClientUrl(String tcTokenUrl)
  {
    try
    {
      return "http://127.0.0.1:24727/eID-Client?tcTokenURL="
             + URLEncoder.encode(tcTokenUrl, Utils.ENCODING);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException("Hardcoed Encoding not Supported: " + Utils.ENCODING, e);
    }
  }

  /**
   * @return the {@link #eidServiceConfiguration}
   */
  public EidServiceConfiguration getEidServiceConfiguration()
  {
    return eidServiceConfiguration;
  }
}
