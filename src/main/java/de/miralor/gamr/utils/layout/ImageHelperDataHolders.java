/*
 * Carries the image entity, target pixel size, context and network flag that ImageHelper hands to
 * its background image loader as one parameter.
 */
package de.miralor.gamr.utils.layout;

import android.content.Context;
import android.graphics.Point;

import de.miralor.gamr.databaseutils.ImageEntity;

public class ImageHelperDataHolders {

  ImageEntity imageEntity;
  Point imageViewSize;
  /**
   * The loader sets this to null once loading ends or fails, so it is not usable afterwards.
   */
  Context c;
  boolean hasNetworkConnection;

  ImageHelperDataHolders(ImageEntity image, Point imageViewDimensions, Context c, boolean hasNetworkConnection) {
    imageEntity = image;
    this.imageViewSize = imageViewDimensions;
    this.c = c;
    this.hasNetworkConnection = hasNetworkConnection;
  }
}
