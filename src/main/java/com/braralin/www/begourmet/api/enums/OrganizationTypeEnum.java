/*
 * Organization kinds numbered 1 to 15 in declaration order, from Company to AccessPoint.
 * getOrganizationType returns the number, for example 6 for Department and 11 for Room.
 */
package com.braralin.www.begourmet.api.enums;

public enum OrganizationTypeEnum {

    Company(1),
    Individual(2),
    Subsidiary (3),
    CashDesk(4),
    Cashier(5),
    Department(6),
    Host(7),
    Kitchen(8),
    Bar(9),
    Reception(10),
    Room(11),
    Cabinet(12),
    Team(13),
    Floor(14),
    AccessPoint(15);

    private int organizationType;

    OrganizationTypeEnum(int organizationType) {
        this.organizationType = organizationType;
    }

    public int getOrganizationType() {
        return organizationType;
    }
}
