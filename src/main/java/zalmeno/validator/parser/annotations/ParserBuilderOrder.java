/*
 * Marks a builder class with its sort rank, which is read by reflection at runtime; lower values
 * are tried earlier, and unmarked builders count as 100.
 */
package zalmeno.validator.parser.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Documented
public @interface ParserBuilderOrder {
	
	int order() default 100 ;

}
