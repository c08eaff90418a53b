/*
 * Holds the claims of an OpenID Connect ID token as a Nimbus JWTClaimsSet and builds them through
 * a fluent nested builder. Each builder setter changes the shared JWTClaimsSet.Builder and passes
 * it back through jwtClaimsSetBuilder, so a subclass that overrides that method sees every change.
 * build hands the current claims builder to the IDToken constructor, which builds the claims set
 * once; later changes to the builder do not reach tokens already built.
 */
package de.drariren.openidconnect.tokens;

import java.util.Date;
import java.util.List;

import com.nimbusds.jwt.JWTClaimsSet;


/**
 * The claims of an OpenID Connect ID token.
 */
public class IDToken
{

  private JWTClaimsSet jwtClaimsSet;

  public IDToken(JWTClaimsSet.Builder jwtClaimsSetBuilder)
  {
    // The claims set is built here, so the token keeps the claims as they were at construction.
    this.jwtClaimsSet = jwtClaimsSetBuilder.build();
  }


  public JWTClaimsSet getJwtClaimsSet()
  {
    return this.jwtClaimsSet;
  }


  public void setJwtClaimsSet(JWTClaimsSet jwtClaimsSet)
  {
    this.jwtClaimsSet = jwtClaimsSet;
  }


  /**
   * Fluent builder for ID tokens. Every setter hands the updated claims set builder to
   * {@link #jwtClaimsSetBuilder(JWTClaimsSet.Builder)}, which subclasses may override.
   */
  public static class IDTokenBuilder
  {

    private JWTClaimsSet.Builder jwtClaimsSetBuilder = new JWTClaimsSet.Builder();


    protected JWTClaimsSet.Builder getJwtClaimsSetBuilder()
    {
      return this.jwtClaimsSetBuilder;
    }


    /**
     * Each setter below routes through this method, so overriding it is the one place to check or
     * replace the claims builder after every change.
     */
    public IDTokenBuilder jwtClaimsSetBuilder(JWTClaimsSet.Builder jwtClaimsSetBuilder)
    {
      this.jwtClaimsSetBuilder = jwtClaimsSetBuilder;
      return this;
    }


    public IDTokenBuilder issuer(String iss)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().issuer(iss));
    }


    public IDTokenBuilder subject(String sub)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().subject(sub));
    }


    public IDTokenBuilder audience(List<String> aud)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().audience(aud));
    }


    public IDTokenBuilder audience(String aud)
    {
      // Both audience methods write the same claim, so the later call replaces an earlier one
      // rather than adding to it.
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().audience(aud));
    }


    public IDTokenBuilder expirationTime(Date exp)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().expirationTime(exp));
    }


    public IDTokenBuilder notBeforeTime(Date nbf)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().notBeforeTime(nbf));
    }


    public IDTokenBuilder issueTime(Date iat)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().issueTime(iat));
    }


    public IDTokenBuilder jwtID(String jti)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().jwtID(jti));
    }


    /**
     * Sets any claim by name, including registered ones such as iss or exp, so it can overwrite
     * what the typed setters set.
     */
    public IDTokenBuilder claim(String name, Object value)
    {
      return jwtClaimsSetBuilder(getJwtClaimsSetBuilder().claim(name, value));
    }


    public IDToken build()
    {
      // The claims builder is not reset, so build can be called repeatedly and each call yields a
      // token with the claims set so far.
      return new IDToken(getJwtClaimsSetBuilder());
    }
  }
}
