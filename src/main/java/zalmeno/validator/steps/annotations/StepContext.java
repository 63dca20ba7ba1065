/*
 * Declares which signature formats and profiles a step class applies to, plus a priority, all read
 * at runtime through ValidationStep.retrieveAnnotationContext.
 */
package zalmeno.validator.steps.annotations;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
public @interface StepContext {

	// When omitted, formats and profiles default to the all-formats and all-profiles values, and
	// priority defaults to 0.
	public ValidationSignatureFormats[] formats() default ValidationSignatureFormats.ALL_SIGNATURE_FORMATS;
	public ValidationProfile[] profiles() default ValidationProfile.ALL_PROFILES;
	public int priority() default 0;

}
