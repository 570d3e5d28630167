/*
 * Serializes commands to the TEE connector so that only one is sent at a time. execute claims
 * executingTask under a fair lock, or, if another task is running, queues its task with its own
 * Condition and waits. The command is sent outside the lock, and the finally block then passes
 * executingTask directly to the head of the queue and signals it. remove cancels the tasks of one
 * communicator, waking waiters that then return null and handing over the slot if that
 * communicator held it. lock guards taskQueue and every handover of executingTask.
 */
package tee.communicator;

import app.util.Logger2;
import core.AppContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class TaCommunicatorManager {

    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Tasks waiting for their turn; the head is the next to run.
     */
    public final LinkedList<Task> taskQueue = new LinkedList<>();

    /**
     * The task that holds the TEE slot, or null when idle. A handover sets it before waking the
     * waiter, so a task arriving in between queues instead of running alongside.
     */
    public volatile Task executingTask = null;

    public TaCommunicatorManager() {
    }

    public static TaCommunicatorManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public static class InstanceHolder {
        public static final TaCommunicatorManager INSTANCE = new TaCommunicatorManager();

        public static TaCommunicatorManager getInstance() {
            return INSTANCE;
        }
    }

    public byte[] execute(TeeCommunicator communicator) {
        Task task = new Task(communicator);
        lock.lock();
        try {
            if (executingTask != null) {
                // Sync tasks go to the head of the queue, others to the tail
                int index = task.command.isSync() ? 0 : taskQueue.size();
                taskQueue.add(index, task);
                // The condition is created after the task is queued, but both happen under the
                // lock, so no signal can arrive before it exists.
                task.condition = lock.newCondition();
                Logger2.e("TACommunicatorManager", "execute start await:" + task);
                // await releases the lock. The thread is woken either by a handover, which has
                // already made this task the executing one, or by remove, which has set canceled.
                task.condition.await();
                Logger2.e("TACommunicatorManager", "execute stop await:" + task);
                // A cancelled task never sends its command.
                if (task.canceled) {
                    return null;
                }
            }
            // For a woken task this repeats the handover's assignment; for a task that found the
            // slot idle it claims it.
            executingTask = task;
        } catch (InterruptedException e) {
            Logger2.d("TACommunicatorManager", "execute exception", e);
            // If the interrupt came after a handover had already named this task, the slot goes on
            // to the next queued task; pollFirst returns null on an empty queue and leaves the
            // slot idle.
            taskQueue.remove(task);
            if (executingTask == task) {
                executingTask = taskQueue.pollFirst();
                if (executingTask != null && executingTask.condition != null) {
                    executingTask.condition.signal();
                }
            }
            return null;
        } finally {
            lock.unlock();
        }

        try {
            // The send runs outside the lock so that remove and new execute calls are not blocked
            // during the TEE call. An exception still passes through the finally block, so the
            // handover still happens.
            if (AppContext.getTeeConnector() == null) {
                throw new RuntimeException("ITeeConnector cannot be Null in Fido2App");
            }
            Logger2.e("TACommunicatorManager", "execute begin");
            byte[] commandBytes = task.command.getData();
            byte[] ret = AppContext.getTeeConnector().sendData(commandBytes);
            Logger2.e("TACommunicatorManager", "execute end");
            return ret;
        } finally {
            lock.lock();
            try {
                // The handover happens only while this task is still marked as executing. remove()
                // can have already handed over to the next task.
                if (executingTask == task) {
                    // Stays null if the polled task has no condition, leaving the slot idle.
                    executingTask = null;
                    // Wake up the next waiting task
                    if (!taskQueue.isEmpty()) {
                        Task pollTask = taskQueue.pollFirst();
                        Logger2.e("TACommunicatorManager", "execute pollTask:" + pollTask);
                        if (pollTask != null && pollTask.condition != null) {
                            executingTask = pollTask;
                            pollTask.condition.signal();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Matches tasks by reference to the communicator. Every queued match is cancelled and
     * signalled, so its waiting execute returns null. If the communicator holds the slot, the slot
     * passes to the next task while the in-flight send keeps running; that send's finally then
     * sees another executing task and skips its own handover.
     */
    public void remove(TeeCommunicator communicator) {
        Logger2.e("TACommunicatorManager", "remove");
        lock.lock();
        try {
            Iterator<Task> iterator = taskQueue.iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                if (task.command == communicator) {
                    Logger2.e("TACommunicatorManager", "remove TaskList:" + task);
                    task.canceled = true;
                    if (task.condition != null) {
                        // Signalling before removal is fine because the woken thread cannot resume
                        // until this method releases the lock.
                        task.condition.signal();
                    }
                    iterator.remove();
                }
            }

            if (executingTask != null && executingTask.command == communicator) {
                Logger2.e("TACommunicatorManager", "remove mTaskExecuting");
                // Setting canceled on the running task does not stop its send, since execute
                // checks canceled only after await.
                executingTask.canceled = true;
                executingTask = null;
                if (!taskQueue.isEmpty()) {
                    Task pollTask = taskQueue.pollFirst();
                    Logger2.e("TACommunicatorManager", "pollTask:" + pollTask);
                    if (pollTask != null && pollTask.condition != null) {
                        executingTask = pollTask;
                        pollTask.condition.signal();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * One Task is created per execute call and compared by identity in the queue.
     */
    public static class Task {
        public final TeeCommunicator command;
        public Condition condition;
        /**
         * Written by remove under the lock and read by the waiting thread after it wakes.
         */
        public volatile boolean canceled;

        public Task(TeeCommunicator command) {
            this.command = command;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "threadId=" + Thread.currentThread().getId() +
                    ", condition=" + condition +
                    ", isCanceled=" + canceled +
                    '}';
        }
    }
}
