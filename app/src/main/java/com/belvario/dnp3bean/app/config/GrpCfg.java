package com.belvario.dnp3bean.app.config;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.DataSource;

import java.util.List;

/**
 * An interface that describes the configuration, construction, and initialization of a data point
 * group in a DNP3 data source.
 *
 * <p>For example, the DataSource, EventBuffer, and initial data for the point in the DataSource
 * should all be kept consistent by whoever implements this interface.
 */
public interface GrpCfg {

  /**
   * Registers each configured point of this group with its resolved event class, trigger and event
   * variation.
   */
  void configureDataSource(final DataSource.Builder dataSourceBuilder);

  /**
   * Registers the group's event queue settings; called once per group before build().
   */
  void configureBuffer(final BufferBuilder bufferBuilder);

  /**
   * Adds the initial values for data points in this group to list.
   *
   * @param list the list of the initial data points
   */
  void addInitData(final List<DataPoint> list);
}
