package dtv.util.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an injected field that a singleton bean may hold even though it breaks the rules that
 * singleton beans are checked against; the justification says why.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IgnoreSingletonValidation {

    /**
     * Why the field is allowed.
     *
     * @return the justification
     */
    String justification();
}
