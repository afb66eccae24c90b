// Stand-in for Capacitor's Android runtime (see README): the state of a permission alias.
package com.getcapacitor;

/**
 * Capacitor also has DENIED and PROMPT_WITH_RATIONALE, so here any permission not granted reads
 * PROMPT.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
