/*
 * Collects one contact's name, company, job and its lists of numbers, emails, addresses and
 * websites. The add and set methods fill these after construction. The contact can then be
 * rendered as a JSON object or as a flat text line. Every constructor starts the four lists empty,
 * so the add methods never meet a null list.
 */
package com.pelledor.alade.model;

import com.pelledor.alade.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    private int id;

    private String name;
    private String company;
    private String job;
    private List<String> addresses;

    /**
     * Numbers are kept in insertion order and duplicates are allowed here, but duplicates collapse
     * in toJsonObject.
     */
    private List<PhoneNumber> numbers;
    private List<String> emails;
    private List<String> websites;

    public Contact(int id, String name) {
        this.id = id;
        this.name = name;

        numbers = new ArrayList<>();
        emails = new ArrayList<>();
        addresses = new ArrayList<>();
        websites = new ArrayList<>();
    }

    /**
     * id stays 0 with this constructor, and toJsonObject then writes 0 as contact_id.
     */
    public Contact(String name) {
        this.name = name;

        numbers = new ArrayList<>();
        emails = new ArrayList<>();
        addresses = new ArrayList<>();
        websites = new ArrayList<>();
    }

    public void addAddress(String address) {
        addresses.add(address);
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    /**
     * The arguments come as number then type, while PhoneNumber's constructor takes type first;
     * the swap here keeps the two matched.
     */
    public void addNumber(String phoneNumber, String type) {
        numbers.add(new PhoneNumber(type, phoneNumber));
    }

    public void addWebsite(String website) {
        websites.add(website);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Each anonymous JSONObject or JSONArray fills itself in its instance initializer,
            // which runs while this chain is built. So the lists are copied as they stand at this
            // call.
            json.put("contact_id", id).put("name", name).put("numbers", new JSONObject() {
                {
                    for (PhoneNumber phoneNumber : numbers) {
                        // Numbers become keys and types become values. If the same number is added
                        // as home and then as mobile, only mobile is kept.
                        put(phoneNumber.number, phoneNumber.type);
                    }
                }
            }).put("emails", new JSONArray() {
                {
                    for (String string : emails) {
                        put(string);
                    }
                }
            }).put("addresses", new JSONArray() {
                {
                    for (String string : addresses) {
                        put(string);
                    }
                }
            }).put("websites", new JSONArray() {
                {
                    for (String string : websites) {
                        put(string);
                    }
                }
            }).put("company", company).put("job", job);
            // A company or job that was never set is null, and org.json's put drops a key given a
            // null value, so those keys are then absent.
            return json;
        } catch (JSONException e) {
            // The exception is printed and reported, and null is returned, so callers must check
            // the result for null.
            e.printStackTrace();
            AppLog.logAndUpload("JsonObject construction failed");
            return null;
        }
    }

    @Override
    public String toString() {
        // Builds one readable line with sections separated by three spaces and each list item
        // ended by a full-width semicolon, e.g. numbers=mobile@123；.
        StringBuilder jsonStringBuilder = new StringBuilder();
        jsonStringBuilder.append("id=").append(id).append("   ");
        jsonStringBuilder.append("name=").append(name).append("   ");

        jsonStringBuilder.append("numbers=");
        for (PhoneNumber phoneNumber : numbers) {
            jsonStringBuilder.append(phoneNumber.type).append("@").append(phoneNumber.number).append("；");
        }
        jsonStringBuilder.append("   ");

        jsonStringBuilder.append("emails=");
        for (String string : emails) {
            jsonStringBuilder.append(string).append("；");
        }
        jsonStringBuilder.append("   ");

        jsonStringBuilder.append("addresses=");
        for (String string : addresses) {
            jsonStringBuilder.append(string).append("；");
        }
        jsonStringBuilder.append("   ");

        jsonStringBuilder.append("websites=");
        for (String string : websites) {
            jsonStringBuilder.append(string).append("；");
        }
        jsonStringBuilder.append("   ");

        jsonStringBuilder.append("company=").append(company).append("   ");
        jsonStringBuilder.append("job=").append(job).append("   ");

        return jsonStringBuilder.toString();
    }

    /**
     * A public mutable pair whose fields toJsonObject and toString read directly.
     */
    public static class PhoneNumber {
        public String number;
        public String type;

        public PhoneNumber(String type, String number) {
            this.type = type;
            this.number = number;
        }

    }
}
