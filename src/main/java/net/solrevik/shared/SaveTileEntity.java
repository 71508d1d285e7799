/*
 * Serializable tile entity data: an id that defaults to -1, free-form saved values and the stacks
 * the entity contains.
 */
package net.solrevik.shared;

import java.io.Serializable;

public class SaveTileEntity implements Serializable {

	private static final long serialVersionUID = 2007695292888377782L;

	private int tileEntityID = -1;
	
	public Object[] saveValues;
	
	private SaveStack[] containedItems;

	public SaveStack[] getContainedItems() {
		return containedItems;
	}

	public void setContainedItems(SaveStack[] containedItems) {
		this.containedItems = containedItems;
	}
}
