/*
 * JPA entity for the RETRY_COUNTER table, keyed by a credential digest, holding two further
 * digests and a counter. Lombok supplies accessors, equals/hashCode and the no-argument
 * constructor JPA needs. The builder constructor starts the count at zero, and the mutators change
 * it in memory until the entity is flushed.
 */
package de.drariren.autent.eudiwallet.keycloak.database;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Table(name = "RETRY_COUNTER")
@Entity
@Data
@NoArgsConstructor
public class RetryCounterEntity {

  @Id
  @Column(name = "CREDENTIAL_DIGEST")
  private String credentialDigest;

  @Column(name = "PIN_DERIVED_EPH_PUB_DIGEST")
  private String pinDerivedEphPublicDigest;

  @Column(name = "DEVICE_PUB_DIGEST")
  private String devicePublicDigest;

  @Column(name = "RETRY_COUNT")
  private int retryCounter;

  /**
   * The builder accepts no count, so every entity it creates starts at 0.
   */
  @Builder
  public RetryCounterEntity(String credentialDigest, String pinDerivedEphPublicDigest, String devicePublicDigest) {
    this.credentialDigest = credentialDigest;
    this.pinDerivedEphPublicDigest = pinDerivedEphPublicDigest;
    this.devicePublicDigest = devicePublicDigest;
    this.retryCounter = 0;
  }

  public void increaseByOne() {
    this.increase(1);
  }

  /**
   * Plain int addition: a negative increment lowers the count, and going past Integer.MAX_VALUE
   * wraps to a negative value.
   */
  public void increase(int increment) {
    this.retryCounter += increment;
  }

  public void resetRetryCounter() {
    this.retryCounter = 0;
  }

}
