// Stand-in for the signature-validator host: the rank of a parser builder.
package esecurity.validator.parser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builders are tried by ascending order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserBuilderOrder {
    int order();
}
