/*
 * Sensor whose constructor adds the HTTP action type's string to its types through addType,
 * inherited from AbstractSensor.
 */
package uk.ac.pelmemex.cs.dice.star.containers.welcome;

import play.core.enhancers.PropertiesEnhancer;

import uk.ac.pelmemex.cs.dice.star.action.AbstractSensor;
import uk.ac.pelmemex.cs.dice.star.action.Action;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class TutorialSensor extends AbstractSensor {

	public TutorialSensor() {
		addType(Action.ActionType.HTTP.toString());
	}
}
