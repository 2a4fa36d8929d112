package net.renlabex.mobile.v1.db.dto;

/**
 * The API's answer to an action; code "200" means it succeeded.
 */
public class ServiceResponse {

    private String code;

    public String getCode() {
        return code;
    }
}
