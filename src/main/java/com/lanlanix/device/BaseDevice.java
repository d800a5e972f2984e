/*
 * Abstract base for Device implementations; it adds no members of its own.
 */
package com.lanlanix.device;

public abstract class BaseDevice implements Device {
}
