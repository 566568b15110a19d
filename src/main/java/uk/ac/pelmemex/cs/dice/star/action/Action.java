package uk.ac.pelmemex.cs.dice.star.action;

/**
 * An action that a sensor or effector handles.
 */
public class Action {

	public enum ActionType {
		HTTP
	}
}
