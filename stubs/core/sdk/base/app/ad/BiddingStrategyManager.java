package core.sdk.base.app.ad;

/**
 * Stand-in for the ad SDK's bidding: each ad network's full-screen and reward video unit keeps
 * the CPM that was set on it (0 until set).
 */
public class BiddingStrategyManager {

    public static class Unit {
        private volatile double cpm;

        public double getCpm() {
            return cpm;
        }

        public void setCpm(double cpm) {
            this.cpm = cpm;
        }
    }

    private static final Unit MAX_FULL = new Unit();
    private static final Unit MAX_REWARD = new Unit();
    private static final Unit KWAI_FULL = new Unit();
    private static final Unit KWAI_REWARD = new Unit();
    private static final Unit BIGO_FULL = new Unit();
    private static final Unit BIGO_REWARD = new Unit();

    public static Unit getMaxFullVideo() {
        return MAX_FULL;
    }

    public static Unit getMaxRewardVideo() {
        return MAX_REWARD;
    }

    public static Unit getKwaiFullVideo() {
        return KWAI_FULL;
    }

    public static Unit getKwaiRewardVideo() {
        return KWAI_REWARD;
    }

    public static Unit getBigoFullVideo() {
        return BIGO_FULL;
    }

    public static Unit getBigoRewardVideo() {
        return BIGO_REWARD;
    }
}
