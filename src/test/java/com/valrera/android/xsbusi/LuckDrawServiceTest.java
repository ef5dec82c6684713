package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;

import com.valrera.android.xsbusi.service.LuckDrawServiceV3;

import org.junit.Test;

import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.prefs.PrefsHelper;

public class LuckDrawServiceTest extends SdkTestBase {

    @Test
    public void onScoreAddsToStoredScoreAndPostsEvent() {
        LuckDrawServiceV3 service = ServiceLocator.getService(LuckDrawServiceV3.class);
        service.onScore(7);
        service.onScore(5);
        assertEquals(12, PrefsHelper.getInt(LuckDrawServiceV3.KEY_GAME_SCORE, 0));
        assertEquals(2, eventData("lucky_withdrawal_score").size());
    }
}
