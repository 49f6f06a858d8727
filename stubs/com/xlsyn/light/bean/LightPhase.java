/*
 * Stand-in for the native traffic-light SDK (com.xlsyn.light), for running the project's code
 * under Robolectric. Only the members the project calls; it has no data service behind it.
 */
package com.xlsyn.light.bean;

/** One flow direction of a light: current and next state, each with its end time (epoch ms). */
public class LightPhase {

    public long curEndTime;
    public int curState;
    public int flowDir;
    public long nextEndTime;
    public int nextState;
}
