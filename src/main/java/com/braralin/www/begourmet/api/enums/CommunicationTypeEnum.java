/*
 * Communication channels numbered 1 to 4, with each number also given as an int constant and each
 * name as a text constant.
 */
package com.braralin.www.begourmet.api.enums;

public enum CommunicationTypeEnum {

    Sms(1),
    Notification(2),
    Email(3),
    Whatsapp(4)
    ;
    private int communicationType;

    /**
     * Each int and text pair mirrors one constant, for example email is 3 and emailText is
     * "Email", the same as Email.name(). Any change to the enum must be copied here.
     */
    public final static int sms = 1;
    public final static String smsText = "Sms";
    public final static int notification = 2;
    public final static String notificationText = "Notification";
    public final static int email = 3;
    public final static String emailText = "Email";
    public final static int whatsapp = 4;
    public final static String whatsappText = "Whatsapp";

    CommunicationTypeEnum(int communicationType) {
        this.communicationType = communicationType;
    }

    public int getCommunicationType() {
        return communicationType;
    }
}
