package de.dalrefen.gov.autent.common;

/**
 * The names of the attributes that are read from the German identity card (nPA) or describe its use.
 */
public enum AttributeNameNPA
{
  AcademicTitle,
  AgeVerification,
  ArtisticName,
  BirthName,
  CommunityID,
  CommunityIdVerification,
  DateOfBirth,
  DateOfExpiry,
  DocumentType,
  DocumentValidity,
  EidasExtension,
  FamilyNames,
  GivenNames,
  IdentityFlavour,
  IssuingState,
  LevelOfAssurance,
  Nationality,
  PlaceOfBirth,
  PlaceOfResidence,
  PlaceVerification,
  ResidencePermitI,
  RestrictedID,
  RestrictedId,
  Sex,
  TransactionAttestation,
  UseEidas;
}
