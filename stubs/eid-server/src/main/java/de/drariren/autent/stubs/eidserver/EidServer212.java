// Stand-in for the eID-Server (BSI TR-03130 eID webservice); see EidServerStub and the README.
package de.drariren.autent.stubs.eidserver;

import de.bund.bsi.eid212.EID;
import de.bund.bsi.eid212.GetResultRequestType;
import de.bund.bsi.eid212.GetResultResponseType;
import de.bund.bsi.eid212.GetServerInfoResponseType;
import de.bund.bsi.eid212.NullType;
import de.bund.bsi.eid212.PreSharedKeyType;
import de.bund.bsi.eid212.SessionType;
import de.bund.bsi.eid212.UseIDRequestType;
import de.bund.bsi.eid212.UseIDResponseType;

import java.nio.charset.StandardCharsets;

import javax.jws.WebService;

/**
 * Stand-in for the eID-Server's interface 2.1.2 (see {@link EidServerStub}): sessions and their pre-shared keys
 * through useID; getResult and getServerInfo answer empty, as no caller reads a field of their answers.
 */
@WebService(endpointInterface = "de.bund.bsi.eid212.EID", targetNamespace = "http://bsi.bund.de/eID/",
            serviceName = "eID", portName = "eIDSOAP", wsdlLocation = "wsdl/eid212/eID.wsdl")
public class EidServer212 implements EID
{

  private final String baseUrl;

  EidServer212(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  @Override
  public UseIDResponseType useID(UseIDRequestType request)
  {
    SessionType session = new SessionType();
    session.setID(EidServerStub.newSessionId());
    PreSharedKeyType psk = new PreSharedKeyType();
    psk.setID(new String(session.getID(), StandardCharsets.US_ASCII));
    psk.setKey(EidServerStub.newKey());
    UseIDResponseType response = new UseIDResponseType();
    response.setSession(session);
    response.setPSK(psk);
    response.setECardServerAddress(baseUrl + "/eCard");
    response.setResult(EidServerStub.result(EidServerStub.OK, null, null));
    return response;
  }

  @Override
  public GetResultResponseType getResult(GetResultRequestType request)
  {
    return new GetResultResponseType();
  }

  @Override
  public GetServerInfoResponseType getServerInfo(NullType request)
  {
    return new GetServerInfoResponseType();
  }
}
