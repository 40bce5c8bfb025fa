package com.braralin.www.begourmet.api;

/**
 * Holds an integer error value and a message returned by a smart contract call.
 */
public class SmartContractResponse {

    public int error;
    public String message;

}
