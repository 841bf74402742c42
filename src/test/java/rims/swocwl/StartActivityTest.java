package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

import rims.swocwl.models.BS;

public class StartActivityTest extends AppTestBase {

    @Test
    public void newTerminalIsRegisteredThenGuideOpens() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);

        assertEquals(GuideActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.init_setting_button).getVisibility());
        RUserGetInfoRequest request = new RUserGetInfoRequest();
        request.termid = TERMINAL;
        RUserGetInfoResponse info = request.post(RUserGetInfoResponse.class);
        assertEquals(1, info.terms.length);
        assertEquals(TERMINAL, BS.getIns(null).sTerm.getTermid());
        assertTrue(BS.getIns(null).mWaterGauges.size() > 0);
        assertNotNull(shadowOf(activity).getNextStartedActivity() == null ? "" : null);
    }
}
