package de.drariren.autent.eid.server.constants;

import java.util.Arrays;

/**
 * Enum for the score which is required by the eID-Server.
 */
public enum TrustLevel
{
  /**
   * Trust Level Mapping High
   */
  HIGH(10), /**
             * Trust Level Mapping Substantial
             */
  SUBST(5), /**
             * Trust Level Mapping Low
             */
  LOW(0);

  /**
   * Comparisons use this score, not declaration order, where HIGH comes first.
   */
  private int ordinal;

  private TrustLevel(int ordinal)
  {
    this.ordinal = ordinal;
  }

  /**
   * Return the Trustlevel for the respective value.
   *
   * @param value the value to match against (low, subst, high)
   * @return the corresponding trustlevel or Low per default.
   */
  public static TrustLevel forValue(String value)
  {
    // Matching is on the constant name, ignoring case, so "subst" works but "substantial" does
    // not; null or unknown input yields LOW.
    return Arrays.stream(TrustLevel.values())
                 .filter(t -> t.name().equalsIgnoreCase(value))
                 .findFirst()
                 .orElse(LOW);
  }

  /**
   * @param trustLevel the trustlevel to match the current one against
   * @return true if the current level is higher or equal to the given level
   */
  public boolean isHigherOrEqualThan(final TrustLevel trustLevel)
  {
    if (trustLevel == null)
    {
      // A null level counts as LOW, and since LOW has the lowest score this is always true.
      return this.ordinal >= TrustLevel.LOW.ordinal;
    }
    else
    {
      return this.ordinal >= trustLevel.ordinal;
    }
  }

  /**
   * @return the numeric value of this enum to make it comparable
   */
  public int getOrdinal()
  {
    return ordinal;
  }
}
