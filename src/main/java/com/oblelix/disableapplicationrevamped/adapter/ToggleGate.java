/*
 * Asked before each component switch change; false makes the switch revert.
 */
package com.oblelix.disableapplicationrevamped.adapter;

public interface ToggleGate {
	boolean canToggle();
}
