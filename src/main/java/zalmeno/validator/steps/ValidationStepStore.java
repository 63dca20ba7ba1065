/*
 * Finds and instantiates the validation steps of one package on first request and caches them for
 * the life of the store. A concrete store implements getSteps(), and the protected overload does
 * the loading.
 */
package zalmeno.validator.steps;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.Rebound;

import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ValidationStepStore {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private LinkedList<ValidationStep> steps= null;

	public abstract LinkedList<ValidationStep> getSteps();
	
	/**
	 * Synchronized and lazy: the first call scans and fills the list, and later calls return that
	 * same list whatever package they pass. The list is shared and is not sorted here.
	 */
	protected synchronized LinkedList<ValidationStep> getSteps(String packageName){
		if( this.steps==null ) {
			logger.debug("Load Step Store         -> {}",this.getClass().getName());
			logger.debug("Load Step Store Package -> {}",packageName);

			this.steps = new LinkedList<>();
			logger.debug("ClassLoader Name --> {}",ValidationStep.class.getClassLoader().getClass().getName());
			logger.debug("ClassLoader Instance --> {}",ValidationStep.class.getClassLoader());
			Rebound rebound = new Rebound(packageName, ValidationStep.class.getClassLoader());
			Set<Class<? extends ValidationStep>> allStepsClasses = rebound.getSubClassesOf(ValidationStep.class);
			for (Class<? extends ValidationStep> c : allStepsClasses) {
				try{
					// Controlla che lo step averamente appartenga al package indicato
					if ( c.getName().startsWith(packageName+".") ) {
						try {
							logger.debug("Check Step Assignable {}",c.getName());
							// Subclasses of ValidationSubStep are left out, so only top-level
							// steps end up in the list.
							if (!ValidationSubStep.class.isAssignableFrom(c)) {
								logger.debug("Add Assignable Step {}",c.getName());
								// newInstance needs an accessible no-argument constructor. A class
								// that fails to build is logged and skipped, and the remaining
								// classes still load.
								this.steps.add(c.newInstance());
							}
						} catch (Throwable t) {
							logger.error(t.getMessage(), t);
						}
					}
				}catch (Exception e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
		return this.steps;
	}

}
