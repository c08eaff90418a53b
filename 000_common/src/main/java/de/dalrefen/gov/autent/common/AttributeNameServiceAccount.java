/*
 * Lists the attribute names of a service account as bare enum constants with no values or methods,
 * so each constant's name is its only data.
 */
package de.dalrefen.gov.autent.common;

/**
 * The names of the attributes of a service account.
 */
public enum AttributeNameServiceAccount
{
  AcademicTitleServiceAccount,
  ArtisticNameServiceAccount,
  BirthNameServiceAccount,
  DateOfBirthServiceAccount,
  DeMailAddressServiceAccount,
  EMailAddressServiceAccount,
  /**
   * The only constant here without the ServiceAccount suffix; its name stands exactly as written.
   */
  EmailAddress,
  FamilyNamesServiceAccount,
  GivenNamesServiceAccount,
  PhoneNumberServiceAccount,
  PlaceOfBirthServiceAccount,
  PlaceOfResidenceServiceAccount,
  SalutationServiceAccount,
  UserIdServiceAccount;
}
