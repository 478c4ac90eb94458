/*
 * Parameter bean with an ID card number, a name, a business type and a system number. Each field
 * has a setter and a getter with no checks. Strings default to null and sysNo defaults to 0.
 */
package com.solvodex.security.model;

public class CanAuthParam {
    private String idCard;
    private String name;
    private String busiType;
    private int sysNo;

    public void setSysNo(int sysNo) {
        this.sysNo = sysNo;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSysNo() {
        return sysNo;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getName() {

        return name;
    }
}
