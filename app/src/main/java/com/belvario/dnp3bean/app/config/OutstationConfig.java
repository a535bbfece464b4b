package com.belvario.dnp3bean.app.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Builds grpCfgs from whichever groups are present in the YAML config.
 */
@ToString
@Getter
@EqualsAndHashCode
public final class OutstationConfig {
  private final BinaryInputGrpCfg binaryInput;
  private final AnalogInputGrpCfg analogInput;
  /**
   * Derived from the two fields, so it is kept out of deserialization and equality to avoid
   * counting the same data twice.
   */
  @JsonIgnore @EqualsAndHashCode.Exclude private final List<GrpCfg> grpCfgs;

  public OutstationConfig(BinaryInputGrpCfg binaryInput, AnalogInputGrpCfg analogInput) {
    this.binaryInput = binaryInput;
    this.analogInput = analogInput;
    this.grpCfgs = new ArrayList<>();
    // Absent groups are skipped, so grpCfgs holds only configured groups, binary input first.
    if (binaryInput != null) {
      grpCfgs.add(binaryInput);
    }
    if (analogInput != null) {
      grpCfgs.add(analogInput);
    }
  }
}
