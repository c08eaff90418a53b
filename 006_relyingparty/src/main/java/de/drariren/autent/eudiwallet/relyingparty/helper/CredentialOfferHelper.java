/*
 * Talks to a credential issuer on the mock controller's behalf, using a configured base URL and
 * realm. It first gets an access token with client credentials, then posts fixed LPID demo data
 * with that token. The issuer's reply to the post is used as a pre-authorized code. It finally
 * builds the credential offer JSON that names the issuer, the one configuration id and that code.
 */
package de.drariren.autent.eudiwallet.relyingparty.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Component
public class CredentialOfferHelper
{

  public static final String CREDENTIAL_ISSUER_NAME = "credential_issuer";

  public static final String CREDENTIAL_CONFIGURATION_IDS_NAME = "credential_configuration_ids";

  public static final String CREDENTIAL_CONFIGURATION_IDS_VALUE = "https://elster.de/credential/lpid_JWT_JSON";

  public static final String GRANTS_NAME = "grants";

  public static final String PRE_AUTH_CODE_NAME = "pre-authorized_code";

  public static final String PRE_AUTH_CODE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:pre-authorized_code";

  /**
   * Sent unchanged as the push request body, so every offer carries these same values.
   */
  public static final String LPID_DEMO_DATA = """
      {
          "orgid": "ZO10000000000",
          "kontoid": "1000000794",
          "orgname": "Musterbetrieb Max Muster und Söhne, Musterfabrikanten",

          "issuing_authority": "BayLFSt",
          "issuing_country": "DE",

          "iat": "1475874460",
          "exp": "1505874460",

          "addresse": {
              "strasse": "Heidestraße",
              "hausnr": "17-b",
              "ort": "Köln",
              "ortsteil": "Kalk",
              "plz": "51147",
              "land": "DE",
              "adresszusatz": "Zusatz $15c"
          },
          "ustid": "DE124356789",
          "rechtsform": "gAG",
           "hrgnr": "17607",
           "hrgart": "HRA",
           "hrggericht": "Hannover"
      }
      """;

  /**
   * These four properties have no default, so the application context fails to start if any is
   * missing.
   */
  @Value("${elster.mock.client.id}")
  private String clientId;

  @Value("${elster.mock.client.secret}")
  private String clientSecret;

  @Value("${elster.mock.lpid.issuer.url}")
  private String issuerUrl;

  @Value("${elster.mock.lpid.issuer.realm}")
  private String issuerRealm;

  @SneakyThrows
  public String requestAccessToken()
  {
    // Service Account Access Token
    var defaultClient = RestClient.create();
    // For issuerUrl X and realm demo this gives X/realms/demo/protocol/openid-connect/token.
    var tokenUrl = String.format("%s/realms/%s/protocol/openid-connect/token", issuerUrl, issuerRealm);
    // Encodes "clientId:clientSecret" as Base64 for HTTP Basic authentication of the service
    // account.
    var clientIdAndSecret = Base64.getEncoder().encodeToString(String.format("%s:%s", clientId, clientSecret).getBytes());
    var authorizationHeaderVal = String.format("%s %s", "Basic", clientIdAndSecret);

    // Uses the client_credentials grant, so no user takes part; retrieve() raises an exception on
    // an error status instead of returning a body.
    var tokenResultStr = defaultClient.post()
        .uri(tokenUrl)
        .header("Authorization", authorizationHeaderVal)
        .contentType(MediaType.APPLICATION_FORM_URLENCODED)
        .body("grant_type=client_credentials")
        .retrieve()
        .body(String.class);

    // Parses the token response with the shared mapper and reads only its access_token field as
    // text.
    var tokenResult = RelyingPartyHelper.OBJECT_MAPPER.readTree(tokenResultStr);
    return tokenResult.get("access_token").asText();
  }

  public String pushLpidDataToProvider(String accessToken)
  {
    var defaultClient = RestClient.create();
    var bearerAuthentication = String.format("%s %s", "Bearer", accessToken);
    var pushCredentialUrl = String.format("%s/realms/%s/oid4vci/secured/push-credential", issuerUrl, issuerRealm);

    // The whole response body is returned as a string and used directly as the pre-authorized
    // code.
    return defaultClient.post()
        .uri(pushCredentialUrl)
        .header("Authorization", bearerAuthentication)
        .contentType(MediaType.APPLICATION_JSON)
        .body(LPID_DEMO_DATA)
        .retrieve()
        .body(String.class);
  }

  public ObjectNode generateCredentialOffer(String preAuthCode)
  {
    var mapper = new ObjectMapper();
    var credentialOffer = mapper.createObjectNode();
    // Same issuer base as the token and push URLs, without any protocol path, e.g. X/realms/demo.
    var credentialIssuerUrl = String.format("%s/realms/%s", issuerUrl, issuerRealm);
    credentialOffer.put(CREDENTIAL_ISSUER_NAME, credentialIssuerUrl);

    var configurationIds = mapper.createArrayNode();
    configurationIds.add(CREDENTIAL_CONFIGURATION_IDS_VALUE);
    credentialOffer.put(CREDENTIAL_CONFIGURATION_IDS_NAME, configurationIds);

    var preAuthCodeGrant = mapper.createObjectNode();
    preAuthCodeGrant.put(PRE_AUTH_CODE_NAME, preAuthCode);
    var grants = mapper.createObjectNode();
    // The grant object is keyed by the full grant type URN and wraps {"pre-authorized_code":
    // code}.
    grants.put(PRE_AUTH_CODE_GRANT_TYPE, preAuthCodeGrant);

    // Resulting shape: {"credential_issuer": ..., "credential_configuration_ids": [one id],
    // "grants": {urn: {"pre-authorized_code": code}}}.
    credentialOffer.put(GRANTS_NAME, grants);

    return credentialOffer;
  }
}
