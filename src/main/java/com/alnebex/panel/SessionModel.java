/*
 * Plain data holder for a session's channels, nickname, rank and schedule interval.
 */
package com.alnebex.panel;

import java.util.ArrayList;

public class SessionModel {
	public ArrayList<String> channels;
	public String Nickname;
	public Integer Rank;
	public Integer ScheduleInterval;
}
