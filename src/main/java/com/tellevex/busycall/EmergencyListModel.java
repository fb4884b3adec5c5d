/*
 * Keeps the ordered list of emergency codes and offers lookup, editing and a text form built from
 * each code's own toString. A code is found by exact name match, and the first match wins. The
 * lookup-based methods return false or null when the name is absent; they do not create an entry.
 * toString puts "--" before every code, and InitializeFromParsed splits on that marker.
 */
package com.tellevex.busycall;

import java.util.ArrayList;

public class EmergencyListModel {
    /**
     * Holds the caller's list by reference; getCodeToNumberModels hands out this same list.
     */
    private ArrayList<CodeToNumberModel> CodesNumbers;

//constructors
    public EmergencyListModel(ArrayList<CodeToNumberModel> CodesNumbers)
    {
        this.CodesNumbers=CodesNumbers;
    }

//add methods
    /*
    * adds new code to number.
    *
    * PARAMETERS:
    * EmergencyCode         :   Name of code.
    * PhoneNumbers           :   Contacts for the code
    * */
    public void AddNewCodeToNumber(String EmergencyCode,ArrayList<Contact> PhoneNumbers,String RingtoneUrl){
        // Does not check whether the name already exists, so a repeated name adds a second entry
        // that FindCodeToNumber never reaches.
        CodesNumbers.add(new CodeToNumberModel(EmergencyCode,PhoneNumbers,RingtoneUrl));
    }

    /**
     * Returns false and adds nothing when no code has that name.
     */
    public Boolean AddExistingCodeToNumber(String ExistCode ,Contact PhoneNumber){
        CodeToNumberModel tmp= FindCodeToNumber(ExistCode);
        if(tmp !=null){
            tmp.AddPhoneToCode(PhoneNumber);
            return true;
        }
        return false;
    }

    public Boolean AddExistingCodeToNumber(String ExistCode ,ArrayList<Contact> PhoneNumbers){
        CodeToNumberModel tmp= FindCodeToNumber(ExistCode);
        if(tmp !=null){
            tmp.AddPhoneToCode(PhoneNumbers);
            return true;
        }
        return false;
    }

//get methods
    public CodeToNumberModel getCodeToNumberModel(int Index)
    {
        // Index must be within 0 to count-1, or ArrayList.get throws.
        return CodesNumbers.get(Index);
    }

    public ArrayList<CodeToNumberModel> getCodeToNumberModels()
    {
        return CodesNumbers;
    }

    public int getCodeToNumberModelCount(){
        return  CodesNumbers.size();
    }

    public CodeToNumberModel FindCodeToNumber(String code){
        for(CodeToNumberModel tmp: CodesNumbers){
            if(tmp.getEmergencyCode().equals(code)){
                return tmp;
            }
        }
        return null;
    }

    public Boolean isCodeContainsThisPhoneNumber(String code,String Phone)
        {
            CodeToNumberModel tmp= FindCodeToNumber(code);
            if(tmp !=null)
            {
                return   tmp.isContainsThisPhoneNumber(Phone);
            }
        return false;
    }

    public Boolean isContainsThisCode(String code){
        for(CodeToNumberModel tmp:CodesNumbers){
            if(tmp.getEmergencyCode().equals(code)){
                return true;
            }
        }
        return false;
    }
//edit methods
    public Boolean ChangeCodeName(String OldCodeName,String NewCodeName){

        // Renames only the first code with the old name, and does not check whether the new name
        // is already in use.
        CodeToNumberModel tmp= FindCodeToNumber(OldCodeName);
        if(tmp !=null){
            tmp.ChangeCodeName(NewCodeName);
            return true;
        }
        return false;
    }

//utils
    public String toString()
    {
        String returnvalue="";
        for(CodeToNumberModel tmp: CodesNumbers){
            returnvalue+="--"+tmp.toString();
        }
        return returnvalue;
    }

    public static EmergencyListModel InitializeFromParsed(String Parsable){
        ArrayList<CodeToNumberModel> CodesNumbers=new ArrayList<CodeToNumberModel>();

        // "--a--b" splits into "", "a" and "b"; the empty check drops the leading piece, so empty
        // input gives an empty list.
        String[] parsedValue=Parsable.split("--");
        if(parsedValue !=null){
            for(int i=0;i<parsedValue.length;i++){
                if(!parsedValue[i].equals("")){
                    CodesNumbers.add(CodeToNumberModel.InitializeFromParsed(parsedValue[i]));
                }

            }
        }
        return new EmergencyListModel(CodesNumbers);
    }

}
