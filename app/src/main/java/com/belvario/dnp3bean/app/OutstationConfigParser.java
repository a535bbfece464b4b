/*
 * Builds an outstation's data source and event buffer from a YAML configuration file. The file is
 * mapped onto OutstationConfig, and every group config in it then gets three passes: first it
 * configures the data source builder, then it contributes initial data points, and last it
 * configures the event buffer builder. The built data source is seeded with all the initial data
 * in one update, and both results are returned together.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.DataSource;
import com.belvario.dnp3bean.EventBuffer;
import com.belvario.dnp3bean.QueueEventBuffer;
import com.belvario.dnp3bean.app.config.BufferBuilder;
import com.belvario.dnp3bean.app.config.GrpCfg;
import com.belvario.dnp3bean.app.config.OutstationConfig;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OutstationConfigParser {

  public static DataSourceAndBuffer parse(File configFile) throws IOException {
    OutstationConfig outstationConfig = parseConfig(configFile);
    return new DataSourceAndBuffer(
        getDataSourceFromConfig(outstationConfig), getEventBufferFromConfig(outstationConfig));
  }

  /**
   * Enum values match regardless of case, a null for a primitive field makes the read fail, and
   * ParameterNamesModule lets Jackson bind creator constructors by their parameter names.
   */
  private static OutstationConfig parseConfig(File configFile) throws IOException {
    YAMLMapper yamlMapper =
        YAMLMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true)
            .build();
    yamlMapper.registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));

    return yamlMapper.readValue(configFile, OutstationConfig.class);
  }

  private static DataSource getDataSourceFromConfig(OutstationConfig outstationConfig) {
    DataSource.Builder dataSourceBuilder = DataSource.newBuilder();

    for (GrpCfg grpCfg : outstationConfig.getGrpCfgs()) {
      grpCfg.configureDataSource(dataSourceBuilder);
    }

    // The data source is built from all groups before any initial values are applied, because
    // update acts on the built instance.
    DataSource dataSource = dataSourceBuilder.build();

    List<DataPoint> data = new ArrayList<>();
    for (GrpCfg grpCfg : outstationConfig.getGrpCfgs()) {
      grpCfg.addInitData(data);
    }
    dataSource.update(data);

    return dataSource;
  }

  private static QueueEventBuffer getEventBufferFromConfig(OutstationConfig outstationConfig) {
    BufferBuilder bufferBuilder = new BufferBuilder();

    for (GrpCfg grpCfg : outstationConfig.getGrpCfgs()) {
      grpCfg.configureBuffer(bufferBuilder);
    }

    return bufferBuilder.build();
  }

  /**
   * Plain holder for the two results of parse.
   */
  static class DataSourceAndBuffer {
    DataSource dataSource;
    EventBuffer eventBuffer;

    DataSourceAndBuffer(DataSource dataSource, EventBuffer eventBuffer) {
      this.dataSource = dataSource;
      this.eventBuffer = eventBuffer;
    }
  }
}
