/*
 * create returns the Creatable subtype fixed by the TypeSpec's type parameter.
 */
package core.callback;

public interface ComponentFactory {
    interface TypeSpec<E extends Creatable> {
    }

    interface Creatable extends ComponentFactory {
    }

    <E extends Creatable> E create(TypeSpec<E> component);
}
