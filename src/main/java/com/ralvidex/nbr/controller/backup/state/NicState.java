package com.ralvidex.nbr.controller.backup.state;

/**
 * The state of one network adapter of a backed-up source in a run.
 */
public class NicState {
}
