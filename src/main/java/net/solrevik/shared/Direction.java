/*
 * The four directions stored with saved tiles.
 */
package net.solrevik.shared;

public enum Direction {
	LEFT, RIGHT, UP, DOWN
}
