/*
 * Wrapper that holds a single properties object.
 */
package com.braralin.www.begourmet.api.entities;

public class PropertiesParent {
    public Properties properties;
}
