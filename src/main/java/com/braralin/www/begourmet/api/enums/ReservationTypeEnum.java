/*
 * Reservation kinds expose two numbers: the constructor value through getReservationType and a
 * position-based ID through getReservationTypeID. Both are 1, 2 and 3 for the current order.
 */
package com.braralin.www.begourmet.api.enums;

public enum ReservationTypeEnum {
    Location(1),
    Service(2),
    Ticket(3);

    /**
     * These int shortcuts call getReservationTypeID during class initialization, after the enum
     * constants exist, so Ticket yields 3. Moving Ticket first would make ticket 1 while
     * getReservationType stayed 3.
     */
    public static final int location = ReservationTypeEnum.Location.getReservationTypeID();
    public static final int service = ReservationTypeEnum.Service.getReservationTypeID();
    public static final int ticket = ReservationTypeEnum.Ticket.getReservationTypeID();

    private int reservationType;

    ReservationTypeEnum(int locationResourceType) {
        this.reservationType = locationResourceType;
    }

    public int getReservationType() {
        return reservationType;
    }

    public int getReservationTypeID() {
        return ordinal() + 1;
    }
}
