/*
 * Holds one emergency code with the contacts allowed to trigger it, an active flag, a ringtone
 * location and an optional response message. Contacts are found by exact phone-number string
 * match, and the first match wins when numbers repeat. toString and InitializeFromParsed form a
 * round trip: the fields are joined with "#" and each contact's own "&"-joined text follows, so a
 * code with two contacts becomes code#true#url#msg#c1#c2. The code, ringtone and message must not
 * contain "#", or parsing reads them as extra fields.
 */
package com.tellevex.busycall;

import java.util.ArrayList;

public class CodeToNumberModel {

    private String EmergencyCode;
    private ArrayList<Contact> PhoneNumbers;
    private String RingtoneUrl;
    /**
     * Defaults to true, so every constructor that takes no isActive argument yields an active
     * code.
     */
    private Boolean isActive=true;
    private String ResponseMessage;

    public CodeToNumberModel(){}

    /**
     * Wraps the single contact in a new list owned by this model, so later AddPhoneToCode calls
     * grow that list.
     */
    public CodeToNumberModel(String EmergencyCode, Contact PhoneNumber, String  RingtoneUrl)
    {
        this.EmergencyCode=EmergencyCode;
        PhoneNumbers=new ArrayList<Contact>();
        PhoneNumbers.add(PhoneNumber);
        this.RingtoneUrl =RingtoneUrl;
    }

    public CodeToNumberModel(String EmergencyCode, String contactName,String PhoneNumber, String ImageResourcePath, String RingtoneUrl)
    {
        this.EmergencyCode=EmergencyCode;
        PhoneNumbers=new ArrayList<Contact>();
        PhoneNumbers.add(new Contact(contactName,PhoneNumber,ImageResourcePath));
        this.RingtoneUrl =RingtoneUrl;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes made through either reference
     * show in both.
     */
    public CodeToNumberModel(String EmergencyCode, ArrayList<Contact> PhoneNumbers, Boolean isActive, String RingtoneUrl)
    {
        this.EmergencyCode=EmergencyCode;
        this.PhoneNumbers=PhoneNumbers;
        this.isActive=isActive;
        this.RingtoneUrl =RingtoneUrl;
    }

    /**
     * Restores every serialized field; InitializeFromParsed builds its result through this
     * constructor.
     */
    public CodeToNumberModel(String EmergencyCode, ArrayList<Contact> PhoneNumbers, Boolean isActive, String RingtoneUrl,String ResponseMessage)
    {
        this.EmergencyCode=EmergencyCode;
        this.PhoneNumbers=PhoneNumbers;
        this.isActive=isActive;
        this.RingtoneUrl =RingtoneUrl;
        this.ResponseMessage=ResponseMessage;
    }

    /**
     * Stores the given list as it is; isActive keeps its default of true and ResponseMessage stays
     * null.
     */
    public CodeToNumberModel(String EmergencyCode, ArrayList<Contact> PhoneNumbers,String RingtoneUrl)
    {
        this.EmergencyCode=EmergencyCode;
        this.PhoneNumbers=PhoneNumbers;
        this.RingtoneUrl =RingtoneUrl;
    }

    //setters
    public void setResponseMessage(String msg)
    {
        ResponseMessage=msg;
    }
    public String getResponseMessage(){
        return ResponseMessage;
    }

    public void SetModelActive(){
        isActive=true;
    }

    public void SetModelDisable()
    {
        isActive=false;
    }

    //getters
    public String getEmergencyCode(){
        return EmergencyCode;
    }

    public ArrayList<Contact> getPhoneNumbers(){
        return  PhoneNumbers;
    }

    public Boolean isCodeActive(){
        return isActive;
    }

    /**
     * Compares with equals on the stored text, so numbers that differ only in spaces or a country
     * prefix count as different.
     */
    public Boolean isContainsThisPhoneNumber(String PhoneNumber){
        for(Contact tmp:PhoneNumbers){
            if(tmp.getPhoneNumber().equals(PhoneNumber)){
                return  true;
            }
        }
        return false;
    }
    public void ChangeCodeName(String EmergencyCode){
        this.EmergencyCode=EmergencyCode;
    }
    public  void AddPhoneToCode(Contact PhoneNumber){
        PhoneNumbers.add(PhoneNumber);
    }
    public  void AddPhoneToCode(ArrayList<Contact> PhoneNumbers){
        this.PhoneNumbers.addAll(PhoneNumbers);
    }

    /**
     * Removes only the first contact with a matching number, and returns false with the list
     * unchanged when none matches.
     */
    public Boolean DeletePhoneToCode(String PhoneNumber){
        int index=FindPhoneNumber(PhoneNumber);
        if(index!=-1){
            PhoneNumbers.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first matching contact, or -1 when none matches or the list is
     * empty.
     */
    public int FindPhoneNumber(String PhoneNumber){
        for(int i=0;i<PhoneNumbers.size();i++){
            if(PhoneNumbers.get(i).getPhoneNumber().equals(PhoneNumber)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the same search as FindPhoneNumber but returns the contact itself, or null when none
     * matches.
     */
    public Contact FindContact(String PhoneNumber){
        for(int i=0;i<PhoneNumbers.size();i++){
            if(PhoneNumbers.get(i).getPhoneNumber().equals(PhoneNumber)){
                return PhoneNumbers.get(i);
            }
        }
        return null;
    }

    public String getRingtoneUrl(){
        return RingtoneUrl;
    }

    public  void setRingtoneUrl(String RingtoneUrl){
        this.RingtoneUrl =RingtoneUrl;
    }

    public String toString(){
        // A null ResponseMessage is written as the text "null", which InitializeFromParsed turns
        // back into null.
        String returnValue=EmergencyCode+"#"+isActive+"#"+RingtoneUrl+"#"+ResponseMessage;
        for(Contact tmp :PhoneNumbers){
            returnValue+="#"+tmp.toString();
        }
        return returnValue;
    }

    public static CodeToNumberModel InitializeFromParsed(String Parsable)
    {
        // The -1 limit keeps trailing empty fields, so "abc#true#url#" still gives four parts with
        // an empty message instead of three; input with fewer than four parts throws
        // ArrayIndexOutOfBoundsException below.
        String[] parsedValue=Parsable.split("#", -1);
        if(parsedValue !=null){
            String EmergencyCode=parsedValue[0];
            // parseBoolean gives true only for "true", ignoring case; any other text makes the
            // restored code inactive.
            Boolean isActive=Boolean.parseBoolean(parsedValue[1]);
            String RingtoneUrl =parsedValue[2];
            String ResponseMessage =parsedValue[3].equals("null") ? null : parsedValue[3];
            ArrayList<Contact> PhoneNumbers=new ArrayList<Contact>();

            // Each part from index 4 onward is one contact, so text with exactly four parts yields
            // an empty contact list.
            for(int i=4;i<parsedValue.length;i++){
                PhoneNumbers.add(Contact.InitializeFromParsed(parsedValue[i]));
            }
            return new CodeToNumberModel(EmergencyCode,PhoneNumbers,isActive,RingtoneUrl, ResponseMessage);
        }
        else{
            return null;
        }
    }
}
