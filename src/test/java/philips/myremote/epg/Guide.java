package philips.myremote.epg;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import standin.dlna.ChannelServer;
import standin.dlna.ChannelServer.Channel;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;
import standin.tv.TvChannels;

/**
 * The TV guide of a test: the stand-in EPG server's guide for a stand-in TV.
 */
public final class Guide {

    public static final String EPG_ID = "EPG-1";

    private Guide() {
    }

    /**
     * The server's guide for the TV, of the TV's channels: antenna ones as C&lt;preset&gt; in the
     * list AC0, satellite ones as S&lt;preset&gt; in AS0; each has a news on now and a film later.
     */
    public static StandInEpgServer.Tv of(StandInEpgServer epg, StandInTv tv, TvChannels channels) {
        StandInEpgServer.Tv guide = epg.addTv(tv.getJointSpaceId(), EPG_ID).setCanRecord(true);
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (String listType : new String[] { ChannelServer.WATCH_TV, ChannelServer.WATCH_SATELLITE }) {
            boolean satellite = listType.equals(ChannelServer.WATCH_SATELLITE);
            for (Channel c : channels.list(listType)) {
                StandInEpgServer.Channel channel = guide.addChannel(c.ccid, (satellite ? "S" : "C") + c.preset, c.name,
                        satellite ? "AS0" : "AC0");
                channel.addProgramme(c.name + " News", now.minus(10, ChronoUnit.MINUTES), now.plus(20, ChronoUnit.MINUTES),
                        false);
                channel.addProgramme(c.name + " Film", now.plus(20, ChronoUnit.MINUTES), now.plus(140, ChronoUnit.MINUTES),
                        true);
            }
        }
        return guide;
    }

}
