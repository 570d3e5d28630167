package util.holder;

import cbordata.CborItem;
import cbordata.CborMap;

public class ChainedHolder<T extends ValueHolder<?>> extends ValueHolder<T> {
    public final CborMap pipeline;
    public ChainedHolder(T v, CborMap pipe){super(v);pipeline=pipe;}
    public T getTyped(){
        return getValue();
    }
    /**
     * Passes whendone as key and onexc as value to the shared pipeline, and returns this so calls
     * can be chained.
     */
    public ChainedHolder<T> addCallbacks(CborItem whendone, CborItem onexc){
        pipeline.put(whendone, onexc);
        return this;
    }
}
