package com.belvenix.datasource;

/**
 * The aggregate functions a request can ask for per field (DSRequest.setSummaryFunctions).
 */
public enum SummaryFunctionType {
    SUM, AVG, MAX, MIN, COUNT, COUNT_DISTINCT, CONCAT, CONCAT_DISTINCT
}
