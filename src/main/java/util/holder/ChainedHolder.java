/*
 * Wraps another ValueHolder together with a CBOR Map; addCallbacks puts its first argument into
 * that map as a key for the second and returns this, so calls can chain.
 */
package util.holder;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

public class ChainedHolder<T extends ValueHolder<?>> extends ValueHolder<T> {
    public final Map pipeline;
    public ChainedHolder(T v, Map pipe){super(v);pipeline=pipe;}
    public T getTyped(){
        return getValue();
    }
    public ChainedHolder<T> addCallbacks(DataItem whendone, DataItem onexc){
        pipeline.put(whendone, onexc);
        return this;
    }
}
