/*
 * Groups string tag lists for allergies, dietary, article and address.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class SmartContractTag {
    public List<String> allergies;
    public List<String> dietary;
    public List<String> article;
    public List<String> address;

}
