package com.prinevia.zips.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipsLinkParserTest {

    /** Scrambles a link the way the parser unscrambles it: digits swapped, letters rotated by 13. */
    private static String scramble(String plain) {
        return "zips://" + RotCipher.rotate(RotCipher.swapDigits(plain), 13);
    }

    @Test
    public void unscramblesALoginLinkIntoPathAndAcceptorUrl() {
        ZipsLinkParser parser = new ZipsLinkParser(new Intent(Intent.ACTION_VIEW, Uri.parse(scramble("login7?tenant-2.eu"))));

        assertTrue(parser.isLoginUri());
        assertEquals("login7", parser.getPath());
        assertEquals("https://tenant-2.eu-acceptor.service.example:443/srx", parser.getAcceptorUrl());
    }

    @Test
    public void refusesAMalformedHostAndReadsActivationTokens() {
        assertEquals("", new ZipsLinkParser(new Intent(Intent.ACTION_VIEW, Uri.parse(scramble("login?a..b")))).getAcceptorUrl());

        ZipsLinkParser activation = new ZipsLinkParser(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://host/activation?token=abc&mdm_id=m1")));
        assertTrue(activation.isActivationUri());
        assertFalse(activation.isLoginUri());
        assertEquals("abc", activation.getToken());
        assertEquals("m1", activation.getMdmId());
    }
}
