/*
 * Tests that JwtClaimsSetVerifier accepts a well-formed claims set and rejects each bad claim with
 * its own exception type. valid() returns a claims builder that matches the verifier's expected
 * issuer, audience and nonce with timestamps around the current time; each case changes one claim
 * and expects one exception. The second verify argument is always null here.
 */
package de.drariren.autent.open.id.connect.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jwt.JWTClaimsSet;

import de.drariren.autent.open.id.connect.utils.exceptions.JwtExpiredException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInconsistentTimestampsException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidAudienceException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidIssuerException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtInvalidNonceException;
import de.drariren.autent.open.id.connect.utils.exceptions.JwtNotValidYetException;

import java.util.Date;

import org.junit.jupiter.api.Test;

class JwtClaimsSetVerifierTest
{

    /**
     * One minute in milliseconds, the unit of java.util.Date.
     */
    private static final long MINUTE = 60_000L;

    /**
     * These three values match the audience, issuer and nonce claims that valid() sets.
     */
    private final JwtClaimsSetVerifier verifier = new JwtClaimsSetVerifier("client", "https://idp", "n-1");

    /**
     * Returns a builder rather than a claims set so each test can override a single claim before
     * building.
     */
    private JWTClaimsSet.Builder valid()
    {
        long now = System.currentTimeMillis();
        // Issued and valid from one minute ago, expiring in five minutes, so the window contains
        // the current time.
        return new JWTClaimsSet.Builder().issuer("https://idp").audience("client").claim("nonce", "n-1")
                                         .issueTime(new Date(now - MINUTE)).notBeforeTime(new Date(now - MINUTE))
                                         .expirationTime(new Date(now + 5 * MINUTE));
    }

    @Test
    void validTokenPassesWithinClockSkew()
    {
        assertDoesNotThrow(() -> verifier.verify(valid().build(), null));
        long now = System.currentTimeMillis();
        // Expired ten seconds ago and still accepted, while the case expired five minutes ago
        // below is rejected, so the tolerated clock skew lies between those two.
        assertDoesNotThrow(() -> verifier.verify(valid().expirationTime(new Date(now - 10_000)).build(), null));
    }

    @Test
    void eachBrokenClaimIsRejectedWithItsOwnException()
    {
        long now = System.currentTimeMillis();
        assertThrows(JwtExpiredException.class,
                     () -> verifier.verify(valid().expirationTime(new Date(now - 5 * MINUTE)).build(), null));
        assertThrows(JwtNotValidYetException.class,
                     () -> verifier.verify(valid().notBeforeTime(new Date(now + 5 * MINUTE)).build(), null));
        assertThrows(JwtInvalidIssuerException.class,
                     () -> verifier.verify(valid().issuer("https://other").build(), null));
        assertThrows(JwtInvalidAudienceException.class,
                     () -> verifier.verify(valid().audience("other").build(), null));
        assertThrows(JwtInvalidNonceException.class,
                     () -> verifier.verify(valid().claim("nonce", "n-2").build(), null));
        // An issue time one minute ahead, while not-before stays one minute back, is expected to
        // fail as inconsistent timestamps rather than as not yet valid.
        assertThrows(JwtInconsistentTimestampsException.class,
                     () -> verifier.verify(valid().issueTime(new Date(now + MINUTE)).build(), null));
    }
}
