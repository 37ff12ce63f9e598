/*
 * Runs SDK commands on two single-thread executors: channel 2 commands go to Dispatcher2 with type
 * 2 and all others to Dispatcher1 with type 1, so commands sharing an executor run one at a time
 * in submission order. Each is wrapped in a DispatchTask kept in activeTasks until its run ends. A
 * task calls onStart, runs one of four flows chosen by protocol type, then onCompleted, or onError
 * on any exception. Flows wait up to 15 s on commandLock after each execute and on waitLock for
 * connectState 1; another thread must notify those locks to end a wait sooner.
 */
package app.core;

import com.talbeto.sdk.Command;
import com.talbeto.sdk.exception.NotConnectException;
import com.talbeto.sdk.exception.SendFailException;
import com.talbeto.sdk.exception.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 指令分发器：按指令的同步类型，把指令交给两个单线程执行器依次执行。
 *
 * 指令执行结果的标志位：
 * 0x10 未连接；0x01 发送失败；0x08 已完成；0x02 需等待反馈；0x04 需再次执行指令。
 */
public class CommandDispatcher {

    public ExecutorService primaryExecutor;
    public ExecutorService secondaryExecutor;
    public final List<Command> commands = new ArrayList<>();
    /**
     * Guarded by the dispatcher's monitor: dispatch adds under its synchronized method, and each
     * task removes itself under the same lock when run ends.
     */
    public final List<DispatchTask> activeTasks = new ArrayList<>();

    /**
     * 分发指令
     *
     * 同步类型为2的指令在Dispatcher2线程中执行，其余指令在Dispatcher1线程中执行。
     *
     * @param command 指令
     */
    public synchronized void dispatch(Command command) {
        // 同步类型为2的指令：共用一个线程
        if (2 == command.getChannel()) {
            DispatchTask task = new DispatchTask(command, 2);
            activeTasks.add(task);// 记录待执行的指令
            // 按需创建对应的发送线程
            synchronized (this) {
                if (null == secondaryExecutor) {
                    secondaryExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TalbeTo-sdk Dispatcher2", false));
                }
            }
            // Example: channel-2 commands A then B; B's run starts only after A's run returns,
            // including any 15 s waits.
            secondaryExecutor.execute(task);
            return;
        }

        //其他指令:共用一个线程
        DispatchTask task = new DispatchTask(command, 1);
        activeTasks.add(task);// 记录待执行的指令
        // 按需创建对应的发送线程
        synchronized (this) {
            if (null == primaryExecutor) {
                primaryExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TalbeTo-sdk Dispatcher1", false));
            }
        }
        primaryExecutor.execute(task);
    }

    /**
     * 指令发送任务。
     * 按指令的协议类型(1~4)选择执行流程，执行结束后回调指令并移除记录。
     */
    public class DispatchTask implements Runnable {
        public final Command command;
        public final int type;
        public final Object commandLock = new Object();
        public final Object waitLock = new Object();
        /**
         * Value 1 means feedback has arrived; the flows read it under waitLock and throw
         * TimeoutException when it is still not 1.
         */
        public int connectState;//连接状态
        /**
         * Checked only at the start of run: a cancelled task skips onStart and all callbacks and
         * just drops its record; a running task is not stopped.
         */
        public boolean cancelled = false;

        public DispatchTask(Command command, int type) {
            this.command = command;
            this.type = type;
        }

        @Override
        public void run() {
            if (cancelled) {
                // 任务已取消：只移除记录
                synchronized (CommandDispatcher.this) {
                    activeTasks.remove(this);
                }
                return;
            }

            command.onStart();
            try {
                // A protocol type outside 1 to 4 runs no flow and goes straight to onCompleted.
                switch (command.getProtocolType()) {
                    case 1:
                        sendOnce();
                        break;
                    case 2:
                        waitForAck();
                        break;
                    case 3:
                        waitUntilReady();
                        break;
                    case 4:
                        pollUntilDone();
                        break;
                }
            } catch (Exception e) {
                // Any failure, including InterruptedException from a wait, ends here; onCompleted
                // is then not called.
                command.onError(e);
                synchronized (CommandDispatcher.this) {
                    activeTasks.remove(this);
                }
                return;
            }

            command.onCompleted();
            synchronized (CommandDispatcher.this) {
                activeTasks.remove(this);
            }
        }

