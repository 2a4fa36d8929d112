/*
 * Empty interface that declares no methods, so implementing it adds no behavior.
 */
package net.renlabex.mobile.utils;

public interface MarkerInterface {
}
