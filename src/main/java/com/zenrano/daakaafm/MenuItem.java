package com.zenrano.daakaafm;

import java.util.Map;

/**
 * One tab of the configuration (onglet): its position, title, icon, type and its settings as text.
 */
public class MenuItem {
	private int id;
	private String titre;
	private String icon;
	private String type;
	/**
	 * Every setting is held as text; the tests show a number arriving as "1.0" and a JSON null as
	 * "null".
	 */
	private Map<String, String> configuration;

	public MenuItem(int id, String titre, String icon, String type, Map<String, String> configuration) {
		this.id = id;
		this.titre = titre;
		this.icon = icon;
		this.type = type;
		this.configuration = configuration;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getConfig() {
		return configuration;
	}
}