        /**
         * 执行一次指令并等待发送结果，再等待反馈状态变为1
         */
        public final void sendOnce() throws Exception {
            // 发送指令-等待成功结果
            synchronized (commandLock) {
                int result = command.execute(type);
                // 0x10 is tested before 0x01, so a result of 0x11 throws NotConnectException.
                if ((result & 0x10) != 0) {
                    throw new NotConnectException();
                } else if ((result & 0x01) != 0) {
                    throw new SendFailException();
                }
                long in = System.currentTimeMillis();
                // Waiting releases commandLock so another thread can notify it. An elapsed time
                // of 15000 ms or more counts as no notification.
                commandLock.wait(15 * 1000);
                // Example: a notify after 3 s gives 3000 ms and passes; one arriving at 15000 ms
                // still throws.
                if (System.currentTimeMillis() - in >= 15 * 1000) {
                    throw new TimeoutException();
                }
            }
            // 等待反馈-判断发送结果
            synchronized (waitLock) {
                // Checking first skips the wait when feedback already set connectState to 1; the
                // second check turns missing feedback into a timeout.
                if (this.connectState != 1) waitLock.wait(15 * 1000);
                if (this.connectState != 1) {
                    throw new TimeoutException();
                }
            }
        }

        /**
         * 结果含0x04时重复执行指令，之后等待反馈状态变为1
         */
        public final void waitForAck() throws Exception {
            int result;
            // Each pass executes and waits for its own notify with a fresh 15 s limit. Example:
            // results 0x04 then 0x00 execute twice, then wait for feedback once.
            do {
                synchronized (commandLock) {
                    result = command.execute(type);
                    if ((result & 0x10) != 0) {
                        throw new NotConnectException();
                    } else if ((result & 0x01) != 0) {
                        throw new SendFailException();
                    }
                    long in = System.currentTimeMillis();
                    commandLock.wait(15 * 1000);
                    if (System.currentTimeMillis() - in >= 15 * 1000) {
                        throw new TimeoutException();
                    }
                }
            } while ((result & 0x04) != 0);
            // 等待反馈
            synchronized (waitLock) {
                if (this.connectState != 1) waitLock.wait(15 * 1000);
                if (this.connectState != 1) {
                    throw new TimeoutException();
                }
            }
        }

        /**
         * 执行一次指令并等待发送结果，然后一直等待直到反馈状态变为1
         */
        public final void waitUntilReady() throws Exception {
            // 发送指令--等待发送结果
            synchronized (commandLock) {
                int result = command.execute(type);
                if ((result & 0x10) != 0) {
                    throw new NotConnectException();
                } else if ((result & 0x01) != 0) {
                    throw new SendFailException();
                }
                long in = System.currentTimeMillis();
                commandLock.wait(15 * 1000);
                if (System.currentTimeMillis() - in >= 15 * 1000) {
                    throw new TimeoutException();
                }
            }

            // 等待反馈
            for (; this.connectState != 1; ) {
                synchronized (waitLock) {
                    long in = System.currentTimeMillis();
                    if (this.connectState != 1) waitLock.wait(15 * 1000);
                    if (System.currentTimeMillis() - in >= 15 * 1000 &&
                            this.connectState != 1) {
                        throw new TimeoutException();
                    }
                }
            }
        }

        /**
         * 重复执行指令，直到结果含0x08或不再含0x04；结果含0x02时等待反馈
         */
        public final void pollUntilDone() throws Exception {
            int result;
            do {
                synchronized (commandLock) {
                    result = command.execute(type);

                    if ((result & 0x10) != 0) {
                        throw new NotConnectException();
                    } else if ((result & 0x01) != 0) {
                        throw new SendFailException();
                    } else if ((result & 0x08) != 0) {
                        return;
                    }

                    long in = System.currentTimeMillis();
                    commandLock.wait(15 * 1000);

                    if (System.currentTimeMillis() - in >= 15 * 1000) {
                        throw new TimeoutException();
                    }
                }
                //需要等待反馈
                if ((result & 0x02) != 0) {
                    synchronized (waitLock) {
                        long in = System.currentTimeMillis();
                        waitLock.wait(15 * 1000);
                        if (System.currentTimeMillis() - in >= 15 * 1000 &&
                                this.connectState != 1) {
                            throw new TimeoutException();
                        }
                    }
                }
            } while ((result & 0x04) != 0);
        }
    }
}
