/*
 * A User subtype with no fields or methods of its own.
 */
package com.braralin.www.begourmet.api.entities;

public class Employee extends User {
}
