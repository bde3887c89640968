package com.ralvidex.nbr.controller.state;

/**
 * The state of one disk or folder in a run.
 */
public class DiskState {
}
