package com.prinevia.zdetection.events;

import static org.junit.Assert.assertEquals;

import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoJsonEncoderTest {

    @Test
    public void encodesSinkholeSettingsWithTheKeysTheCommandReads() throws Exception {
        ZipsZcloud.SinkholeSettings settings = ZipsZcloud.SinkholeSettings.newBuilder()
                .addSinkholeIncludedAddresses(ZipsZcloud.SinkholeSettings.SinkholeAddress.newBuilder().setAddress("default"))
                .addSinkholeIncludedAddresses(ZipsZcloud.SinkholeSettings.SinkholeAddress.newBuilder().setAddress("10.0.0.1"))
                .build();

        JSONObject json = ProtoJsonEncoder.toJson(settings);

        // The keys SinkholeSettingsCommand reads back.
        JSONArray included = json.getJSONArray("SinkholeIncludedAddresses");
        assertEquals(2, included.length());
        assertEquals("10.0.0.1", included.getJSONObject(1).getString("Address"));
        assertEquals(0, json.getJSONArray("SinkholeExcludedAddresses").length());
        assertEquals(2, json.length());
    }
}
