/*
 * Wraps one message's field map, read by key through get, together with a selected flag that the
 * list adapter sets from each row's delete checkbox.
 */
package com.alnebex.panel;

import java.util.HashMap;

public class MessagesModel {
	
	private HashMap<String, String> map;
	private String name;
	private String from;
	private boolean selected;
	
	public MessagesModel(HashMap<String, String> map) {
		this.name = name;
		this.from = from;
		this.map = map;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFrom() {
		return from;
	}

	public String get(String name) {
		return map.get(name);
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
