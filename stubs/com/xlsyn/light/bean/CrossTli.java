/*
 * Stand-in for the native traffic-light SDK (com.xlsyn.light), for running the project's code
 * under Robolectric. Only the members the project calls; it has no data service behind it.
 */
package com.xlsyn.light.bean;

/**
 * A crossing with traffic lights: distance in metres, entry heading in degrees, position in
 * degrees × 1e7, light type, guide lane and the light phases.
 */
public class CrossTli {

    public int dist;
    public int inAngle;
    public int lat;
    public int lon;
    public int lightType;
    public int guidelane;
    public LightPhase[] phases;
}
