/*
 * Stand-in for the native traffic-light SDK (com.xlsyn.light), for running the project's code
 * under Robolectric. Only the members the project calls; it has no data service behind it.
 */
package com.xlsyn.light.bean;

import java.util.ArrayList;
import java.util.List;

/** Answer of a light query: a status code (0 no data) and the crossings ahead. */
public class LightInfoResult {

    public int status;
    public List<CrossTli> crossTlis = new ArrayList<>();
}
