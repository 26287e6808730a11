/*
 * KeyValueItem plus an optional subtitle and icon resource id. Every constructor funnels into the
 * four-argument one; a null subtitle means none, and an iconResource of 0 means no icon, as
 * hasIcon checks.
 */
package lorrevel.corelib.dialogs;

import lorrevel.corelib.content.KeyValueItem;

public class OptionItem extends KeyValueItem {

	public OptionItem(String key, String value) {
		this(key, value, null, 0);
	}

	String subtitle = null;

	public int getIconResource() {
		return iconResource;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public boolean hasIcon() { 
		return iconResource != 0;
	}

	int iconResource = 0;

	public OptionItem(String key, String value, String subtitle) {
		this(key, value, subtitle, 0);
	}
	
	
	public OptionItem(String key, String value, int iconResource) {
		this(key, value, null, iconResource);
	}

	public OptionItem(String key, String value, String subtitle, int iconResource) {
		super(key, value);
		this.subtitle = subtitle;
		this.iconResource = iconResource;
	}
}
