package com.prinevia.zips.network;

/**
 * Stored by name in preferences, so renaming a constant makes saved values fail to parse.
 */
public enum TutorialStatus {
  PENDING, // waiting to be shown
  RUNNING,
  SKIPPED,
  COMPLETED,
}
