/*
 * Represents an OpenID Connect style user-info token as a set of JWT claims held by the IDToken
 * base, and defines the claim names it reads and writes: standard ones plus namespaced extensions.
 * A token is made either from a parsed JSON object or through the nested UserInfoTokenBuilder.
 * Most of the builder's typed setters store a value together with a companion trust-level claim.
 * Typed getters on the token read claims back by the same constant names. getSupportedClaims
 * gathers those names by reflection, so adding a public static final String whose name starts with
 * CLAIM enlarges that set; Address and its builder model structured address values.
 */
package de.drariren.autent.open.id.connect.utils;

import com.nimbusds.jwt.JWTClaimsSet;

import de.drariren.openidconnect.tokens.IDToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoToken extends IDToken
{

  /**
   * Used only to report reflection failures in getSupportedClaims.
   */
  private static final Logger log = LoggerFactory.getLogger(UserInfoToken.class);

  /**
   * Prefix of the non-standard claim names; it is private and not named CLAIM*, so
   * getSupportedClaims leaves it out.
   */
  private static final String NAMESPACE = "http://www.drariren.com/autent-id-connect/";

  /**
   * Suffix joined to NAMESPACE plus a claim name to form that claim's trust-level key, e.g.
   * NAMESPACE + "gender" + this suffix gives CLAIM_GENDER_TRUST_LEVEL.
   */
  private static final String TRUST_LEVEL_EXTENSION = "_trust_level";

  public static final String CLAIM_ISSUER = "iss";

  public static final String CLAIM_SUBJECT = "sub";

  public static final String CLAIM_AUDIENCE = "aud";

  public static final String CLAIM_EMAIL = "email";

  public static final String CLAIM_EMAIL_VERIFIED = "email_verified";

  public static final String CLAIM_ADDRESS = "address";

  /**
   * Trust-level keys are namespaced even when the claim itself is standard, as here, where the
   * address claim is the plain "address".
   */
  public static final String CLAIM_ADDRESS_TRUST_LEVEL = NAMESPACE + "address" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_ADDRESS_TYPE = NAMESPACE + "addressType";

  public static final String CLAIM_PHONE_NUMBER = "phone_number";

  public static final String CLAIM_PHONE_NUMBER_TRUST_LEVEL = NAMESPACE + "phone_number" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_BIRTHDATE = "birthdate";

  public static final String CLAIM_BIRTHDATE_TRUST_LEVEL = NAMESPACE + "birthdate" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_GENDER = "gender";

  public static final String CLAIM_GENDER_TRUST_LEVEL = NAMESPACE + "gender" + TRUST_LEVEL_EXTENSION;

  /**
   * Unlike the standard names above, this claim itself sits in NAMESPACE, so its value key and its
   * trust-level key share the prefix.
   */
  public static final String CLAIM_BIRTHNAME = NAMESPACE + "birthname";

  public static final String CLAIM_BIRTHNAME_TRUST_LEVEL = NAMESPACE + "birthname" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_NAME = "name";

  public static final String CLAIM_GIVEN_NAME = "given_name";

  public static final String CLAIM_GIVEN_NAME_TRUST_LEVEL = NAMESPACE + "given_name" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_FAMILY_NAME = "family_name";

  public static final String CLAIM_FAMILY_NAME_TRUST_LEVEL = NAMESPACE + "family_name" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_MIDDLE_NAME = "middle_name";

  public static final String CLAIM_MIDDLE_NAME_TRUST_LEVEL = NAMESPACE + "middle_name" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_NATIONALITY = NAMESPACE + "nationality";

  public static final String CLAIM_NATIONALITY_TRUST_LEVEL = NAMESPACE + "nationality" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_ACADEMIC_TITLE = NAMESPACE + "academicTitle";

  public static final String CLAIM_ACADEMIC_TITLE_TRUST_LEVEL = NAMESPACE + "academicTitle" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_ISSUING_STATE = NAMESPACE + "issuingState";

  public static final String CLAIM_ISSUING_STATE_TRUST_LEVEL = NAMESPACE + "issuingState" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_RESTRICTED_ID = NAMESPACE + "restrictedId";

  public static final String CLAIM_PLACE_OF_BIRTH = NAMESPACE + "placeOfBirth";

  public static final String CLAIM_PLACE_OF_BIRTH_TRUST_LEVEL = NAMESPACE + "placeOfBirth" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_PLACE_OF_BIRTH_TYPE = NAMESPACE + "placeOfBirthType";

  public static final String CLAIM_DE_MAIL = NAMESPACE + "deMail";

  public static final String CLAIM_DE_MAIL_TRUST_LEVEL = NAMESPACE + "deMail" + TRUST_LEVEL_EXTENSION;

  public static final String CLAIM_DOCUMENT_TYPE = NAMESPACE + "documentType";

  public static final String CLAIM_RESIDENCE_PERMIT_I = NAMESPACE + "residencePermitI";

  /**
   * Used only by UserInfoTokenBuilder.build, which hands over its claims builder.
   */
  private UserInfoToken(JWTClaimsSet.Builder jwtClaimsSetBuilder)
  {
    super(jwtClaimsSetBuilder);
  }

  public UserInfoToken(JSONObject jsonObject)
  {
    // The base constructor needs a builder, so an empty one is given and the claims set is then
    // replaced wholesale by the parsed one.
    super(new JWTClaimsSet.Builder());

    try
    {
      super.setJwtClaimsSet(JWTClaimsSet.parse(jsonObject));
    }
    catch (ParseException e)
    {
      // A ParseException from the library, raised when the JSON cannot be turned into a claims
      // set, is rethrown unchecked so callers need not declare it.
      throw new RuntimeException(e);
    }
  }

  /**
   * The registered-claim getters delegate to the library's typed accessors and return null when
   * the claim is absent.
   */
  public String getIssuer()
  {
    return this.getJwtClaimsSet().getIssuer();
  }

  public String getSubject()
  {
    return this.getJwtClaimsSet().getSubject();
  }

  public List<String> getAudience()
  {
    return this.getJwtClaimsSet().getAudience();
  }

  public Date getExpiration()
  {
    return this.getJwtClaimsSet().getExpirationTime();
  }

  public Date getIssuedAt()
  {
    return this.getJwtClaimsSet().getIssueTime();
  }

  /**
   * There is no typed accessor for nonce, so the raw claim is cast; a non-String value throws
   * ClassCastException. It is not a CLAIM constant, so getSupportedClaims does not include it.
   */
  public String getNonce()
  {
    return (String)this.getJwtClaimsSet().getClaim("nonce");
  }

  /**
   * The result depends only on the class, not on this token's claims: it contains "email" whether
   * or not the token holds one. getDeclaredFields skips fields inherited from IDToken, and the
   * HashSet collapses any constants that share a value.
   */
  public Set<String> getSupportedClaims()
  {
    Set<String> supportedClaims = new HashSet<>();
    // collect the values of all public static final CLAIM* constants of this class
    for (Field f : UserInfoToken.class.getDeclaredFields())
    {
      // All four checks matter: NAMESPACE and TRUST_LEVEL_EXTENSION fail both the public test and
      // the name test, and the logger fails the name test.
      if (!Modifier.isPublic(f.getModifiers()) || !Modifier.isStatic(f.getModifiers())
          || !Modifier.isFinal(f.getModifiers()) || !f.getName().startsWith("CLAIM"))
      {
        continue;
      }
      try
      {
        // A null target is valid here because only static fields pass the filter above.
        Object constant = f.get(null);

        // only String values are taken as claim names
        if (constant != null && String.class.isInstance(constant))
        {
          supportedClaims.add(String.valueOf(constant));
        }
      }
      catch (IllegalAccessException e)
      {
        // logging but otherwise ignoring
        log.error(e.getMessage(), e);
      }
    }
    return supportedClaims;
  }

  /**
   * Each named getter casts one claim to its expected type. It returns null when the claim is
   * missing and throws ClassCastException when a value of another type was stored under that name.
   */
  public String getBirthname()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_BIRTHNAME);
  }

  public String getGivenName()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_GIVEN_NAME);
  }

  /**
   * Reads the family_name claim; there is no separate last-name claim.
   */
  public String getLastName()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_FAMILY_NAME);
  }

  public String getNationality()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_NATIONALITY);
  }

  public String getAcademicTitle()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_ACADEMIC_TITLE);
  }

  public String getIssuingState()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_ISSUING_STATE);
  }

  public String getRestrictedId()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_RESTRICTED_ID);
  }

  /**
   * The cast succeeds only when the stored value is an Address instance, as put there by the
   * builder's placeOfBirth.
   */
  public Address getPlaceOfBirth()
  {
    return (Address)this.getJwtClaimsSet().getClaim(CLAIM_PLACE_OF_BIRTH);
  }

  public String getDocumentType()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_DOCUMENT_TYPE);
  }

  public String getResidencePermitI()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_RESIDENCE_PERMIT_I);
  }

  /**
   * Reads CLAIM_ADDRESS_TYPE, the value written by the builder's addressType.
   */
  public String getPlaceOfResidenceType()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_ADDRESS_TYPE);
  }

  public String getPlaceOfBirthType()
  {
    return (String)this.getJwtClaimsSet().getClaim(CLAIM_PLACE_OF_BIRTH_TYPE);
  }

  public static UserInfoTokenBuilder builder()
  {
    return new UserInfoTokenBuilder();
  }

  /**
   * The builder stores these values as each *_trust_level claim, and as email_verified, in the
   * setters that take a trust level.
   */
  public enum TrustLevel
  {
                      SELF_ENTERED,

                      SUBSTANTIAL,

                      VERIFIED_BY_IDP,

                      IDENTITY_CARD;
  }


  /**
   * Fluent builder: every setter returns this builder so calls chain, and build produces the
   * token.
   */
  public static class UserInfoTokenBuilder extends IDToken.IDTokenBuilder
  {
    /**
     * Claims builder handed to the token by build. It starts empty and is changed only by
     * jwtClaimsSetBuilder or setJwtClaimsSetBuilder, not by the getter below, which returns the
     * base class's builder.
     */
    private JWTClaimsSet.Builder jwtClaimsSetBuilder = new JWTClaimsSet.Builder();


    @Override
    protected JWTClaimsSet.Builder getJwtClaimsSetBuilder()
    {
      return super.getJwtClaimsSetBuilder();
    }


    protected void setJwtClaimsSetBuilder(JWTClaimsSet.Builder jwtClaimsSetBuilder)
    {
      this.jwtClaimsSetBuilder = jwtClaimsSetBuilder;
    }


    /**
     * Null values are skipped rather than stored, so calling a setter with null leaves any earlier
     * value for that claim unchanged.
     */
    public UserInfoTokenBuilder name(String name)
    {
      if (name == null)
      {
        return this;
      }

      return this.claim(CLAIM_NAME, name);
    }


    /**
     * Pairs the value with its trust-level claim. Whenever the value is non-null, the trust level
     * is passed on as given, even when it is null.
     */
    public UserInfoTokenBuilder given_name(String given_name, TrustLevel trustLevel)
    {
      if (given_name == null)
      {
        return this;
      }
      return this.claim(CLAIM_GIVEN_NAME, given_name).claim(CLAIM_GIVEN_NAME_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder family_name(String family_name, TrustLevel trustLevel)
    {
      if (family_name == null)
      {
        return this;
      }
      return this.claim(CLAIM_FAMILY_NAME, family_name).claim(CLAIM_FAMILY_NAME_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder middle_name(String middle_name, TrustLevel trustLevel)
    {
      if (middle_name == null)
      {
        return this;
      }
      return this.claim(CLAIM_MIDDLE_NAME, middle_name).claim(CLAIM_MIDDLE_NAME_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder gender(String gender, TrustLevel trustLevel)
    {
      if (gender == null)
      {
        return this;
      }
      return this.claim(CLAIM_GENDER, gender).claim(CLAIM_GENDER_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder birthdate(String birthdate, TrustLevel trustLevel)
    {
      if (birthdate == null)
      {
        return this;
      }
      return this.claim(CLAIM_BIRTHDATE, birthdate).claim(CLAIM_BIRTHDATE_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder phone_number(String phone_number, TrustLevel trustLevel)
    {
      if (phone_number == null)
      {
        return this;
      }
      return this.claim(CLAIM_PHONE_NUMBER, phone_number).claim(CLAIM_PHONE_NUMBER_TRUST_LEVEL, trustLevel);
    }


    /**
     * Stores the Address object itself as the claim value; no conversion to a JSON map happens
     * here.
     */
    public UserInfoTokenBuilder address(Address address, TrustLevel trustLevel)
    {
      if (address == null)
      {
        return this;
      }
      return this.claim(CLAIM_ADDRESS, address).claim(CLAIM_ADDRESS_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder birthname(String birthname, TrustLevel trustLevel)
    {
      if (birthname == null)
      {
        return this;
      }
      return this.claim(CLAIM_BIRTHNAME, birthname).claim(CLAIM_BIRTHNAME_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder nationality(String nationality, TrustLevel trustLevel)
    {
      if (nationality == null)
      {
        return this;
      }
      return this.claim(CLAIM_NATIONALITY, nationality).claim(CLAIM_NATIONALITY_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder academicTitle(String academicTitle, TrustLevel trustLevel)
    {
      if (academicTitle == null)
      {
        return this;
      }
      return this.claim(CLAIM_ACADEMIC_TITLE, academicTitle)
                 .claim(CLAIM_ACADEMIC_TITLE_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder issuingState(String issuingState, TrustLevel trustLevel)
    {
      if (issuingState == null)
      {
        return this;
      }
      return this.claim(CLAIM_ISSUING_STATE, issuingState).claim(CLAIM_ISSUING_STATE_TRUST_LEVEL, trustLevel);
    }


    public UserInfoTokenBuilder placeOfBirth(Address placeOfBirth, TrustLevel trustLevel)
    {
      if (placeOfBirth == null)
      {
        return this;
      }
      return this.claim(CLAIM_PLACE_OF_BIRTH, placeOfBirth).claim(CLAIM_PLACE_OF_BIRTH_TRUST_LEVEL, trustLevel);
    }


    /**
     * The four setters without a trust level write a single claim each.
     */
    public UserInfoTokenBuilder documentType(String documentType)
    {
      if (documentType == null)
      {
        return this;
      }
      return this.claim(CLAIM_DOCUMENT_TYPE, documentType);
    }


    public UserInfoTokenBuilder residencePermitI(String residencePermitI)
    {
      if (residencePermitI == null)
      {
        return this;
      }
      return this.claim(CLAIM_RESIDENCE_PERMIT_I, residencePermitI);
    }


    public UserInfoTokenBuilder addressType(String addressType)
    {
      if (addressType == null)
      {
        return this;
      }
      return this.claim(CLAIM_ADDRESS_TYPE, addressType);
    }


    public UserInfoTokenBuilder placeOfBirthType(String placeOfBirthType)
    {
      if (placeOfBirthType == null)
      {
        return this;
      }
      return this.claim(CLAIM_PLACE_OF_BIRTH_TYPE, placeOfBirthType);
    }


    /**
     * Unlike the other pairs, the trust level goes under the standard email_verified key rather
     * than a namespaced _trust_level key, and it is stored as the enum value.
     */
    public UserInfoTokenBuilder email(String email, TrustLevel trustLevel)
    {
      if (email == null)
      {
        return this;
      }
      return this.claim(CLAIM_EMAIL, email).claim(CLAIM_EMAIL_VERIFIED, trustLevel);
    }


    public UserInfoTokenBuilder deMail(String deMail, TrustLevel trustLevel)
    {
      if (deMail == null)
      {
        return this;
      }
      return this.claim(CLAIM_DE_MAIL, deMail).claim(CLAIM_DE_MAIL_TRUST_LEVEL, trustLevel);
    }


    /**
     * These overrides narrow the base builder's return type by casting, so a chain started with
     * issuer or subject can still reach the setters only this builder has.
     */
    @Override
    public UserInfoTokenBuilder issuer(String iss)
    {
      return (UserInfoTokenBuilder)super.issuer(iss);
    }


    @Override
    public UserInfoTokenBuilder subject(String sub)
    {
      return (UserInfoTokenBuilder)super.subject(sub);
    }


    @Override
    public UserInfoTokenBuilder audience(List<String> aud)
    {
      return (UserInfoTokenBuilder)super.audience(aud);
    }


    @Override
    public UserInfoTokenBuilder audience(String aud)
    {
      return (UserInfoTokenBuilder)super.audience(aud);
    }


    @Override
    public UserInfoTokenBuilder expirationTime(Date exp)
    {
      return (UserInfoTokenBuilder)super.expirationTime(exp);
    }


    @Override
    public UserInfoTokenBuilder notBeforeTime(Date nbf)
    {
      return (UserInfoTokenBuilder)super.notBeforeTime(nbf);
    }


    @Override
    public UserInfoTokenBuilder issueTime(Date iat)
    {
      return (UserInfoTokenBuilder)super.issueTime(iat);
    }


    @Override
    public UserInfoTokenBuilder jwtID(String jti)
    {
      return (UserInfoTokenBuilder)super.jwtID(jti);
    }


    /**
     * Every typed setter above funnels through this method, two calls per setter when a trust
     * level is attached.
     */
    @Override
    public UserInfoTokenBuilder claim(String name, Object value)
    {
      return (UserInfoTokenBuilder)super.claim(name, value);
    }


    @Override
    public UserInfoToken build()
    {
      // Passes the jwtClaimsSetBuilder field, not the result of getJwtClaimsSetBuilder(), to the
      // private constructor.
      return new UserInfoToken(this.jwtClaimsSetBuilder);
    }

    @Override
    public UserInfoTokenBuilder jwtClaimsSetBuilder(JWTClaimsSet.Builder jwtClaimsSetBuilder)
    {
      this.jwtClaimsSetBuilder = jwtClaimsSetBuilder;
      return this;
    }

    @Override
    public String toString()
    {
      return "UserInfoToken.UserInfoTokenBuilder(jwtClaimsSetBuilder=" + this.jwtClaimsSetBuilder + ")";
    }
  }

  /**
   * Mutable holder of address parts whose snake_case names match the members of the standard
   * OpenID Connect address claim; it is used for the address and place-of-birth claims.
   */
  public static class Address
  {
    private String formatted;
    private String street_address;
    private String locality;
    private String region;
    private String postal_code;

    private String country;

    /**
     * Package-private, so code in other packages creates instances through builder(); any argument
     * may be null.
     */
    Address(String formatted, String street_address, String locality, String region, String postal_code, String country)
    {
      this.formatted = formatted;
      this.street_address = street_address;
      this.locality = locality;
      this.region = region;
      this.postal_code = postal_code;
      this.country = country;
    }

    public static AddressBuilder builder()
    {
      return new AddressBuilder();
    }

    public String getFormatted()
    {
      return this.formatted;
    }

    public void setFormatted(String formatted)
    {
      this.formatted = formatted;
    }

    public String getStreet_address()
    {
      return this.street_address;
    }

    public void setStreet_address(String street_address)
    {
      this.street_address = street_address;
    }

    public String getLocality()
    {
      return this.locality;
    }

    public void setLocality(String locality)
    {
      this.locality = locality;
    }

    public String getRegion()
    {
      return this.region;
    }

    public void setRegion(String region)
    {
      this.region = region;
    }

    public String getPostal_code()
    {
      return this.postal_code;
    }

    public void setPostal_code(String postal_code)
    {
      this.postal_code = postal_code;
    }

    public String getCountry()
    {
      return this.country;
    }

    public void setCountry(String country)
    {
      this.country = country;
    }

    /**
     * Collects parts one at a time, and parts left unset stay null. build copies the current
     * values into a new Address, so later changes to the builder do not affect Address objects
     * already built.
     */
    public static class AddressBuilder
    {
      private String formatted;
      private String street_address;
      private String locality;
      private String region;
      private String postal_code;

      private String country;

      AddressBuilder()
      {
      }

      public AddressBuilder formatted(String formatted)
      {
        this.formatted = formatted;
        return this;
      }

      public AddressBuilder street_address(String street_address)
      {
        this.street_address = street_address;
        return this;
      }

      public AddressBuilder locality(String locality)
      {
        this.locality = locality;
        return this;
      }

      public AddressBuilder region(String region)
      {
        this.region = region;
        return this;
      }

      public AddressBuilder postal_code(String postal_code)
      {
        this.postal_code = postal_code;
        return this;
      }

      public AddressBuilder country(String country)
      {
        this.country = country;
        return this;
      }

      public Address build()
      {
        return new Address(this.formatted,
                           this.street_address,
                           this.locality,
                           this.region,
                           this.postal_code,
                           this.country);
      }

      @Override
      public String toString()
      {
        return "UserInfoToken.Address.AddressBuilder(formatted=" + this.formatted + ", street_address="
               + this.street_address + ", locality=" + this.locality + ", region=" + this.region + ", postal_code="
               + this.postal_code + ", country=" + this.country + ")";
      }
    }
  }
}
