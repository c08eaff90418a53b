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
import de.bund.bsi.eid212.VersionType;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

/**
 * Stand-in for the eID-Server's interface 2.1.2 (see {@link EidServerStub}): sessions through useID, their result
 * state through getResult.
 */
@WebService(endpointInterface = "de.bund.bsi.eid212.EID", targetNamespace = "http://bsi.bund.de/eID/",
            serviceName = "eID", portName = "eIDSOAP", wsdlLocation = "wsdl/eid212/eID.wsdl")
public class EidServer212 implements EID
{

  private final Set<String> sessions = ConcurrentHashMap.newKeySet();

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
    sessions.add(new String(session.getID(), StandardCharsets.US_ASCII));
    PreSharedKeyType psk = request.getPSK();
    if (psk == null)
    {
      psk = new PreSharedKeyType();
      psk.setID(new String(session.getID(), StandardCharsets.US_ASCII));
      psk.setKey(EidServerStub.newKey());
    }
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
    GetResultResponseType response = new GetResultResponseType();
    response.setResult(sessions.contains(new String(request.getSession().getID(), StandardCharsets.US_ASCII))
      ? EidServerStub.result(EidServerStub.OK, null, null)
      : EidServerStub.result(EidServerStub.ERROR, EidServerStub.INCORRECT_PARAMETER, "unknown session"));
    return response;
  }

  @Override
  public GetServerInfoResponseType getServerInfo(NullType request)
  {
    VersionType version = new VersionType();
    version.setVersionString("2.1.2");
    GetServerInfoResponseType response = new GetServerInfoResponseType();
    response.setServerVersion(version);
    return response;
  }
}
