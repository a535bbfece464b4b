/*
 * Marker interface, no methods, implemented by per-data-point config classes.
 */
package com.belvario.dnp3bean.app.config;

public interface DpCfg {}
