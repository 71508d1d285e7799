/*
 * A Java-serializable record of one saved tile: its id, an optional tile entity, a mass and two
 * Direction values, with accessors.
 */
package net.solrevik.shared;

import java.io.Serializable;

public class SaveGameTile implements Serializable {

	/**
	 * A fixed UID keeps existing serialized tiles readable after compatible class changes.
	 */
	private static final long serialVersionUID = 8803354163255519732L;

	private int tileID;
	
	/**
	 * Has a getter but no setter, so it is null unless filled in by deserialization.
	 */
	private SaveTileEntity tileEntity;
	
	private float mass = 0;
	
	private Direction tileDirection;
	private Direction masterTile;

	public int getTileID() {
		return tileID;
	}

	public void setTileID(int tileID) {
		this.tileID = tileID;
	}

	public float getMass() {
		return mass;
	}

	public void setMass(float mass) {
		this.mass = mass;
	}

	public Direction getTileDirection() {
		return tileDirection;
	}

	public void setTileDirection(Direction tileDirection) {
		this.tileDirection = tileDirection;
	}

	public Direction getMasterTile() {
		return masterTile;
	}

	public void setMasterTile(Direction masterTile) {
		this.masterTile = masterTile;
	}

	public SaveTileEntity getTileEntity() {
		return tileEntity;
	}
}
