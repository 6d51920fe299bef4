package com.lannonex.merchantsdk.cbm;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplitXMLTest {

    @Test
    public void unparsableRdServiceRepliesGiveNull() {
        SplitXML splitXML = new SplitXML();
        String broken = "<PidData><Resp errCode=\"720\"";
        assertNull(splitXML.SplitDeviceInfo(RuntimeEnvironment.getApplication(), broken));
        assertNull(splitXML.SplitRDServiceInfo(broken));
        assertNull(splitXML.SplitCaptureResponse(broken));
    }
}
