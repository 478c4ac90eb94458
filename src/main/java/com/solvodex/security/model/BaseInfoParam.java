/*
 * Request parameter bean for an archive query. It holds a JSON head, an ID card number, a name, an
 * interface number and aaa027. Every field has a plain getter and setter with no checks. Strings
 * and the head stay null until they are set, and aaa027 stays 0.
 */
package com.solvodex.security.model;

import org.json.JSONObject;

/**
 * 档案查询的请求参数
 */
public class BaseInfoParam {

    /*
    * 请求头*/
    private JSONObject head;
    /*
    * 身份证号码*/
    private String idCard;

    /*
    * 姓名*/
    private String name;

    /*
    * 接口编号*/
    private String fnId;


    /**
     * A primitive int, so a query built without setAaa027 sends 0 and not a missing value.
     */
    private int aaa027;

    public int getAaa027() {
        return aaa027;
    }

    public void setAaa027(int aaa027) {
        this.aaa027 = aaa027;
    }

    public JSONObject getHead() {
        return head;
    }

    public void setHead(JSONObject head) {
        this.head = head;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getFnId() {
        return fnId;
    }

    public void setFnId(String fnId) {
        this.fnId = fnId;
    }
}
