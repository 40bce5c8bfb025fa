/*
 * A titled float value, like Children but without sum and count.
 */
package com.braralin.www.begourmet.api.entities;

public class ChildrenSmall {
    public String title;
    public float value;
}
