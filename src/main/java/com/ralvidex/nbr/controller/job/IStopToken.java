package com.ralvidex.nbr.controller.job;

/**
 * Tells a running operation whether its job was asked to stop.
 */
public interface IStopToken {

    boolean getStopFlag();
}
