/*
 * Converts degrees of latitude and longitude to and from the pixel and tile coordinates of a
 * spherical Mercator map, where the world is tileSize << zoom pixels wide. Latitude and longitude
 * are first projected to pixels and then divided by tileSize to get a tile index. Tile indexes go
 * back by multiplying by tileSize and inverting the projection, which gives the tile's top-left
 * corner. The static overloads fill default arguments from a mask, where bit 8 forces clamp to
 * true or scale to 1 before delegating. The class holds no state.
 */
package com.miberen.mapapp;

public final class ViewStateHolder {
   public static long lonToTileX(ViewStateHolder holder, double lon, int zoom, int tileSize, boolean clamp, int mask, Object unused) {
      // Only bit 8 is checked: mask 8 with clamp false still calls the instance method with clamp
      // true.
      if ((mask & 8) != 0) {
         clamp = true;
      }

      return holder.lonToTileX(lon, zoom, tileSize, clamp);
   }

   public static long latToTileY(ViewStateHolder holder, double lat, int zoom, int tileSize, boolean clamp, int mask, Object unused) {
      if ((mask & 8) != 0) {
         clamp = true;
      }

      return holder.latToTileY(lat, zoom, tileSize, clamp);
   }

   public static double groundResolution(ViewStateHolder holder, double lat, int zoom, int tileSize, float scale, int mask, Object unused) {
      if ((mask & 8) != 0) {
         // Bit 8 resets scale to 1 whatever value was passed.
         scale = 1.0F;
      }

      return holder.groundResolution(lat, zoom, tileSize, scale);
   }

   private final long clampTileX(double pixel, int zoom, int tileSize, boolean clamp) {
      double tmp = pixel / (double)tileSize;
      // With clamp, the index is limited to 0..2^zoom-1, so at zoom 2 it stays in 0..3 and a
      // negative pixel gives 0. Without clamp, positive values truncate, while a negative value is
      // shifted down one first, so -0.5 becomes -1.5 and then tile -1.
      return clamp ? (long)Math.min(Math.max(tmp, (double)0.0F), Math.pow((double)2, zoom) - (double)1) : (long)(tmp < (double)0.0F ? tmp - (double)1 : tmp);
   }

   private final long clampTileY(double pixel, int zoom, int tileSize, boolean clamp) {
      double tmp = pixel / (double)tileSize;
      // Same rule as clampTileX, applied to the y pixel.
      return clamp ? (long)Math.min(Math.max(tmp, (double)0.0F), Math.pow((double)2, zoom) - (double)1) : (long)(tmp < (double)0.0F ? tmp - (double)1 : tmp);
   }

   public final double groundResolution(double lat, int zoom, int tileSize, float scale) {
      // Degrees become radians through π/180. The result falls with cos(latitude), nearing 0 at
      // the poles, and halves for each zoom step as the width doubles; at lat 0, zoom 0, tileSize
      // 256 and scale 1 it is the constant divided by 256.
      return Math.cos(lat * 0.017453292519943295D) * 4.007501668557849E7D / (((long)tileSize << zoom) * scale);
   }

   public final double lonToPixelX(double lon, int zoom, int tileSize) {
      // Linear in longitude, with -180 mapping to 0 and +180 to the full width; lon 0 at zoom 1
      // and tileSize 256 gives 256.
      return (lon + 180D) / 360.0D * (double)((long)tileSize << zoom);
   }

   public final double latToMercatorY(double lat, int zoom, int tileSize) {
      double sin = Math.sin(lat * 0.017453292519943295D);
      // The log term over 4π gives the Mercator offset, so lat 0 yields half the width and
      // northern latitudes give smaller y. At ±90 sin becomes ±1 and the log is infinite.
      return (0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / 12.566370614359172D) * (double)((long)tileSize << zoom);
   }

   public final double pixelXToLon(double x, int zoom, int tileSize) {
      // Inverse of lonToPixelX: x 0 gives -180 and the full width gives 180, while values outside
      // the width map outside that range without wrapping.
      return 360.0D * (x / (double)((long)tileSize << zoom) - (double)0.5F);
   }

   public final double pixelYToLat(double y, int zoom, int tileSize) {
      // Inverse of latToMercatorY: y 0 gives about 85.05 degrees and half the width gives 0.
      return 90.0D - 360.0D * Math.atan(Math.exp(-((double)0.5F - y / (double)((long)tileSize << zoom)) * (2.0D * 3.141592653589793D))) / 3.141592653589793D;
   }

   public final long lonToTileX(double lon, int zoom, int tileSize, boolean clamp) {
      // Example: lon 0 at zoom 1 and tileSize 256 gives pixel 256, and 256 / 256 gives tile 1.
      return this.clampTileX(this.lonToPixelX(lon, zoom, tileSize), zoom, tileSize, clamp);
   }

   public final long latToTileY(double lat, int zoom, int tileSize, boolean clamp) {
      return this.clampTileY(this.latToMercatorY(lat, zoom, tileSize), zoom, tileSize, clamp);
   }

   public final double tileXToLon(long tileX, int zoom, int tileSize) {
      // tileX * tileSize, computed in long arithmetic, is the tile's left pixel edge, so the
      // result is that edge's longitude.
      return this.pixelXToLon((double)(tileX * (long)tileSize), zoom, tileSize);
   }

   public final double tileYToLat(long tileY, int zoom, int tileSize) {
      // Uses the row's top pixel edge, so row 0 returns the northern limit of about 85.05 degrees.
      return this.pixelYToLat((double)(tileY * (long)tileSize), zoom, tileSize);
   }

   /** The latitude of the top edge of tile row [tile] (the local tile folder's scan hands its row index here). */
   public final double computeExtentX(long tile, int zoom, int tileSize) {
      return this.tileYToLat(tile, zoom, tileSize);
   }

   /** The longitude of the left edge of tile column [tile] (the local tile folder's scan hands its column index here). */
   public final double computeExtentY(long tile, int zoom, int tileSize) {
      return this.tileXToLon(tile, zoom, tileSize);
   }
}
