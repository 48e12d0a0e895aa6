/*
 * Pairs a tutorial type with its status. The constructor is private and there are no setters, so
 * instances come only from of() and keep the values given.
 */
package com.prinevia.zips.network;

import androidx.annotation.NonNull;

public class TutorialResult {

  private TutorialType type;
  private TutorialStatus status;

  private TutorialResult(TutorialType type, TutorialStatus status){
    this.type = type;
    this.status = status;
  }

  @NonNull
  public static TutorialResult of(@NonNull TutorialType type, @NonNull TutorialStatus status){
    return new TutorialResult(type, status);
  }

  @NonNull
  public TutorialStatus getStatus(){
    return status;
  }

  @NonNull

  public TutorialType getType(){
    return type;
  }
}
