package de.drariren.autent.eudiwallet.relyingparty.constants;

/**
 * The exisiting values of Level of Assurance (LoA)
 *
 */
public enum LevelOfAssurance
{

  /**
   * Names double as the string form through name() and valueOf().
   */
  HIGH, SUBSTANTIAL

}
