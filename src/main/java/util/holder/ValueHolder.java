/*
 * Holds one final value, set by the constructor and returned by getValue.
 */
package util.holder;

public abstract class ValueHolder<T> {
    public final T value;
    public ValueHolder(T v){value=v;}
    public T getValue(){
        return this.value;
    }
}
