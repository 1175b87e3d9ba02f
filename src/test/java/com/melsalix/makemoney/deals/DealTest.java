/*
 * Pins down Deal's parsing. Each deal built from JSON is passed through toBundle and the Bundle
 * constructor before its fields are read, so every check also covers the round trip. The "v" field
 * is a JSON string nested inside the JSON, and the package and time are read from it.
 */
package com.melsalix.makemoney.deals;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Deal rules the deal list and deal details rest on: JSON and Bundle forms, the "v" field and the description. */
@RunWith(RobolectricTestRunner.class)
public class DealTest {

    @Test
    public void dealSurvivesBundleAndReadsVAndDescription() throws Exception {
        Deal deal = new Deal(new Deal(new JSONObject().put("dealid", "7").put("title", "T").put("shortdesc", "S")
                .put("longdesc", "<b>Play</b> one\\nhour").put("ishtml", true).put("iconurl", "http://i.example/a.png")
                .put("gourl", "http://go.example/").put("points", 12)
                .put("v", "{\"package\":\"com.example.game\",\"time\":5000}")).toBundle());
        assertEquals(asList("7", "T", "S", "http://i.example/a.png", "http://go.example/", 12, "com.example.game", 5000L),
                asList(deal.dealId, deal.title, deal.shortDesc, deal.iconUrl, deal.goUrl, deal.points,
                        deal.getPackage(), deal.getTime()));
        // With ishtml true the tags are stripped and the escaped backslash-n stays literal;
        // without it, as below, the backslash-n becomes a real line break.
        assertEquals("Play one\\nhour", deal.getFormattedDesc().toString());

        Deal plain = new Deal(new Deal(new JSONObject().put("longdesc", "Play one\\nhour")
                .put("v", "{\"package\":\"com.example.game\"}")).toBundle());
        assertEquals("Play one\nhour", plain.getFormattedDesc().toString());
        // A "v" with no "time" gives 0.
        assertEquals(0, plain.getTime());
        assertEquals("12\npoints", deal.getPointsLabel().toString());

        // Empty JSON leaves rawJson empty, and getPackage then throws JSONException instead of
        // returning a value.
        Deal open = new Deal(new JSONObject());
        assertEquals("", open.rawJson);
        try {
            open.getPackage();
            fail("a deal without \"v\" has no package");
        } catch (JSONException expected) {
        }
    }
}
