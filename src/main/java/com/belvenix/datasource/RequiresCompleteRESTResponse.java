package com.belvenix.datasource;

/**
 * Marker for RESTDataSource subclasses that need the whole parsed response body: the response
 * then carries it as the property "completeData", taken before recordXPath narrows it.
 */
public interface RequiresCompleteRESTResponse {
}
