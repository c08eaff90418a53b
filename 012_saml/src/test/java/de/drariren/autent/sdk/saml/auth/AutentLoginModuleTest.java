/*
 * Tests AutentLoginModule through the JAAS LoginContext against a SAML identity provider stub that
 * runs for the whole class. A lambda callback handler answers the name and password callbacks. An
 * in-memory Configuration supplies the module options: provider address, classpath key and
 * certificate locations, and whether the password carries an asynchronous SAML response. One test
 * logs in with user name and password. The other builds and posts a SAML request itself, hands the
 * Base64 answer to the module, and then checks abort, an unreadable trust anchor and a tampered
 * response.
 */
package de.drariren.autent.sdk.saml.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.sdk.saml.utils.SamlSdkHelper;
import de.drariren.autent.sdk.saml.utils.TestSamlConfiguration;
import de.drariren.autent.stubs.samlidp.SamlIdpStub;

import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutentLoginModuleTest
{

  /**
   * Shared by both tests and read by configuration(), so it must be started before any
   * configuration is built.
   */
  private static SamlIdpStub idp;

  @BeforeAll
  static void startIdp() throws Exception
  {
    // Port 0 lets the system choose a free port; the stub's URL carries that port into the
    // providerAddress option.
    idp = SamlIdpStub.start(0);
  }

  @AfterAll
  static void stopIdp()
  {
    idp.stop();
  }

  /** User and password, sent to the identity provider by the redirect binding */
  @Test
  void logsInWithUserAndPassword() throws Exception
  {
    Subject subject = new Subject();
    // Login adds its principals to the subject passed in, so that subject is inspected after login
    // returns.
    new LoginContext("autent", subject, handler("anna.beispiel", "stand-in-password"), configuration(false)).login();

    principal(subject, AutentSubjectPrincipal.class, "anna.beispiel");
    AutentAttributeGroup givenNames = principal(subject, AutentAttributeGroup.class, "GivenNamesServiceAccount");
    // An attribute group holds the attribute's values as member principals; the first member is
    // the single given name returned.
    assertEquals("ANNA", givenNames.getMembers().get(0).getName());

    LoginException refused = assertThrows(LoginException.class,
                                          () -> new LoginContext("autent", new Subject(),
                                                                 handler("anna.beispiel", "wrong"), configuration(false))
                                                  .login());
    // The reason is read from the module's static last error message; the exception message is
    // only printed when the assertion fails.
    assertTrue(AutentLoginModule.getLastErrorMessage().contains("AUTHORIZATION_FAILED"), refused.getMessage());
  }

  /** Asynchronous SAML, the POST-binding response handed in as password */
  @Test
  void logsInWithAsyncSamlResponse() throws Exception
  {
    TestSamlConfiguration config = new TestSamlConfiguration(idp);
    // The request asks only for FamilyNames and is posted straight to the stub, so the answer is a
    // raw POST-binding response that the module has to check itself.
    byte[] answer = config.post(SamlSdkHelper.createSamlRequest(config, new String[]{"FamilyNames"}, null,
                                                                TestSamlConfiguration.ACS, null, null, true,
                                                                TestSamlConfiguration.AES_GCM,
                                                                TestSamlConfiguration.RSA_OAEP, null, null, null, null,
                                                                true));
    // The response goes to the module Base64-encoded in the password callback, together with an
    // empty user name.
    String response = Base64.getEncoder().encodeToString(answer);
    Subject subject = new Subject();
    new LoginContext("autent", subject, handler("", response), configuration(true)).login();

    assertEquals("BEISPIEL", principal(subject, AutentAttributeGroup.class, "FamilyNames").getMembers().get(0).getName());

    // aborted after its own login succeeded, the module keeps nothing to commit
    AutentLoginModule module = new AutentLoginModule();
    // Initialised with the options of the same asynchronous configuration and an empty shared
    // state map.
    module.initialize(new Subject(), handler("", response), Map.of(),
                      configuration(true).getAppConfigurationEntry("autent")[0].getOptions());
    assertTrue(module.login());
    assertTrue(module.abort());
    assertFalse(module.commit());

    // a trusted anchor that cannot be read refuses even a good response
    Map<String, Object> options = new HashMap<>(configuration(true).getAppConfigurationEntry("autent")[0].getOptions());
    // Only the trust anchor is replaced, with a classpath path that does not exist, so the same
    // response that passed before must now be refused.
    options.put("trustedAnchor", "/saml-idp/missing.crt");
    AutentLoginModule misconfigured = new AutentLoginModule();
    misconfigured.initialize(new Subject(), handler("", response), Map.of(), options);
    assertThrows(LoginException.class, misconfigured::login);

    // Flipping the lowest bit of the middle byte changes the response content while the key setup
    // stays the same, so the module must reject it.
    answer[answer.length / 2] ^= 1;
    String tampered = Base64.getEncoder().encodeToString(answer);
    assertThrows(LoginException.class,
                 () -> new LoginContext("autent", new Subject(), handler("", tampered), configuration(true)).login());
  }

  /**
   * Returns the first principal of the given type and name; orElseThrow fails the test with
   * NoSuchElementException when none matches.
   */
  private static <T extends Principal> T principal(Subject subject, Class<T> type, String name)
  {
    return subject.getPrincipals(type).stream().filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
  }

  /**
   * Every callback other than NameCallback is cast to PasswordCallback, so this handler only fits
   * modules that ask for these two kinds.
   */
  private static CallbackHandler handler(String user, String password)
  {
    return callbacks -> {
      for ( Callback callback : callbacks )
      {
        if (callback instanceof NameCallback)
        {
          ((NameCallback)callback).setName(user);
        }
        else
        {
          ((PasswordCallback)callback).setPassword(password.toCharArray());
        }
      }
    };
  }

  private static Configuration configuration(boolean async)
  {
    Map<String, String> options = new HashMap<>();
    options.put("providerName", "login-test");
    options.put("providerAddress", idp.getUrl());
    options.put("searchInClasspath", "true");
    options.put("trustedAnchor", "/saml-idp/idp-sig.crt");
    options.put("encCertPath", "/saml-idp/idp-enc.crt");
    // Builds matching option groups for the decryption and signing keys from one PKCS12 file,
    // differing only in alias, e.g. decKeyAlias=enc and sigKeyAlias=sig.
    for ( String[] key : new String[][]{{"decKey", "enc"}, {"sigKey", "sig"}} )
    {
      options.put(key[0] + "Path", "/saml-idp/sp.p12");
      options.put(key[0] + "Type", "PKCS12");
      options.put(key[0] + "Pin", "sp-secret");
      options.put(key[0] + "Alias", key[1]);
    }
    options.put("asyncSAML", String.valueOf(async));
    return new Configuration()
    {

      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name)
      {
        // Returns the same single REQUIRED entry for any name, so the 'autent' name passed to
        // LoginContext is not checked.
        return new AppConfigurationEntry[]{new AppConfigurationEntry(AutentLoginModule.class.getName(),
                                                                     AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                                     options)};
      }
    };
  }
}
