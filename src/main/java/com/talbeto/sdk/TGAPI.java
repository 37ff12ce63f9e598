/*
 * Central SDK object that owns the BLE scanner, the connection and the command dispatcher. It fans
 * connection events out to registered callbacks and routes every sent and received packet to the
 * dispatcher's commands and active tasks. Received packets are offered first to registered
 * commands and then to active tasks, where a match wakes the threads waiting on the task's
 * waitLock. Send acknowledgements wake the first task that accepts them on its commandLock. Call
 * connect before any traffic, because the packet listener is registered there. Build it through
 * Builder, which fills in default components.
 */
package com.talbeto.sdk;

import app.core.CommandDispatcher;
import app.bluetooth.BleConnection;
import app.bluetooth.BleGattClient;
import app.bluetooth.BleScanner;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TGAPI implements Connection.OnPacketListener {

    public final Context context;
    public final Scanner scanner;
    public final Connection connection;
    public final CommandDispatcher dispatcher;
    private TGCommandManager commandManager;
    private List<Connection.Callback> connectionCallbacks;
    /**
     * Set once connection.init() has succeeded, so later connects skip init.
     */
    private boolean isInit;
    
    /**
     * The single callback given to the connection, which passes each event on to every registered
     * callback.
     */
    private final Connection.Callback connectionCallback = new Connection.Callback() {
        @Override
        public void onError(int i) {
            if (connectionCallbacks == null) {
                return;
            }
            // A copy, because a callback may remove itself on error.
            for (Connection.Callback cb : new ArrayList<>(connectionCallbacks)) {
                cb.onError(i);
            }
        }

        @Override
        public void onReady(String serialNumber, String logType) {
            if (connectionCallbacks == null) {
                return;
            }
            for (Connection.Callback cb : connectionCallbacks) {
                cb.onReady(serialNumber, logType);
            }
        }

        @Override
        public void onConnectionStateChange(int connectionState) {
            // state 0: mark every pending dispatch task as cancelled
            if (connectionState == 0) {
                for (CommandDispatcher.DispatchTask task : dispatcher.activeTasks) {
                    task.cancelled = true;
                }
            }

            if (connectionCallbacks == null) {
                return;
            }
            for (Iterator<Connection.Callback> iterator = connectionCallbacks.iterator(); iterator.hasNext(); ) {
                Connection.Callback cb = iterator.next();
                cb.onConnectionStateChange(connectionState);
            }
        }
    };

    public TGAPI(Builder builder) {
        this.context = builder.context;
        this.connection = builder.connection;
        // The callback is set here and again in connect().
        this.connection.setCallback(connectionCallback);
        this.dispatcher = builder.dispatcher;
        this.scanner = builder.scanner;
    }

    public void addConnectionCallback(Connection.Callback cb) {
        if (this.connectionCallbacks == null) {
            this.connectionCallbacks = new ArrayList<>();
        }
        
        // A callback that is already registered is not added twice.
        if (!this.connectionCallbacks.contains(cb)) {
            this.connectionCallbacks.add(cb);
        }
    }
    
    public void removeConnectionCallback(Connection.Callback cb) {
        if (this.connectionCallbacks != null) {
            this.connectionCallbacks.remove(cb);
        }
    }

    public void close() {
        this.connection.close();
    }

    public boolean connect(String address) {
        if (!isInit) {
            // If init fails, connect returns false without trying the address, and isInit stays
            // false so the next call tries init again.
            if (!this.connection.init()) {
                return false;
            }
            isInit = true;
        }
        
        this.connection.setCallback(connectionCallback);
        // Packet routing into onRecvPacket and onSendPacket starts only from here, so nothing is
        // dispatched before the first connect.
        this.connection.setOnPacketListener(this);
        return this.connection.connect(address);
    }

    public void disconnect() {
        this.connection.disconnect();
    }

    public TGCommandManager getCommandManager() {
        // Created on first use and then reused. Each new...Manager method below instead returns a
        // fresh instance on every call.
        if (this.commandManager == null) {
           this.commandManager = new TGCommandManager(this);
        }
        
        return this.commandManager;
    }

    public Connection getConnection() {
        return connection;
    }

    public Scanner getScanner() {
        return scanner;
    }

    public boolean isConnected() {
        return this.connection.isConnected();
    }

    public TGOTAManager newOtaManager() {
        return new TGOTAManager(this);
    }

    public TGSyncAGPSManager newSyncAGPSManager() {
        return new TGSyncAGPSManager(this);
    }
    
    public TGSyncClockDialManager newSyncDialManager() {
        return new TGSyncClockDialManager(this);
    }

    @Override
    public final void onRecvPacket(byte[] data) {
        // Holding the dispatcher lock keeps its lists steady during routing. A registered command
        // that returns 1 consumes the packet, and no active task sees it.
        CommandDispatcher dispatcher = this.dispatcher;
        synchronized (dispatcher) {
            for (Iterator<Command> iterator = dispatcher.commands.iterator(); iterator.hasNext();) {
                Command command = iterator.next();
                int ret = command.onRecvPacket(data);
                if (1 == ret) {
                    return;
                }
            }
            for (CommandDispatcher.DispatchTask task : dispatcher.activeTasks) {
                int connectState;
                synchronized (task.waitLock) {
                    // A match (1 or 2) is kept in task.connectState; a packet for another task
                    // leaves it as it is. Both 1 and 2 wake threads waiting on waitLock, but only 1
                    // stops later tasks from seeing this packet.
                    connectState = task.command.onRecvPacket(data);
                    if (connectState != 0) task.connectState = connectState;
                    if (connectState == 1) {
                        task.waitLock.notifyAll();
                    } else if (connectState == 2) {
                        task.waitLock.notifyAll();
                    }
                }

                if (connectState == 1) {
                    return;
                }
            }
        }
    }

    @Override
    public void onSendPacket(byte[] data, boolean isLongData) {
        CommandDispatcher dispatcher = this.dispatcher;
        // Each active task's command is offered the packet under its commandLock. The first one
        // that returns 0 or 1 is woken and ends the loop, and any other value passes the packet on
        // to the next task.
        synchronized (dispatcher) {
            Iterator<CommandDispatcher.DispatchTask> iterator = dispatcher.activeTasks.iterator();

            boolean isBreak = false;
            while (true) {
                if (!iterator.hasNext()) break;
                CommandDispatcher.DispatchTask task = iterator.next();
                synchronized (task.commandLock) {
                    int ret = task.command.onSendPacket(data, isLongData);
                    if (ret != 0 && ret != 1) {
                        isBreak = false;
                    } else {
                        isBreak = true;
                        task.commandLock.notifyAll();
                    }
                }
                if (isBreak) {
                    break;
                }
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private Scanner scanner;
        private Connection connection;
        private CommandDispatcher dispatcher;

        public Builder(Context context) {
            // Only the application context is kept, not the one passed in.
            this.context = context.getApplicationContext();
        }

        public TGAPI build() {
            // The scanner defaults to one shared BleScanner, created with double-checked locking
            // on BleGattClient.class. The connection and dispatcher default to new instances for
            // each build.
            if (this.scanner == null) {
                if (BleScanner.instance == null) {
                    synchronized (BleGattClient.class) {
                        if (BleScanner.instance == null) {
                            BleScanner.instance = new BleScanner();
                        }
                    }
                }
                this.scanner = BleScanner.instance;
            }
            
            if (this.connection == null) {
                this.connection = new BleConnection(this.context);
            }

            if (this.dispatcher == null) {
                this.dispatcher = new CommandDispatcher();
            }

            return new TGAPI(this);
        }
    }
}
