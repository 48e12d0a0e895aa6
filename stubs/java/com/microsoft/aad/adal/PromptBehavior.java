package com.microsoft.aad.adal;

/**
 * Stand-in for the ADAL prompt choice.
 */
public enum PromptBehavior {
    Auto
}
