/*
 * Notified when an AssetImageView's pending image load completes.
 */
package com.selbelix.engine.asset;

public interface ImageLoadListener {
  void onLoaded(AssetImageView source, Object sender);
}
