/*
 * Defines a Binder callback interface through which location, orientation, navigation, point,
 * progress and track-id updates are delivered. An implementation extends the nested Stub, which
 * registers itself under a fixed interface descriptor and turns each incoming transaction code
 * into one interface call. ParcelHelper decodes optional parcelables, so any object argument may
 * reach the callback as null. Parcel data is read sequentially, so the argument order in each
 * transaction case must match the order in which the sending side wrote it.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import geo.GeoPoint;
import geo.Orientation;
import navigation.NavigationInfo;

public interface TrackingServiceCallback extends IInterface {
   void onLocationChanged(Location location);

   void onTrackIdChanged(long trackId);

   void onOrientationUpdate(Location location, Orientation orientation);

   void onNavigationUpdate(NavigationInfo navigationInfo);

   void onPointUpdate(GeoPoint point);

   void onProgressChanged(int progress, int max);

   void onLocationUpdate(Location location, Orientation orientation, boolean flag);

   abstract class ParcelHelper {
      /**
       * Stub calls this entry point, which forwards to the private reader so every nullable
       * parcelable argument is decoded the same way.
       */
      static Object read(Parcel parcel, Parcelable.Creator creator) {
         return readParcelable(parcel, creator);
      }

      // A leading non-zero int marks a present (non-null) parcelable.
      private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
         // The flag int is always consumed, so a zero still advances the read position and the
         // reads that follow stay aligned.
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }
   }

   abstract class Stub extends Binder implements TrackingServiceCallback {
      public Stub() {
         // Registering the descriptor lets queryLocalInterface return this object to same-process
         // callers, so they can call it directly without parceling.
         this.attachInterface((IInterface)this, "com.miberen.mapapp.ITrackingServiceCallback");
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only codes in this range have their interface token checked; enforceInterface throws
         // when the token does not match the descriptor, so a mismatched sender fails before any
         // argument is read.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
         }

         if (code == 1598968902) {
            // This code is answered by writing the descriptor string, which lets a remote side ask
            // which interface this binder implements.
            reply.writeString("com.miberen.mapapp.ITrackingServiceCallback");
            return true;
         } else {
            switch(code) {
            case 1:
               // Codes do not follow declaration order: code 1 is onLocationUpdate and code 3 is
               // onLocationChanged. Here a Location, then an Orientation, then an int become the
               // boolean, where non-zero means true.
               this.onLocationUpdate((Location)ParcelHelper.read(data, Location.CREATOR), (Orientation)ParcelHelper.read(data, Orientation.CREATOR), data.readInt() != 0);
               // Each handled case writes a success header to the reply and returns true to mark
               // the code as consumed.
               reply.writeNoException();
               return true;
            case 2:
               this.onOrientationUpdate((Location)ParcelHelper.read(data, Location.CREATOR), (Orientation)ParcelHelper.read(data, Orientation.CREATOR));
               reply.writeNoException();
               return true;
            case 3:
               this.onLocationChanged((Location)ParcelHelper.read(data, Location.CREATOR));
               reply.writeNoException();
               return true;
            case 4:
               this.onPointUpdate((GeoPoint)ParcelHelper.read(data, GeoPoint.CREATOR));
               reply.writeNoException();
               return true;
            case 5:
               this.onNavigationUpdate((NavigationInfo)ParcelHelper.read(data, NavigationInfo.CREATOR));
               reply.writeNoException();
               return true;
            case 6:
               // progress is read before max, so the sender must write them in that order.
               this.onProgressChanged(data.readInt(), data.readInt());
               reply.writeNoException();
               return true;
            case 7:
               this.onTrackIdChanged(data.readLong());
               reply.writeNoException();
               return true;
            default:
               // Unknown codes fall back to Binder's own handling, which returns false for codes
               // it does not recognise.
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      @Override
      public IBinder asBinder() {
         // Stub is itself the Binder, so asBinder hands back this object.
         return this;
      }
   }
}
