/*
 * Stores a name, phone number and image path for one contact. toString joins them with "&", and
 * InitializeFromParsed reads that form back.
 */
package com.tellevex.busycall;

public class Contact {
    private String Name;
    private String PhoneNumber;
    private String ImageResourcePath;

    public Contact(String Name, String PhoneNumber, String ImageResourcePath){
        this.Name=Name;
        this.PhoneNumber=PhoneNumber;
        this.ImageResourcePath=ImageResourcePath;
    }

    public String getName() {
        return Name;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String toString(){
        // A null image path is written as "null", which the parser maps back to null.
        return Name+"&"+PhoneNumber+"&"+ImageResourcePath;
    }

    public static Contact InitializeFromParsed(String Parsable){
        // With no limit, split drops trailing empty strings, so an empty image path leaves two
        // parts; the catch below then leaves the path null. A name or number containing "&" shifts
        // the fields.
        String[] parsedValue=Parsable.split("&");
        if(parsedValue != null){
            String Name=parsedValue[0];
            String PhoneNumber=parsedValue[1];
            String ImageResourcePath=null;
            try{
                ImageResourcePath=parsedValue[2].equals("null") ? null : parsedValue[2];
            }
            catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            return new Contact(Name,PhoneNumber,ImageResourcePath);
        }
        return null;
    }

    public String getImageResourcePath(){
        return ImageResourcePath;
    }
}
