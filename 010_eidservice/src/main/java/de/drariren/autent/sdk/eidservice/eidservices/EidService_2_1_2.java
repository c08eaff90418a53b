package de.drariren.autent.sdk.eidservice.eidservices;

import de.bund.bsi.eid212.EID;
import de.bund.bsi.eid212.EID_Service;
import de.bund.bsi.eid212.GetResultRequestType;
import de.bund.bsi.eid212.GetResultResponseType;
import de.bund.bsi.eid212.SessionType;
import de.bund.bsi.eid212.UseIDRequestType;
import de.bund.bsi.eid212.UseIDResponseType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfigHandler;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.exceptions.EidWebServiceException;
import de.drariren.autent.sdk.eidservice.tctoken.TCTokenType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.xml.ws.BindingProvider;

import oasis.names.tc.dss._1_0.core.schema.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for the use of the eID-Server 2.1.2 interface.
 * 
 */
public abstract class EidService_2_1_2 extends EidService<UseIDRequestType, GetResultResponseType>
{
  private static final Logger log = LoggerFactory.getLogger(EidService_2_1_2.class);
  
  private EID eidPort;
  private boolean reconfigure = false;

  public EidService_2_1_2(EidServiceConfiguration eidServiceConfiguration)
  {
    super(new EidServiceConfigHandler(eidServiceConfiguration)); 
  }
  
  public EidService_2_1_2(EidServiceConfigHandler configurationHandler)
  {
    super(configurationHandler); 
  }
  
  /**
   * Retrieves a new EID_Service client instance using the URL defined in the configuration handler.
   * 
   * @return a new {@link EID_Service eidService} object
   */
  protected EID_Service getEidService()
  {
    try
    {
      return new EID_Service(new URL(getEidServiceConfiguration().getEidServiceWsdlUrl()));
    }
    catch (MalformedURLException e)
    {
      // The checked exception is rethrown unchecked, with the configured WSDL URL in the message.
      throw new RuntimeException("illegal URL: '" + getEidServiceConfiguration().getEidServiceWsdlUrl() + "'", e);
    }
  }

	/**
	 * Retrieves a new port for the WSDL interface and configures it with the data from the
	 * configuration handler (SSL socket factory and endpoint address). The port is reused unless a
	 * reconfiguration is requested.
	 * 
	 * @return an configured client port object for the EID web service
	 */
	protected EID getEidPort()
	{
		// The cached port is returned unless none exists yet or reconfigure is true. With
		// reconfigure left true, each call creates and configures a new port.
		if (eidPort != null && !reconfigure)
		{
			return eidPort;
		}
		
		// The WSDL URL is used only to build the service. Calls are sent to the endpoint address
		// set below.
		eidPort = getEidService().getEIDSOAP(getEidServiceConfiguration().getEidWebServiceFeatures());		
	  BindingProvider bindingProvider = (BindingProvider) eidPort;
		// The handler configures the port first, so the SSL socket factory and endpoint address
		// put afterwards replace any value it set under those keys.
		getEidServiceConfiguration().configureEidPort(bindingProvider);
	  bindingProvider.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", getEidServiceConfiguration().getSslContextForEidWebservice());
	  // This points requests at the configured service URL instead of the address listed in the
	  // WSDL.
	  bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEidServiceConfiguration().getEidServiceUrl());
	  return eidPort;
	}

	/**
	 * whether the port must be created and configured again on its next use or not.
	 */ 
	public void setReconfigure(boolean reconfigure)
	{
		this.reconfigure = reconfigure;
	}
	
  /**
   * {@inheritDoc}
   */
  @Override
  public TCTokenType getTcToken(String refreshUrl)
  {    
    EID eid = getEidPort();    
    // A null request is rejected here, after the port is obtained but before any call is made.
    UseIDResponseType responseType = eid.useID(Objects.requireNonNull(getWebserviceRequest(),
                                                                      "webservice request must not be null!"));
    // A result major other than the ok value throws with the server's major, minor and message,
    // and no token is built.
    if (!isUseIdResponseSuccessful(responseType))
    {
      Result result = responseType.getResult();
      throw new EidWebServiceException(result.getResultMajor(), result.getResultMinor(),
                                       result.getResultMessage() == null ? null : result.getResultMessage().getValue());
    }
    
    TCTokenType tcTokenType = new TCTokenType();
    TCTokenType.PathSecurityParameters pathSecurityParameters = new TCTokenType.PathSecurityParameters();
    pathSecurityParameters.setPSK(responseType.getPSK().getKey());
    
    tcTokenType.setServerAddress(responseType.getECardServerAddress());
    // The PSK ID becomes the token's session identifier. The response's session ID goes into the
    // refresh address instead.
    tcTokenType.setSessionIdentifier(responseType.getPSK().getID());
    tcTokenType.setRefreshAddress(extendRefreshUrl(refreshUrl, responseType.getSession().getID()));
    tcTokenType.setBinding(getEidServiceConfiguration().getTcTokenBinding());
    tcTokenType.setPathSecurityProtocol(getEidServiceConfiguration().getTcTokenPathSecurityProtocol());
    tcTokenType.setPathSecurityParameters(pathSecurityParameters); 
        
    return tcTokenType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GetResultResponseType getEidInformation(String sessionId)
  {
    EID eid = getEidPort();
    GetResultRequestType getResultRequest = new GetResultRequestType();    
    SessionType session = new SessionType();
    session.setID(sessionId.getBytes());
    getResultRequest.setSession(session);
    
    getResultRequest.setRequestCounter(0);
    return eid.getResult(getResultRequest); 
  }
  
  private String extendRefreshUrl(String refreshUrl, byte[] sessionId)
  {
    Objects.requireNonNull(refreshUrl, "refresh url must not be null");
    String sessionIdentifier = null;
    try
    {
      // The session ID bytes are decoded as UTF-8 and URL-encoded, so the bytes of "a b" become
      // "a+b".
      sessionIdentifier = URLEncoder.encode(new String(sessionId, "UTF-8"), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform supports UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
    
    // A "?" anywhere means a query already exists. "/refresh" gives "/refresh?sessionId=a+b", and
    // "/refresh?x=1" gives "/refresh?x=1&sessionId=a+b".
    if (refreshUrl.contains("?"))
    {
      refreshUrl = refreshUrl + "&sessionId=" + sessionIdentifier;
    }
    else
    {
      refreshUrl = refreshUrl + "?sessionId=" + sessionIdentifier;
    }
    return refreshUrl;
  }
  
  /**
   * Returns true if the result major value from the specified response is equal to
   * "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok".
   * 
   * @param useIdResponse must not be null
   * 
   * @return true if result major is okay, false otherwise.
   */
  protected final boolean isUseIdResponseSuccessful(UseIDResponseType useIdResponse)
  {
    String resultMajor = useIdResponse.getResult().getResultMajor();
    // Only an exact match with the ok value is success. Every other major value is failure.
    if (resultMajor.equals("http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok"))
    {
      return true;
    }
    
    return false;
  }
  
}
