package net.solrevik.shared;

import java.io.Serializable;

/**
 * Serialized item stack held in a tile entity's container.
 */
public class SaveStack implements Serializable {

	private static final long serialVersionUID = 5307781204937710352L;
}
