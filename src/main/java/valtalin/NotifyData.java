package valtalin;

import java.util.List;

public final class NotifyData {
    public List<String> credentials;
    public byte status;
    public long time;

    /**
     * Each operation carries a fixed byte code from 1 to 3.
     */
    public enum OperationType {
        CREATE((byte) 1),
        UPDATE((byte) 2),
        DELETE((byte) 3);
        
        public final byte code;

        OperationType(byte code) {
            this.code = code;
        }
    }

    @Override
    public String toString() {
        // status is cast to int so it prints as a number.
        return "NotifyData{status=" + ((int) this.status) + ", time=" + this.time + ", credentials=" + this.credentials + '}';
    }
}
