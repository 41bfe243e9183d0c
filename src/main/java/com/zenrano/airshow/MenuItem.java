package com.zenrano.airshow;

import java.util.Map;

/**
 * One tab of the configuration: its position, title, icon name, type and every setting of the
 * tab as text (passed on to the tab's screen as extras).
 */
public class MenuItem {

	/**
	 * id and titre have no getter here; only icon, type and config are read back.
	 */
	private int id;
	private String titre;
	private String icon;
	private String type;
	private Map<String, String> config;

	public MenuItem(int id, String titre, String icon, String type, Map<String, String> config) {
		this.id = id;
		this.titre = titre;
		this.icon = icon;
		this.type = type;
		this.config = config;
	}

	public String getIcon() {
		return icon;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getConfig() {
		return config;
	}
}
