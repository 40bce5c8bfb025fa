/*
 * Pairs a file name with its path, both set once by the constructor.
 */
package com.braralin.www.begourmet.api;

public class Attachment {
    public String fileName;
    public String filePath;

    public Attachment(String file, String path){
        fileName = file;
        filePath = path;
    }
}
