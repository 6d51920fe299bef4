package com.evmevel.xop.bean;

/**
 * Reply of the demographic AUA request (DemographicService); none of its members is read.
 */
public class Demographicbean {
}
