package com.lorsaria.maxbatteryoptimizer.datalayers.model;

/**
 * The consent server's answer to a posted choice.
 */
public class ConsentResponse {
}
