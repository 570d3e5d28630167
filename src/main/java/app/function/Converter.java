package app.function;

/**
 * Represents a function that accepts one argument and produces a result.
 *
 * @param <P1> the type of the parameter.
 * @param <R>  the type of the result of the function.
 */
public interface Converter<P1, R> {

    /**
     * Applies this function to the given argument.
     *
     * @param arg1 the argument.
     * @return the function result.
     */
    R apply(P1 arg1);

}
