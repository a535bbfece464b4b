package com.belvario.dnp3bean;

/** The value of a data point. Each value class is the value of one {@link DpType}. */
public interface Dnp3Value {}
