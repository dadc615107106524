package info.syronor.neeo.tools;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

public class LoggingEvaluator implements TriggeringEventEvaluator {
    private static final String triggerString = "MY TRIGGER STRING";
    private static final Level  triggerLevel = Level.INFO; // minimum level
    private int count = 0;

    /**
     * Returns true only for an event whose message is exactly "END_OF_LOG" and whose level is INFO
     * or higher; triggerString is never compared.
     */
    public boolean  isTriggeringEvent(LoggingEvent logEvent) {
        boolean result = false;

        // Get the log message and level.
        String message = logEvent.getMessage().toString();
        Level level = logEvent.getLevel();

        // Determine if this event matches the triggering criteria.
        if ((level.isGreaterOrEqual(triggerLevel))
             && (message.equals("END_OF_LOG"))) {
            // This event is a triggering event.
            // Set result accordingly and reset count.
            count = 0;
            result = true;
            return result;
        }
        // Counts non-triggering events since the last trigger; the count returns to zero on a
        // match and is not read here.
        count++;
        return result;
    }
}
