package com.alterix.speed.lider;

import java.io.Serializable;

/**
 * Counters since the last login, kept by MainActivity, saved in saved.dat and shown by
 * InfoActivity.
 */
public class StatisticsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String LoginTime = "";
	public int RunsReceived = 0;
	public int RunsAccepted = 0;
	public int RunsRefused = 0;
	public int RunsLost = 0;
}
