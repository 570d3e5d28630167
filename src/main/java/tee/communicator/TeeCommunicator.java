/*
 * Wraps one request byte array for the shared TaCommunicatorManager and runs it in one of three
 * ways. It runs directly on the calling thread, or on the disk executor with a callback, or on the
 * disk executor while the caller blocks on a CyclicBarrier until the worker has stored the result.
 * cancel removes this request from the manager. executeSync calls cancel when its wait is
 * interrupted or the barrier breaks.
 */
package tee.communicator;

import app.fido.AppExecutors;
import app.util.Logger2;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class TeeCommunicator {
    public final byte[] data;
    public final boolean sync;
    /**
     * Shared manager instance fetched at construction; every execute path and cancel go through
     * it.
     */
    public final TaCommunicatorManager state;

    public TeeCommunicator(byte[] data, boolean sync) {
        this.data = data;
        this.sync = sync;
        state = TaCommunicatorManager.getInstance();
    }

    public static TeeCommunicator fromBytes(byte[] data) {
        return new TeeCommunicator(data, false);
    }

    public static TeeCommunicator fromBytesWithFlag(byte[] data, boolean sync) {
        return new TeeCommunicator(data, sync);
    }

    private void runAsync(ResultCallback resultCallback) {
        Logger2.e("TACommunicator", "executeAsync run");
        try {
            // Exceptions from the manager reach the callback through onError instead of the
            // executor. If onSuccess itself throws, onError is then called as well.
            resultCallback.onSuccess(state.execute(this));
        } catch (Exception e) {
            resultCallback.onError(e);
        }
    }

    /**
     * Stores the result before touching the barrier so the waiting caller can read it once the
     * barrier trips. A quick answer can come before the caller reaches the barrier, so it waits
     * for the caller, but only briefly, in case the caller has given up.
     */
    private void runSync(AtomicReference<byte[]> atomicReference, CyclicBarrier cyclicBarrier) {
        Logger2.e("TACommunicator", "executeSync run");
        try {
            // If execute throws, the reference stays null and the waiting caller receives null.
            atomicReference.set(state.execute(this));
        } catch (Exception e) {
            Logger2.d("TACommunicator", "executeSync execute Exception", e);
        }
        int numberWaiting = cyclicBarrier.getNumberWaiting();
        Logger2.e("TACommunicator", "numberWaiting:" + numberWaiting);
        try {
            cyclicBarrier.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger2.d("TACommunicator", "executeSync Exception", e);
        }
    }

    public void cancel() {
        Logger2.e("TACommunicator", "cancel");
        state.remove(this);
    }

    public byte[] execute() {
        Logger2.e("TACommunicator", "execute");
        return state.execute(this);
    }

    public void executeAsync(ResultCallback resultCallback) {
        Logger2.e("TACommunicator", "executeAsync");
        AppExecutors.getInstance().executeOnDiskPool(() -> runAsync(resultCallback));
    }

    public byte[] executeSync(CyclicBarrier cyclicBarrier) throws InterruptedException, BrokenBarrierException {
        Logger2.e("TACommunicator", "executeSync parties:" + cyclicBarrier.getParties() + ",numberWaiting:" + cyclicBarrier.getNumberWaiting());
        // Barrier already in use by other parties
        if (cyclicBarrier.getParties() != 2 && cyclicBarrier.getNumberWaiting() != 0) {
            return new byte[]{45};
        }
        AtomicReference<byte[]> atomicReference = new AtomicReference<>();
        AppExecutors.getInstance().executeOnDiskPool(() -> runSync(atomicReference, cyclicBarrier));
        try {
            // Waits with no timeout; the worker's own await releases it once the result is stored.
            cyclicBarrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            Logger2.d("TACommunicator", "executeSync InterruptedException or BrokenBarrierException ", e);
            cancel();
            throw e;
        }
        Logger2.e("TACommunicator", "executeSync end");
        return atomicReference.get();
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean isSync() {
        return this.sync;
    }

    public interface ResultCallback {
        void onError(Exception e);

        void onSuccess(byte[] response);
    }
}
