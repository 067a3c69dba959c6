/*
 * Defines a Binder interface with one remote call that fetches a list of Bundles for a data type
 * and an item count. Stub is the receiving side: onTransact reads the two ints, calls getDocuments
 * and writes the list back. Proxy is the calling side and writes the descriptor token and the same
 * two ints in the same order, so both sides must agree on that order and on transaction code 1.
 * asInterface chooses between a local implementation and a Proxy.
 */
package com.google.android.play;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract interface IUserContentService
  extends IInterface
{
  public abstract List<Bundle> getDocuments(int dataTypeToFetch, int numItemsToReturn)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IUserContentService
  {
    private static final String DESCRIPTOR = "com.google.android.play.IUserContentService";
    /**
     * Matches the literal 1 used by the case in onTransact and by Proxy's transact call.
     */
    static final int TRANSACTION_getDocuments = 1;

    public Stub()
    {
      attachInterface(this, "com.google.android.play.IUserContentService");
    }

    /**
     * Returns null for a null binder. If the binder lives in this process and implements the
     * interface, it is returned directly so no parceling happens; otherwise calls go through a new
     * Proxy.
     */
    public static IUserContentService asInterface(IBinder binder)
    {
      IUserContentService service;
      if (binder == null)
        service = null;
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.google.android.play.IUserContentService");
        if ((localInterface == null) || (!(localInterface instanceof IUserContentService)))
          service = new Proxy(binder);
        else
          service = (IUserContentService) localInterface;
      }
      return service;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case 1:
      {
        // Rejects a call whose interface token differs from the descriptor, and the two ints must
        // then be read in the order Proxy wrote them.
        data.enforceInterface("com.google.android.play.IUserContentService");
        int dataTypeToFetch = data.readInt();
        int numItemsToReturn = data.readInt();
        List<Bundle> documents = getDocuments(dataTypeToFetch, numItemsToReturn);
        // The no-exception header has to come before the list, because Proxy calls readException
        // before it reads the list.
        reply.writeNoException();
        reply.writeTypedList(documents);
        break;
      }
      // For this code the stub writes only the descriptor string into the reply.
      case 1598968902:
        reply.writeString("com.google.android.play.IUserContentService");
        break;
      default:
        // Codes not handled above fall through to Binder's own handling, and its result becomes
        // the return value.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements IUserContentService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      @Override
      public List<Bundle> getDocuments(int dataTypeToFetch, int numItemsToReturn)
        throws RemoteException
      {
        // Both parcels come from the shared pool and are recycled in finally, even when transact
        // or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.play.IUserContentService");
          data.writeInt(dataTypeToFetch);
          data.writeInt(numItemsToReturn);
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows any exception the remote side wrote into the reply, before the list is read.
          reply.readException();
          List<Bundle> result = reply.createTypedArrayList(Bundle.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
