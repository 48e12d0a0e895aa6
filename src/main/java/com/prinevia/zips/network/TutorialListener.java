/*
 * Callback that TutorialManager.recordResult invokes with each tutorial type and reported status.
 */
package com.prinevia.zips.network;

public interface TutorialListener {
  void onResult(TutorialType type, TutorialStatus status);
}
