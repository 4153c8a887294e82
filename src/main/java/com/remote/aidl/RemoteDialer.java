/*
 * Defines the calls the screens make on the bound service, plus a binder that hands the
 * implementing object over within one process. The service returns a RemoteDialerStub from onBind,
 * and a client passes the IBinder it receives to asInterface to get that same object back. Each
 * method is then a direct Java call on the service, not a cross-process transaction.
 */
package com.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/** What the screens ask of the bound SipService. */
public interface RemoteDialer {

	void resetState() throws RemoteException;

	void pauseCall() throws RemoteException;

	void sendLookup(String ip, String packet) throws RemoteException;

	void setAccount(String host, String opcode) throws RemoteException;

	void register(String username, String password, String opcode, String secret, String outbound, String sipHost,
			String command, String transport, String dataType) throws RemoteException;

	void connectOutbound(String host, String opValue) throws RemoteException;

	void makeCall(String number) throws RemoteException;

	void sendFetch(String ip, String packet) throws RemoteException;

	void hangup() throws RemoteException;

	void releaseCall() throws RemoteException;

	void reset() throws RemoteException;

	void reinitialize() throws RemoteException;

	void setMute(boolean on) throws RemoteException;

	void setSpeaker(boolean on) throws RemoteException;

	void toggleBluetooth() throws RemoteException;

	boolean isInCall() throws RemoteException;

	/** The binder the service hands out; in-process only. */
	class RemoteDialerStub extends Binder {
		final RemoteDialer dialer;

		public RemoteDialerStub(RemoteDialer dialer) {
			this.dialer = dialer;
		}

		/**
		 * Returns null for any binder that is not a RemoteDialerStub, so callers must check the
		 * result before use.
		 */
		public static RemoteDialer asInterface(IBinder binder) {
			return binder instanceof RemoteDialerStub ? ((RemoteDialerStub) binder).dialer : null;
		}
	}
}
