package com.ralvidex.nbr.controller.job;

/**
 * What a job hands to each of its actions.
 */
public abstract class JobTicket {
}
