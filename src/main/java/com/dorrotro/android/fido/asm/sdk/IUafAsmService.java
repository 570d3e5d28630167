/*
 * Defines a Binder interface with one call, sendRequest, which sends a request string across
 * processes and returns the string reply. Stub is extended on the serving side and unpacks
 * transactions in onTransact, Proxy packs the same call into Parcels on the calling side, and
 * asInterface picks between them. Both sides must write and read parcel fields in the same order
 * and use the same DESCRIPTOR.
 */
package com.dorrotro.android.fido.asm.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IUafAsmService interface
 * @see IUafAsmService.Stub
 * @see IUafAsmService.Stub.Proxy
 */
public interface IUafAsmService extends android.os.IInterface{

	/**
	 * Stub
	 */
	public static abstract class Stub extends android.os.Binder implements IUafAsmService {

		private static final String DESCRIPTOR = "com.dorrotro.android.fido.asm.sdk.IUafAsmService";

		/**
		 * Proxy sends this code and Stub matches on it, so both must agree on its value.
		 */
		public static final int TRANSACTION_sendRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		
		/**
		 * Construct the stub and attach it to the interface. 
		 */
		public Stub(){
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IUafAsmService interface,
		 * generating a proxy if needed.
		 */
		public static IUafAsmService asInterface(android.os.IBinder obj){
			if ((obj==null)) {
				return null;
			}
			// A non-null local interface means the binder lives in this process, so the object is
			// returned directly and calls skip parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IUafAsmService))) {
				return ((IUafAsmService)iin);
			}
			return new Proxy(obj);
		}
		
		@Override 
		public android.os.IBinder asBinder(){
			return this;
		}

		@Override 
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException{
			switch (code){
				case INTERFACE_TRANSACTION:
					{
						reply.writeString(DESCRIPTOR);
						return true;
					}
				 case TRANSACTION_sendRequest:{
                                        // Rejects a parcel whose interface token does not match
                                        // DESCRIPTOR, which the proxy writes first.
                                        data.enforceInterface(DESCRIPTOR);
					String _result = this.sendRequest(data.readString());
					// writeNoException must come before the result because the proxy calls
					// readException before readString.
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Proxy
		 */
		public static class Proxy implements IUafAsmService{
			
			private android.os.IBinder mRemote;

			public Proxy(android.os.IBinder remote){
				mRemote = remote;
			}
			
			@Override 
			public android.os.IBinder asBinder(){
				return mRemote;
			}

			public String getInterfaceDescriptor(){
				return DESCRIPTOR;
			}

			@Override
			public String sendRequest(String request) throws android.os.RemoteException{
				// Parcels come from a pool and go back through recycle in the finally block, even
				// when transact throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(request);
					// Flags of zero make this a two-way call that blocks until the other side
					// replies.
					mRemote.transact(Stub.TRANSACTION_sendRequest, _data, _reply, 0);
					// Rethrows on this side an exception the stub wrote into the reply.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	};
	
	public String sendRequest(java.lang.String request) throws android.os.RemoteException;
}
