package uk.ac.pelmemex.cs.dice.star.action;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor, with the types of action it handles.
 */
public abstract class AbstractSensor {

	private final List<String> types = new ArrayList<>();

	public void addType(String type) {
		types.add(type);
	}

	public List<String> getTypes() {
		return types;
	}
}
