package info.syronor.neeo;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** An ARNO log line read as a download event and written as an Apache combined log line. */
public class DownloadEventTest {
	static {
		// The zone of the ARNO servers; the Apache line is written in the zone of this machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
	}

	@Test
	public void aLogLineGivesItsTimeInAndOutOfSummerTime() throws Exception {
		// Summer time gives +0200 and winter +0100, which shows the ARNO time is read in the
		// default zone; the nulls come from the absent method, resource and protocol.
		assertEquals("- - - [05/May/2009:14:03:22 +0200] \"null null null\" - - \"-\" \"-\"",
				DownloadEventBuilder.parseArnoLogLineV2("demo.org", "[2009-05-05 14:03:22] GET /1.pdf").apacheCombinedLog());
		assertEquals("- - - [05/Jan/2009:14:03:22 +0100] \"null null null\" - - \"-\" \"-\"",
				DownloadEventBuilder.parseArnoLogLineV2("demo.org", "[2009-01-05 14:03:22] GET /1.pdf").apacheCombinedLog());
	}
}
