/*
 * Checks a JWT claims set against the current time and against an optional expected issuer, client
 * id and nonce, then checks that its own timestamps agree with each other. Each of the three
 * string fields, set through the Lombok-generated constructor, builder or setters, turns on one
 * check only when it is not blank. verify runs the checks in order and throws an unchecked
 * subclass of JwtClaimsSetNotValidException at the first failure. The parent's verify is not
 * called, so only these checks apply.
 */
package de.drariren.autent.open.id.connect.utils;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.util.DateUtils;

import de.drariren.autent.open.id.connect.utils.exceptions.JwtExpiredException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInconsistentTimestampsException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidAudienceException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidIssuerException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidNonceException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtNotValidYetException;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an external verifier to verify specific JWT claims
 */
@Data
@AllArgsConstructor
@Builder
@ToString(callSuper = true)
public class JwtClaimsSetVerifier extends DefaultJWTClaimsVerifier
{

    private static final Logger log = LoggerFactory.getLogger(JwtClaimsSetVerifier.class);


    private String clientId;

    private String issuer;

    private String nonce;

    /**
     * Modified verify method to include additional checks of the claims.
     *
     * @param claimsSet The JWT claims set to check. Must not be {@code null}.
     * @param context The optional context, may be {@code null}.
     * @throws BadJWTException If the JWT claims set is rejected.
     */
    @Override
    public void verify(final JWTClaimsSet claimsSet, final SecurityContext context) throws BadJWTException
    {

        log.trace("verifying claimsSet: {}", new JSONObject(claimsSet.toJSONObject()).toJSONString());

        // Reading the time once makes the exp and nbf checks compare against the same moment.
        Date now = new Date();

        // Check exp claim
        Date exp = claimsSet.getExpirationTime();
        // The token passes while exp is later than now minus the clock skew, so with a 60 second
        // skew a token that expired 30 seconds ago is still accepted; a missing exp is not
        // checked.
        if (exp != null && !DateUtils.isAfter(exp, now, getMaxClockSkew())) {
            throw new JwtExpiredException("Expired JWT: " + exp);
        }

        // Check nbf claim
        Date nbf = claimsSet.getNotBeforeTime();
        // Mirrors the exp check: nbf must be earlier than now plus the skew, so with 60 seconds a
        // token that becomes valid 30 seconds from now passes.
        if (nbf != null && !DateUtils.isBefore(nbf, now, getMaxClockSkew())) {
            throw new JwtNotValidYetException("JWT before use time: " + nbf);
        }

        //check other issuer
        if (StringUtils.isNotBlank(issuer) && !issuer.equals(claimsSet.getIssuer())) {
            // When an issuer is expected, a missing iss claim also fails here, since the
            // comparison is exact and case-sensitive.
            throw new JwtInvalidIssuerException("field 'iss':'" + claimsSet.getIssuer()
                                                + "' does not match expected issuer: '" + issuer + "'");
        }

        //check audiance
        if (StringUtils.isNotBlank(clientId)
            && (claimsSet.getAudience() == null || !claimsSet.getAudience().contains(clientId))) {
            // Passes when any entry of aud equals clientId exactly; a missing aud fails.
            throw new JwtInvalidAudienceException("field 'aud':'" + claimsSet.getAudience()
                                                  + "' does not contain our client_id: '" + clientId + "'");
        }

        //check nonce
        if (StringUtils.isNotBlank(nonce)) {
            // String.valueOf turns a missing claim into the text "null", so a token without a
            // nonce is rejected unless the expected nonce is that same text.
            String csNonce = String.valueOf(claimsSet.getClaim("nonce"));
            if (csNonce != null && !csNonce.equals(nonce)) {
                throw new JwtInvalidNonceException("field 'nonce':'" + csNonce
                                                   + "' does not contain the given nonce: '" + nonce + "'");
            }
        }

        Date issueTime = claimsSet.getIssueTime();
        Date expiredTime = claimsSet.getExpirationTime();
        // These comparisons are strict and use no clock skew, so equal iat and exp pass.
        if (issueTime != null && expiredTime != null && issueTime.after(expiredTime)) {
            throw new JwtInconsistentTimestampsException("JWT issue time after expiration time. \n issued: " + issueTime
                                                         + "\nexpiration: " + expiredTime);
        }
        Date notBeforeTime = claimsSet.getNotBeforeTime();

        // A token whose nbf comes before its iat is rejected.
        if (issueTime != null && notBeforeTime != null && issueTime.after(notBeforeTime)) {
            throw new JwtInconsistentTimestampsException("JWT issue time after not before time. \n issue_time: "
                                                         + issueTime + "\nnot_before: " + notBeforeTime);
        }
    }
}
