/*
 * Checks that an EmergencyListModel reads back unchanged from the text its toString gives, through
 * InitializeFromParsed. Three codes cover the cases: an active code with a tone, a response
 * message and two contacts, one of them without an image path; a disabled code with no contacts
 * whose response message was never set; and a code whose response message is set to the empty
 * string.
 */
package com.tellevex.busycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ModelTextFormTest {

    @Test
    public void codesAndContactsReadBackFromTheirTextForm() {
        EmergencyListModel stored = new EmergencyListModel(new ArrayList<CodeToNumberModel>());
        stored.AddNewCodeToNumber("Help", new ArrayList<Contact>(Arrays.asList(
                new Contact("Ann", "+4915112345", "/data/ContactImages/3.png"),
                new Contact("Bob", "+4915154321", null))), "content://media/internal/audio/media/7");
        stored.FindCodeToNumber("Help").setResponseMessage("On my way");
        stored.AddNewCodeToNumber("Quiet", new ArrayList<Contact>(), "content://settings/system/alarm_alert");
        // The disabled state must be kept in the text form, since isCodeActive checks it after
        // reading back.
        stored.FindCodeToNumber("Quiet").SetModelDisable();
        stored.AddNewCodeToNumber("Silent", new ArrayList<Contact>(), "content://settings/system/alarm_alert");
        // Quiet never gets a message and must read back null, but this message must read back as
        // the empty string.
        stored.FindCodeToNumber("Silent").setResponseMessage("");

        EmergencyListModel read = EmergencyListModel.InitializeFromParsed(stored.toString());

        assertEquals(3, read.getCodeToNumberModelCount());
        // Codes are taken by index, so the text form must keep the order in which they were added.
        CodeToNumberModel help = read.getCodeToNumberModel(0);
        assertEquals("Help", help.getEmergencyCode());
        assertTrue(help.isCodeActive());
        assertEquals("content://media/internal/audio/media/7", help.getRingtoneUrl());
        assertEquals("On my way", help.getResponseMessage());
        assertEquals("/data/ContactImages/3.png", help.FindContact("+4915112345").getImageResourcePath());
        assertEquals("Bob", help.FindContact("+4915154321").getName());

        CodeToNumberModel quiet = read.getCodeToNumberModel(1);
        assertFalse(quiet.isCodeActive());
        assertTrue(quiet.getPhoneNumbers().isEmpty());
        assertNull("a code without response message has none after reading back", quiet.getResponseMessage());

        CodeToNumberModel silent = read.getCodeToNumberModel(2);
        assertEquals("an empty response reads back empty", "", silent.getResponseMessage());
        assertTrue(silent.getPhoneNumbers().isEmpty());
    }
}
