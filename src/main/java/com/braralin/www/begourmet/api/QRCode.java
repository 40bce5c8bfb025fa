/*
 * Describes what a scanned QR code points to: organization, department, partner, article, type and
 * operation modes. It can be built from the split code data, and clones are made through a JSON
 * round trip.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.utils.Convert;

import java.util.Arrays;
import java.util.List;

public class QRCode implements Cloneable {
    public Integer organizationID;
    public String token;
    public String title;
    public Integer departmentID;
    public Integer partnerDepartmentID;
    public String departmentTitle;
    public Integer partnerID;
    public Integer articleID;
    public Integer type;
    public List<String> operationMode;

    public QRCode()
    {

    }

    public QRCode(Integer organizationID, String title, Integer departmentID, String departmentTitle, List<String> operationMode)
    {
        this.organizationID = organizationID;
        this.title = title;
        this.departmentID = departmentID;
        this.departmentTitle = departmentTitle;
        this.operationMode = operationMode;
    }

    /**
     * Builds from split QR code data, where elements 2 to 6 each lose a fixed-length prefix of 15,
     * 6, 13, 16 and 14 characters. Elements 2 and 4 become the organization and department ids. In
     * elements 3 and 5, "%20" becomes a space. Element 6 is split on commas into operation modes,
     * e.g. "a,b" after its prefix gives [a, b]. Elements 0 and 1 are not read, and null or empty
     * title and mode elements give "" or null.
     */
    public QRCode(String qrCodeData[])
    {
        this(
            Integer.valueOf(qrCodeData[2]!=null && !qrCodeData[2].equals("") && !qrCodeData[2].substring(15).equals("") ? qrCodeData[2].substring(15) : ""),
            qrCodeData[3]!=null && !qrCodeData[3].equals("") && !qrCodeData[3].substring(6).equals("") ? qrCodeData[3].substring(6).replace("%20"," ") : "",
            Integer.valueOf(qrCodeData[4]!=null && !qrCodeData[4].equals("") && !qrCodeData[4].substring(13).equals("") ? qrCodeData[4].substring(13) : ""),
            qrCodeData[5]!=null && !qrCodeData[5].equals("") && !qrCodeData[5].substring(16).equals("") ? qrCodeData[5].substring(16).replace("%20"," ") : "",
            qrCodeData[6]!=null && !qrCodeData[6].equals("") && !qrCodeData[6].substring(14).equals("") ? Arrays.asList(qrCodeData[6].substring(14).split(",")): null
        );
    }

    /**
     * Copies by writing this object to JSON with Convert and reading a new QRCode back from that
     * string; super.clone() is never called.
     */
    @Override
    public QRCode clone() throws CloneNotSupportedException {
        String jsonString = new Convert<QRCode>().toJSONElement(this, QRCode.class);
        return new Convert<QRCode>().fromJSON(jsonString, QRCode.class);
    }

    /**
     * Returns null when clone throws, because every exception is swallowed here.
     */
    public QRCode cloneObject()
    {
        QRCode clonedQrCode = null;

        try {
            clonedQrCode = this.clone();
        } catch (Exception e) {

        }
        return clonedQrCode;
    }

}
