/*
 * Fixes how TrustLevel parses and orders its values: forValue matches a constant name in any case
 * and returns LOW for anything else, including null. isHigherOrEqualThan holds for equal levels.
 */
package de.drariren.autent.eid.server.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrustLevelTest
{

  @Test
  void valuesAreMatchedByNameAndComparedByScore()
  {
    assertEquals(TrustLevel.SUBST, TrustLevel.forValue("subst"));
    assertEquals(TrustLevel.HIGH, TrustLevel.forValue("HIGH"));
    assertTrue(TrustLevel.HIGH.isHigherOrEqualThan(TrustLevel.SUBST));
    assertTrue(TrustLevel.SUBST.isHigherOrEqualThan(TrustLevel.SUBST));
    assertFalse(TrustLevel.LOW.isHigherOrEqualThan(TrustLevel.SUBST));
  }

  @Test
  void unknownOrMissingValueFallsBackToLow()
  {
    // Only the constant name is matched, so the spelled-out word is unknown and gives LOW.
    assertEquals(TrustLevel.LOW, TrustLevel.forValue("substantial"));
    assertEquals(TrustLevel.LOW, TrustLevel.forValue(null));
    assertTrue(TrustLevel.LOW.isHigherOrEqualThan(null));
  }
}
