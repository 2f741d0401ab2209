package gov.nasa.jpf.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a field as a feature, whose reads the branch logging leaves unnamed. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Conditional {
}
