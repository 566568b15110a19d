/*
 * Effector whose constructor adds the HTTP action type's string to its types through addType,
 * inherited from AbstractEffector.
 */
package uk.ac.pelmemex.cs.dice.star.containers.welcome;

import play.core.enhancers.PropertiesEnhancer;

import uk.ac.pelmemex.cs.dice.star.action.AbstractEffector;
import uk.ac.pelmemex.cs.dice.star.action.Action;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class TutorialEffector extends AbstractEffector {

	public TutorialEffector() {
		addType(Action.ActionType.HTTP.toString());
	}
}
