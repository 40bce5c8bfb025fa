/*
 * Ticket holder categories whose stored integers come from the int constants below, with separate
 * text constants for display. getTicketMemberType returns 1, 2 or 3.
 */
package com.braralin.www.begourmet.api.enums;

public enum TicketMemberTypeEnum {

    /**
     * Referencing male before its declaration works only because it is a compile-time constant; a
     * computed value here would be read as 0.
     */
    Male(TicketMemberTypeEnum.male),
    Female(TicketMemberTypeEnum.female),
    Child(TicketMemberTypeEnum.child);

    public static final int male = 1;
    public static final int female = 2;
    public static final int child = 3;

    public static final String maleText = "Male";
    public static final String femaleText = "Female";
    public static final String childText = "Child";

    private int ticketMemberType;

    private TicketMemberTypeEnum(int ticketMemberType){
        this.ticketMemberType = ticketMemberType;
    }

    public int getTicketMemberType() {
        return ticketMemberType;
    }
}
