/*
 * Pairs a FileElement with a file name for printing an order.
 */
package com.braralin.www.begourmet.api;

public class PrintOrder {
    public FileElement file;
    public String fileName;
}
